/*
 * Drives xtPurchase against the in-process store installed on the Robolectric device: connecting
 * with and without it, querying products and owned items, buying, cancelling, consuming and
 * disposing. Outcomes are read from the calls the game reports to Engine, by name. connect, query
 * and buy each clear Engine's record first, so each assertion sees only that step's calls. The
 * store signs paid purchases with its own key, so connecting with any other key makes verification
 * fail.
 */
package io.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreStandIn;

import engine.Engine;
import io.bravaria.util.Inventory;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	/**
	 * The store's public key; purchase data it signs verifies against this.
	 */
	static final String KEY = PlayStoreStandIn.publicKey();
	xtActivity game;
	PlayStoreStandIn store;

	/**
	 * A freshly generated RSA public key, which cannot verify the store's signatures.
	 */
	static String wrongKey() throws Exception
	{
		return Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
	}

	// billing set up with the store on the device, selling gold and gems
	void open() throws Exception
	{
		game = Game.start().get();
		store = PlayStoreStandIn.install();
		store.addProduct("gold", "Gold", "A bag of gold", 1990000, "EUR");
		store.addProduct("gems", "Gems", "A box of gems", 990000, "USD");
		connect(KEY);
		query();
	}

	void connect(String key)
	{
		// Disposing first lets a test reconnect with another key; Game.idle then lets the setup's
		// pending work run before its result is read.
		xtPurchase.dispose();
		Engine.clear();
		xtPurchase.init(game, key);
		Game.idle();
	}

	void query() throws Exception
	{
		Engine.clear();
		// wood is not in the store's catalogue at first, so the store leaves it out of the details
		// and only gold and gems come back.
		xtPurchase.queryInventory(game, new String[] { "gold", "gems", "wood" });
		Game.until(() -> Engine.last("queryInventorySucceeded") != null || Engine.last("queryInventoryFailed") != null);
	}

	// the buy screen opens and the store hands back its result, as Android would
	void buy(String sku, boolean pay) throws Exception
	{
		Engine.clear();
		xtPurchase.purchase(game, sku, "for " + sku);
		// The buy screen must have been started under request code 360097, the code its result is
		// then fed back with.
		assertEquals(360097, shadowOf(game).getLastIntentSenderRequest().requestCode);
		// A cancel returns response code 1 and no purchase data; a payment makes the store own the
		// item and return its signed data.
		game.onActivityResult(360097, pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, store.buyScreenResult(pay));
	}

	@Test
	public void setsUpBillingWithAndWithoutTheStore() throws Exception
	{
		game = Game.start().get();
		connect(KEY);
		// With no store installed, setup fails with billing's response 3.
		assertEquals("Billing service unavailable on device. (response: 3)", Engine.last("connectionFailed")[0]);
		PlayStoreStandIn.install();
		connect(KEY);
		assertEquals(Arrays.asList("connectionSucceeded"), Engine.names());
	}

	@Test
	public void queriesProductsAndOwnedItems() throws Exception
	{
		open();
		xtPurchase.Product[] products = (xtPurchase.Product[]) Engine.last("queryInventorySucceeded")[0];
		assertEquals(2, products.length);
		// The store's price text comes from micros: 1990000 / 1e6 gives 1.99, followed by the
		// currency.
		assertEquals("gold Gold A bag of gold 1.99 EUR", products[0].productId + " " + products[0].title + " " + products[0].desc + " " + products[0].price + " " + products[0].unit);
		assertEquals("gems 0.99 USD", products[1].productId + " " + products[1].price + " " + products[1].unit);
		// Nothing is owned yet, so the query reports no purchases.
		assertTrue(Engine.calls("purchaseSucceeded").isEmpty());
		buy("gold", true);
		buy("gems", true);
		connect(KEY);
		query();
		HashSet<Object> owned = new HashSet<Object>();
		// After reconnecting, each owned item is reported as a purchaseSucceeded call, sku at
		// index 2 and payload at index 4; the store returns one item per page, so both arrive only
		// if the continuation token is followed.
		for (Object[] call : Engine.calls("purchaseSucceeded"))
			owned.add(call[2] + " " + call[4]);
		assertEquals(new HashSet<Object>(Arrays.asList("gold for gold", "gems for gems")), owned);
		final Inventory[] details = new Inventory[1];
		xtPurchase.mHelper.queryInventoryAsync(true, null, (result, inventory) -> details[0] = inventory);
		Game.until(() -> details[0] != null);
		assertEquals("Gems", details[0].getSkuDetails("gems").getTitle()); // owned items' details too
		connect(wrongKey());
		query();
		// With the wrong key, an owned item's signature fails and the whole query fails with
		// -1003.
		assertEquals("Signature verification failed for an owned item. (response: -1003)", Engine.last("queryInventoryFailed")[0]);
		store.addProduct("wood", "Wood", "A pile of wood", 490000, "EUR");
		connect(KEY);
		// Reconnected with the right key but not queried, so the purchase has to succeed without a
		// loaded inventory.
		buy("wood", true); // with no inventory from the failed query
		assertEquals("wood", Engine.last("purchaseSucceeded")[2]);
	}

	@Test
	public void buysPaidCancelledOwnedAndUnverified() throws Exception
	{
		open();
		buy("gold", false);
		// A cancel reports the sku, false and the cancel message.
		assertEquals(Arrays.asList("gold", false, "User canceled. (response: -1005)"), Arrays.asList(Engine.last("purchaseFailed")));
		buy("gold", true);
		Object[] paid = Engine.last("purchaseSucceeded");
		JSONObject data = new JSONObject((String) paid[0]);
		// The purchase data is the store's JSON: state 0 and the payload passed to purchase.
		assertEquals(Arrays.asList("gold", 0, "for gold"), Arrays.asList(data.get("productId"), data.get("purchaseState"), data.get("developerPayload")));
		assertEquals(Arrays.asList("gold", data.get("purchaseToken"), "for gold"), Arrays.asList(paid).subList(2, 5));
		Engine.clear();
		xtPurchase.purchase(game, "gold", "again");
		// The store refuses an already owned item with response 7 and gives no buy screen; this
		// failure carries true where the cancel carried false.
		assertEquals(Arrays.asList("gold", true, "Unable to buy item (response: 7)"), Arrays.asList(Engine.last("purchaseFailed")));
		connect(wrongKey());
		buy("gems", true);
		// A paid purchase whose signature fails is reported only as purchaseFailed, with the -1003
		// message at index 2.
		assertEquals(Arrays.asList("purchaseFailed"), Engine.names());
		assertEquals("Signature verification failed for sku gems (response: -1003)", Engine.last("purchaseFailed")[2]);
	}

	@Test
	public void consumesAPurchaseThenDisposes() throws Exception
	{
		open();
		buy("gold", true);
		assertFalse(xtPurchase.mInventory.getAllPurchases().isEmpty());
		// Index 3 of purchaseSucceeded is the purchase token, which the store matches to find the
		// item to consume.
		xtPurchase.consume(game, (String) Engine.last("purchaseSucceeded")[3]);
		// Consuming removes the item from the store and, once that completes, from xtPurchase's
		// inventory.
		Game.until(() -> xtPurchase.mInventory.getAllPurchases().isEmpty());
		assertTrue(xtPurchase.mInventory.getAllPurchases().isEmpty());
		query();
		// With nothing owned, a query reports only its success.
		assertEquals(Arrays.asList("queryInventorySucceeded"), Engine.names());
		xtPurchase.dispose();
		// After dispose, a result under the billing request code is no longer handled.
		assertFalse(xtPurchase.handleActivityResult(360097, Activity.RESULT_OK, null));
	}
}
