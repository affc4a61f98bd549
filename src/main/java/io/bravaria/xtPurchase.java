/*
 * Bridges in-app billing between an IabHelper and native code, reporting each outcome through the
 * native callbacks at the end of the class. All state is static and shared, so init must run
 * before queryInventory, purchase or consume do anything, and dispose makes pending listeners
 * return early by nulling the helper. queryInventory remembers the requested SKUs. The inventory
 * listener turns their details into Product objects and replays owned purchases. The purchase and
 * consume listeners add to or remove from the cached inventory, which consume searches by token.
 */
package io.bravaria;

import android.app.NativeActivity;
import android.content.Intent;
import android.util.Log;

import io.bravaria.util.IabHelper;
import io.bravaria.util.IabResult;
import io.bravaria.util.Inventory;
import io.bravaria.util.Purchase;
import io.bravaria.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;

public class xtPurchase {
    static final String TAG = "xtPurchase";

    /**
     * Null until init and after dispose; every listener and entry point checks it before acting.
     */
    static IabHelper mHelper = null;

    /**
     * Inventory from the last query plus purchases made since; consume looks up tokens here.
     */
    static Inventory mInventory = null;
    /**
     * Set by queryInventory and read both when the query runs and when its listener builds
     * products.
     */
    static String[] mSkus = null;

    public static void init(final NativeActivity act, String base64EncodedPublicKey) {
    	Log.d(TAG, "Creating IAB helper");

    	mHelper = new IabHelper(act, base64EncodedPublicKey);

    	mHelper.enableDebugLogging(false);

    	Log.d(TAG, "Starting setup.");
    	// Setup finishes asynchronously; native code learns the outcome through
    	// connectionSucceeded or connectionFailed.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                	Log.d(TAG, "Problem setting up in-app billing: " + result);
                	xtPurchase.connectionFailed(result.getMessage());
                	return;
                }

                // dispose may have run while setup was in progress; in that case success is not
                // reported.
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful.");
            	xtPurchase.connectionSucceeded();
            }
    	});
    }

    public static void dispose() {
        Log.d(TAG, "dispose()");

    	if (mHelper != null)
    		mHelper.dispose();
    	mHelper = null;
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false when billing was never set up or has been disposed, so the caller can
        // handle the result itself.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Stored before the helper check, so even a query that finishes after dispose replaces
            // the cache.
            mInventory = inventory;

            if (mHelper == null) 
            	return;

            // A null SKU list is also reported as a failure, since there is nothing to look up.
            if ( result.isFailure() || mSkus == null) {
                xtPurchase.queryInventoryFailed(result.getMessage());
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            ArrayList<Product> products = new ArrayList<Product>();
            for(String pid : mSkus)
            {
            	SkuDetails sku = inventory.getSkuDetails(pid);
            	
            	// SKUs the store does not know are logged and left out, so the array can be
            	// shorter than mSkus.
            	if(sku != null)
            	{
            		Log.d(TAG, "ProductID:" + pid + " " + sku.getPrice());
            		// Prices arrive in micros: 1990000 micros divided by one million gives 1.99 in
            		// the given currency code.
            		products.add(new Product(pid, sku.getTitle(), sku.getDescription(), sku.getPriceAmountMicros() / 1E06F, sku.getCurrencyCode()));
            	} else {
            		Log.d(TAG, "ProductID:" + pid + " not found");
            	}
            }

            xtPurchase.queryInventorySucceeded(products.toArray(new Product[products.size()]));

            // Owned purchases are replayed after the product list, so native code sees existing
            // entitlements again after each query.
            for(String id : inventory.getAllOwnedSkus())
            {
            	Purchase p = inventory.getPurchase(id);

            	// Only purchase state 0 is reported; other states are skipped.
            	if(p.getPurchaseState() == 0)
            		xtPurchase.purchaseSucceeded(p.getOriginalJson(), p.getSignature(), id, p.getToken(), p.getDeveloperPayload());
            }

        }
    };

    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, String sku, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) 
            	return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                // response 7: item already owned
                purchaseFailed(sku == null ? "Unknown" : sku, result.getResponse() == 7, result.getMessage());
                return;
            }

            // A purchase can finish before any inventory query, so the cache is created on demand
            // for consume to find it.
            if (mInventory == null) mInventory = new Inventory();
    		mInventory.addPurchase(purchase);
            Log.d(TAG, "Purchase successful.");

            purchaseSucceeded(purchase.getOriginalJson(), purchase.getSignature(), sku, purchase.getToken(), purchase.getDeveloperPayload());
        }
    };

    static public void consume(final NativeActivity act, String purchaseToken)
    {
        Log.d(TAG, "consume("+purchaseToken+")");

    	// Without a cached inventory there is no token to match, so the call does nothing.
    	if (mHelper == null || mInventory == null)
    	{
    		Log.d(TAG, "mHelper is null!");
    		return;
    	}

    	for (Purchase purchaseItem : mInventory.getAllPurchases())
    	{
    		// Matches by token; only the first match is consumed, and an unknown token does
    		// nothing.
    		if(purchaseItem.getToken().equals(purchaseToken))
    		{
                Log.d(TAG, "Purchase found, sku " + purchaseItem.getSku());

                // The helper call is posted to the UI thread; the extra thread only performs that
                // post.
                new Thread()
                {
                	public void run()
                	{
                		act.runOnUiThread(new Runnable()
						{
							public void run()
							{
		                        mHelper.consumeAsync(purchaseItem, mConsumeFinishedListener);						
							}
                		});
                	}
                }.start();

                return;
    		}
    	}
    }

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) 
            	return;

            String sku = purchase.getSku();
            if (result.isSuccess()) {
        		// Removes the consumed purchase from the cache, so a later consume with the same
        		// token finds nothing.
        		mInventory.erasePurchase(sku);
                Log.d(TAG, "Consume successful");
            }
            else {
                Log.d(TAG, "Error while consuming: " + result);
            }
        }
    };

    static public void purchase(final NativeActivity act, String sku, String payload)
    {
        Log.d(TAG, "purchase("+sku+")");

        if (mHelper == null)
        {
            Log.d(TAG, "mHelper is null!");
            return;
        }
        
        Log.d(TAG, "purchase() : launchPurchaseFlow() ");
        // The fixed request code ties the result to the handleActivityResult call that forwards it
        // to the helper.
        mHelper.launchPurchaseFlow(act, sku, 360097, mPurchaseFinishedListener, payload);
    }

    static public void queryInventory(final NativeActivity act, final String[] skus)
    {
    	Log.d(TAG, "queryInventory");
    	// Stored before the helper check, so the list is kept even when billing is not set up.
    	mSkus = skus;
    	if(mHelper != null)
    	{
    		Log.d(TAG, "mHelper.queryInventoryAsync");
    		 new Thread()
    	     {
    	         public void run()
    	         {
    		            act.runOnUiThread(new Runnable()
    		            {
    		               public void run()
    		               {
           	                  // mSkus is read when the runnable runs, so a second call in between
           	                  // changes which SKUs are queried.
           	                  mHelper.queryInventoryAsync(true, Arrays.asList(mSkus), mGotInventoryListener);

    		               }
    		            });
    	         }
    	    }.start();
    	}
    }
    
    public static void deinit()
    {

    }

    /**
     * Native callbacks that report each billing outcome.
     */
    public static native void connectionFailed(String error);
    public static native void connectionSucceeded();
    public static native void queryInventoryFailed(String message);
    public static native void queryInventorySucceeded(Product[] products);
    public static native void purchaseFailed(String pid, boolean alreadyOwned, String message);
    public static native void purchaseSucceeded(String data, String signature, String sku, String purchaseToken, String developerPayload);

    /**
     * Plain holder passed to native code; price is in currency units and unit is the currency
     * code.
     */
    public static class Product
    {
    	public String productId;    	
    	public String title;    	
    	public String desc;    	
    	public float price;    	
    	public String unit;
    	
    	public Product(String productId, String title, String desc, float price, String unit) {
    		this.productId = productId;
    		this.title = title;
    		this.desc = desc;
    		this.price = price;
    		this.unit = unit;
    	}
    }
}
