// Stand-in for the native engine: records what xtPurchase's native methods receive.
package engine;

import io.bravaria.xtPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native method here only records its arguments through Engine.record, and the engine never
 * acts on them.
 */
@Implements(xtPurchase.class)
public class ShadowXtPurchase
{
	@Implementation public static void connectionFailed(String error) { Engine.record("connectionFailed", error); }
	@Implementation public static void connectionSucceeded() { Engine.record("connectionSucceeded"); }
	@Implementation public static void queryInventoryFailed(String message) { Engine.record("queryInventoryFailed", message); }
	@Implementation public static void queryInventorySucceeded(xtPurchase.Product[] products) { Engine.record("queryInventorySucceeded", (Object) products); }
	@Implementation public static void purchaseFailed(String pid, boolean alreadyOwned, String message) { Engine.record("purchaseFailed", pid, alreadyOwned, message); }
	@Implementation public static void purchaseSucceeded(String data, String signature, String sku, String purchaseToken, String developerPayload) { Engine.record("purchaseSucceeded", data, signature, sku, purchaseToken, developerPayload); }
}
