/*
 * Talks to the Play Store's billing service for one-time in-app items. startSetup binds the
 * service, and its listener must report success before other calls: until mService is set, every
 * billing call fails through billingService with a remote-exception result. A purchase comes in
 * two halves: launchPurchaseFlow opens the store's buy screen and remembers the request code, sku
 * and listener, and the activity's result must then be passed to handleActivityResult, which
 * checks the signature and builds the Purchase. Inventory queries and consumption run on new
 * threads and post their results to the main thread, where they are dropped once dispose has run.
 */
package io.bravaria.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Google Play in-app billing, API version 3, through the store's billing service.
public class IabHelper {
    static final String TAG = "IabHelper";

    /**
     * Passed as the API level to every call made on the billing service.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * 0 and 3 are codes the billing service itself returns; the helper's own local failures use
     * negative codes, which keeps them apart from the service's codes.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Read by logDebug; error logging in verifyPurchase ignores it.
     */
    boolean mDebugLog = false;
    /**
     * Set by dispose and read by onServiceConnected and the main-thread posts, so that listeners
     * are not called after disposal.
     */
    boolean mDisposed = false;
    /**
     * The application context, so the helper does not keep a reference to the activity that
     * created it.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until the service connects, and again after a disconnect or dispose; billingService
     * turns null into a RemoteException.
     */
    IInAppBillingService mService;
    /**
     * Non-null only while a bind is in place, so dispose unbinds only what startSetup actually
     * bound.
     */
    ServiceConnection mServiceConn;
    /**
     * Posts background results to the main looper so that listeners run on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * State for the single purchase in flight: launchPurchaseFlow sets it and handleActivityResult
     * reads it, and a second launch overwrites the first.
     */
    int mRequestCode;
    String mPurchasingSku;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key is only stored here; verifyPurchase decodes it on each call, so a bad key
     * shows up only as every verification failing.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * The listener hears the outcome either at once on the caller's thread, when no service can be
     * bound, or later from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail in billingService and report IABHELPER_REMOTE_EXCEPTION
                // (-1001).
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is neither stored nor reported.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // 0 means v3 in-app billing is supported; any other code, or -1001 when the
                    // call itself fails, becomes the failed result's response.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing v3 support: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // bindService is tried only when some service answers the intent; either failure reports
        // BILLING_UNAVAILABLE (3) right away and clears mServiceConn, so dispose won't unbind a
        // connection that was never made.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * With the listener cleared, handleActivityResult returns false for a purchase still open, and
     * the disposed flag drops pending async results.
     */
    public void dispose() {
        mDisposed = true;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // The bound service, read once: dispose() or a disconnect may clear mService while a task runs.
    IInAppBillingService billingService() throws RemoteException {
        IInAppBillingService service = mService;
        if (service == null) throw new RemoteException();
        return service;
    }

    /**
     * Failures go straight to the listener; on success the listener is called later from
     * handleActivityResult, which the activity's onActivityResult must call with the same request
     * code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = billingService().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // Bundle.getInt reads a missing RESPONSE_CODE as 0, which counts as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), sku, null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the screen starts so that handleActivityResult can match the result
            // that comes back.
            mRequestCode = requestCode;
            mPurchasingSku = sku;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            // Cleared so that a later result carrying the same request code is not taken for this
            // failed launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), sku, null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), sku, null);
        }
    }

    /**
     * Returns false for results that do not belong to the pending purchase, so the caller can
     * route them elsewhere; otherwise calls the listener exactly once and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before anything else, so each purchase is reported only once.
        mPurchaseListener = null;
        // No data gives -1002; data without a RESPONSE_CODE extra defaults to 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        logDebug("Purchase result code: " + resultCode + ", response: " + response);
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        Purchase purchase = null;
        // The checks run in order: a cancel gives -1005 whatever the response; otherwise a non-OK
        // result code or response passes the response on (RESULT_OK with response 7 gives 7; null
        // data gives -1002 here, so data is never read while null); only then is the signature
        // checked (-1003).
        if (resultCode == Activity.RESULT_CANCELED)
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
            result = new IabResult(response, "Problem purchasing item.");
        else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")))
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + mPurchasingSku);
        else try {
            // Built only after the signature passes; if parsing fails, the result becomes -1002
            // and purchase stays null.
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
        // mPurchasingSku is not cleared, so it always names the sku of the latest launch.
        listener.onIabPurchaseFinished(result, mPurchasingSku, purchase);
        return true;
    }

    /**
     * The listener gets the inventory only on success and null otherwise, and it is not called at
     * all after dispose.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // inv is filled on the worker thread and read only in the posted runnable, after
                // queryInventory has returned.
                final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads owned items page by page using the continuation token and checks each signature, then
     * optionally asks for details of owned skus plus moreSkus. It stops at the first failure and
     * returns that result, leaving inv partly filled.
     */
    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        String packageName = mContext.getPackageName();
        try {
            // The service is read once, so a disconnect during the loop does not switch to a null
            // reference.
            IInAppBillingService service = billingService();
            // A null token asks for the first page.
            String continueToken = null;
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = ownedItems.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signature at the same index belong to the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    // One bad signature fails the whole query.
                    if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                    // addPurchase keys by sku, so a later entry for the same sku replaces an
                    // earlier one.
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            if (querySkuDetails) {
                Bundle querySkus = new Bundle();
                // Owned skus come first and moreSkus adds only new ones: owned [a] with moreSkus
                // [a, b] gives [a, b].
                ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
                if (moreSkus != null)
                    for (String sku : moreSkus) if (!skuList.contains(sku)) skuList.add(sku);
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
                int response = skuDetails.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                // Each entry is stored under its productId, replacing any earlier details for that
                // sku.
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails details = new SkuDetails(json);
                    inv.mSkuMap.put(details.mSku, details);
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * On a new thread, consumes the purchase by its token and posts the result to the main thread;
     * when no service is connected the result is -1001. No Inventory is changed here.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // The token comes from Purchase, which reads "token" or else "purchaseToken".
                    response = billingService().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    // The purchase data must carry the store's SHA1withRSA signature under the app's public key (X.509, base64).
    boolean verifyPurchase(String signedData, String signature) {
        // Any exception is caught below, including a bad key, bad Base64 or a null argument, so
        // each of these returns false after an error log.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
            // The data is turned into bytes with the platform's default charset.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }
}
