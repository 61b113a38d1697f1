/*
 * Runs IABInterface against a BillingServiceStandIn store bound under Play's in-app billing
 * component, then checks setup, product details, pending purchases, buying and consuming by the
 * native callbacks recorded in TestSupport.CALLS. Each test starts from a completed setup with
 * CALLS emptied, so only the calls it causes are asserted.
 */
package com.ralvevia.snoopytown;

import static com.ralvevia.snoopytown.TestSupport.CALLS;
import static com.ralvevia.snoopytown.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.ralvevia.snoopytown.inapputils.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Google Play billing through IABInterface, with the stand-in store installed as Play would be. */
@RunWith(GameTestRunner.class)
public class BillingTest
{
	/**
	 * Registered both as the bind target and as a package-manager service with the BIND filter, so
	 * setup can resolve the intent and reach the store.
	 */
	static final ComponentName PLAY = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
	static final String P1 = "com.ralvevia.snoopytown.001", P2 = "com.ralvevia.snoopytown.002";
	Application app;
	BillingServiceStandIn store;
	MainActivity game;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		store = new BillingServiceStandIn(app);
		// A bind to PLAY now connects to the store's binder; passing null here instead leaves the
		// bind with no service.
		shadowOf(app).setComponentNameAndServiceForBindService(PLAY, store);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(PLAY);
		shadowOf(app.getPackageManager()).addIntentFilterForService(PLAY, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		game = TestSupport.game();
		startBilling();
		assertTrue(IABInterface.isInAppInterfaceReady());
		// Starting the game and setup can record native calls; clearing keeps them out of each
		// test's assertions.
		CALLS.clear();
	}

	/**
	 * The ready flag is reset so a repeated setup cannot report ready from an earlier run; idling
	 * the main looper lets the service connection and setup callbacks run before the caller checks
	 * readiness.
	 */
	static void startBilling()
	{
		IABInterface.inapp_interface_ready = false;
		IABInterface.init();
		IABInterface.startSetup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The string addOwned returns is taken as the purchase JSON, with an empty signature.
	 */
	Purchase owned(String sku) throws Exception
	{
		return new Purchase("inapp", store.addOwned(sku), "");
	}

	@Test
	public void productDetails() throws Exception
	{
		store.addProduct("a", "1");
		store.addProduct("b", "2");
		// "none" is not in the store; the single callback lists only a and b, in the order asked.
		assertTrue(IABInterface.retreivedProductsDetails(new String[] { "a", "none", "b" }));
		await(() -> !CALLS.isEmpty());
		assertEquals("nativeGetProductDetailsCallback[[{\"productId\":\"a\",\"type\":\"inapp\",\"price\":\"1\"}, "
				+ "{\"productId\":\"b\",\"type\":\"inapp\",\"price\":\"2\"}]]", CALLS.get(0));
	}

	@Test
	public void setupFailsWithoutBillingService() throws Exception
	{
		// Play installed but its service binds to nothing, then no Play at all
		shadowOf(app).setComponentNameAndServiceForBindService(PLAY, null);
		// First case: the component resolves but binds to no service.
		startBilling();
		assertFalse(IABInterface.isInAppInterfaceReady());
		// Second case: no service resolves at all.
		shadowOf(app.getPackageManager()).removeService(PLAY);
		startBilling();
		assertFalse(IABInterface.isInAppInterfaceReady());
		// Results of other screens pass by the helper that is not set up
		game.onActivityResult(64206, Activity.RESULT_OK, null);
	}

	@Test
	public void pendingPurchases() throws Exception
	{
		IABInterface.checkPreviouslyBoughtProducts();
		// With nothing owned, the check ends in the empty-consume callback.
		await(() -> CALLS.contains("nativeConsumeEmptyCallback[]"));
		CALLS.clear();
		store.addOwned(P1);
		IABInterface.checkPreviouslyBoughtProducts();
		// This case records no native call, so the test waits for the refresh to finish instead.
		await(() -> !IABInterface.mHelper.isAsyncInProgress("refresh_purchases"));
		assertFalse(IABInterface.mHelper.isAsyncInProgress("consume"));
		assertEquals("[]", CALLS.toString());
	}

	@Test
	public void purchase() throws Exception
	{
		store.addProduct(P1, "1");
		for (int i = 0; i < 2; i++)
		{
			// First the user cancels; then the buy goes through but fails the signature check
			if (i == 1)
				store.letBuy(P1);
			IABInterface.purchase(P1);
			// The request code is taken from the last IntentSender launch, so the result reaches
			// the billing helper as if the purchase screen returned it.
			game.onActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, store.screenResultCode, store.screenResultData);
			await(() -> CALLS.contains("nativeConsumePurchaseFailedCallback[]"));
			// Exactly one call: neither outcome adds a success callback beside the failure.
			assertEquals(1, CALLS.size());
			CALLS.clear();
		}
	}

	/** A bought product is tracked with its price once analytics has started. */
	@Test
	public void purchaseTracking() throws Exception
	{
		store.addProduct(P1, "1");
		// The purchase carries only a productId, so the price 1 in the tracked line comes from the
		// store's product, and the currency stays empty.
		IABInterface.logPurchaseSuccessInfo(new Purchase("inapp", "{\"productId\":\"" + P1 + "\"}", ""));
		await(() -> ShadowLog.getLogsForTag("Leanplum").stream().anyMatch(log -> log.msg.equals("track Purchase {item=" + P1 + ", price=1, currency=}")));
	}

	@Test
	public void consume() throws Exception
	{
		Purchase p1 = owned(P1);
		IABInterface.consumeSinglePurchase(p1);
		await(() -> CALLS.contains("nativeConsumeSingleCallback[" + P1 + "]"));
		// P1 appears twice, a fresh purchase and the one consumed above, yet the callback names P1
		// once, then P2.
		IABInterface.consumeMultiplePurchases(new ArrayList<Purchase>(List.of(owned(P1), p1, owned(P2))));
		await(() -> CALLS.contains("nativeConsumeMultipleCallback[[" + P1 + ", " + P2 + "]]"));
	}
}
