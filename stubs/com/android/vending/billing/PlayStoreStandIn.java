// Stand-in for Google Play's billing service (the Play Store app is not here): the store's side of in-app billing
// API version 3, which tests install into Robolectric as com.android.vending's service. It answers unpaid: no
// products, no purchases and a cancelled buy screen, until a test's own call adds a product or pays. Paid purchase
// data is signed (SHA1withRSA) with the store's own key pair; publicKey() is its public half, as the app is given it.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	static final KeyPair KEYS = newKeys();

	final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // sku -> data, signature, token
	String[] buying; // package, sku, payload of the buy screen last opened
	int orders;

	static KeyPair newKeys()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String publicKey()
	{
		return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	}

	// Puts a new store on the device, answering the billing service's intent.
	public static PlayStoreStandIn install()
	{
		PlayStoreStandIn store = new PlayStoreStandIn();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	public synchronized void addProduct(String sku, String title, String description, long priceMicros, String currency) throws Exception
	{
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
			.put("description", description).put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currency))
			.put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
	}

	// The buy screen's result data, as the store hands it back: paid (the purchase is then owned, its data signed) or cancelled.
	public synchronized Intent buyScreenResult(boolean pay) throws Exception
	{
		Intent data = new Intent().putExtra("RESPONSE_CODE", pay ? 0 : 1);
		if (!pay)
			return data;
		String token = buying[1] + ".token." + ++orders;
		String json = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", buying[0])
			.put("productId", buying[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
			.put("developerPayload", buying[2]).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(json.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(buying[1], new String[] { json, signature, token });
		return data.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/**
	 * Subscriptions get 3 here, though the Play Store supports them from API version 3.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	// 7: item already owned, 4: item unavailable
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		int code = owned.containsKey(sku) ? 7 : catalogue.containsKey(sku) ? 0 : 4;
		Bundle bundle = response(code);
		if (code == 0)
		{
			buying = new String[] { packageName, sku, developerPayload };
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	// One owned item a page, the next page named by the continuation token.
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		List<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		Bundle bundle = response(0);
		if (page < skus.size())
		{
			items.add(skus.get(page));
			data.add(owned.get(skus.get(page))[0]);
			signatures.add(owned.get(skus.get(page))[1]);
		}
		if (page + 1 < skus.size())
			bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	// 8: item not owned
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> item : owned.entrySet())
		{
			if (item.getValue()[2].equals(purchaseToken))
			{
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}
}
