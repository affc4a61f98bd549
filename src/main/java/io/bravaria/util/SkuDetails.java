/*
 * Parses one product's store listing from JSON: id, formatted price, price in micros, currency,
 * title and description.
 */
package io.bravaria.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mCurrencyCode;
    String mTitle;
    String mDescription;

    /**
     * Missing fields read as "" or 0 rather than throwing.
     */
    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Has no getter; IabHelper reads it directly to key the inventory's details map.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Millionths of the currency unit, so 1990000 means 1.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
