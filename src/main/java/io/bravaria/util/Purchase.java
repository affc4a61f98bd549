/*
 * Parses one purchase from the JSON the billing service returns and keeps the original JSON and
 * signature alongside the fields it reads.
 */
package io.bravaria.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    /**
     * The opt readers turn missing fields into "" or 0; only JSON that fails to parse throws.
     */
    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Taken from "token" if present, else from "purchaseToken", else "".
        mToken = o.optString("token", o.optString("purchaseToken"));
        // Kept unchanged so that the signed bytes can be checked against mSignature again later.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
