/*
 * Holds owned purchases and product details, each keyed by sku, as filled in by
 * IabHelper.queryInventory.
 */
package io.bravaria.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    /**
     * Both list getters return new lists, so callers can change them without touching the maps.
     */
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
    /**
     * A second purchase with the same sku replaces the first.
     */
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
}
