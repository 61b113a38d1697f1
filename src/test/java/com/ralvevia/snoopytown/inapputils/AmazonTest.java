/*
 * Drives IabHelperAmazon through IABInterface, with the test playing the store by calling the
 * helper's PurchasingListener directly with built responses. A single test walks setup failure and
 * success, pending purchases over two pages, product data, and a series of purchase answers. The
 * SDK requests themselves go nowhere that answers; the test's responses stand in for every reply.
 */
package com.ralvevia.snoopytown.inapputils;

import static com.amazon.device.iap.model.PurchaseResponse.RequestStatus.*;
import static com.ralvevia.snoopytown.TestSupport.CALLS;
import static com.ralvevia.snoopytown.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.ralvevia.snoopytown.GameTestRunner;
import com.ralvevia.snoopytown.IABInterface;
import com.ralvevia.snoopytown.TestSupport;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** IabHelperAmazon through IABInterface; the test answers as the store, through the listener the helper registers. */
@RunWith(GameTestRunner.class)
public class AmazonTest
{
	static final String P1 = "com.ralvevia.snoopytown.001", P2 = "com.ralvevia.snoopytown.002";
	static final UserData USER = new UserDataBuilder().setUserId("u").setMarketplace("US").build();

	/**
	 * The SKU is P1 with "1" replaced by the id: id "1" gives P1, id "2" gives P2. A non-null
	 * cancel date marks the receipt cancelled.
	 */
	static Receipt receipt(String id, Date cancelled)
	{
		return new ReceiptBuilder().setReceiptId(id).setSku(P1.replace("1", id)).setProductType(ProductType.CONSUMABLE)
				.setPurchaseDate(new Date()).setCancelDate(cancelled).build();
	}

	/**
	 * Installs a new helper, restarts setup, then answers the user-data request with the given
	 * status; readiness follows that status.
	 */
	static PurchasingListener setup(UserDataResponse.RequestStatus status)
	{
		IabHelperAmazon helper = new IabHelperAmazon(RuntimeEnvironment.getApplication(), "");
		IABInterface.mHelper = helper;
		IABInterface.inapp_interface_ready = false;
		IABInterface.startSetup();
		helper.mPurchaseHelper.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(USER).build());
		return helper.mPurchaseHelper;
	}

	@Test
	public void amazonStore() throws Exception
	{
		// Debuggable, with this property set, the SDK sends its requests to the store's tester app; only the test answers
		Application app = RuntimeEnvironment.getApplication();
		ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		TestSupport.game();
		IABInterface.init();
		setup(UserDataResponse.RequestStatus.FAILED);
		assertFalse(IABInterface.isInAppInterfaceReady());
		PurchasingListener store = setup(UserDataResponse.RequestStatus.SUCCESSFUL);
		assertTrue(IABInterface.isInAppInterfaceReady());
		CALLS.clear();

		// Pending purchases over two pages, both consumed and their fulfilment reported
		IABInterface.checkPreviouslyBoughtProducts();
		for (int page = 1; page <= 2; page++)
			store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
					.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setReceipts(List.of(receipt("" + page, null))).setHasMore(page == 1).build());
		// Both pages end in one consume-multiple callback naming P1 and P2.
		await(() -> CALLS.contains("nativeConsumeMultipleCallback[[" + P1 + ", " + P2 + "]]"));
		String sent = "";
		// Fulfilment reports leave as started services; their extras are joined into one string
		// and searched for each receipt.
		for (Intent i : shadowOf(app).getAllStartedServices())
			sent += i.getExtras();
		for (int page = 1; page <= 2; page++)
			assertTrue(sent.contains("\"receiptId\":\"" + page + "\",\"fulfillmentResult\":\"FULFILLED\""));

		// Product data
		IABInterface.retreivedProductsDetails(new String[] { P1 });
		// The callback JSON keeps productId, price, title and description; type and icon are left
		// out.
		Product product = new ProductBuilder().setSku(P1).setProductType(ProductType.CONSUMABLE).setPrice("$1").setTitle("t").setDescription("d").setSmallIconUrl("").build();
		store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(Map.of(P1, product)).build());
		await(() -> CALLS.contains("nativeGetProductDetailsCallback[[{\"productId\":\"" + P1 + "\",\"price\":\"$1\",\"title\":\"t\",\"description\":\"d\"}]]"));

		// Purchase: cancelled, then each failure status, then bought and consumed
		CALLS.clear();
		// The first SUCCESSFUL answer carries a cancelled receipt and so fails; four failure
		// statuses follow; only the last answer succeeds.
		PurchaseResponse.RequestStatus[] answers = { SUCCESSFUL, FAILED, NOT_SUPPORTED, ALREADY_PURCHASED, INVALID_SKU, SUCCESSFUL };
		for (int i = 0; i < answers.length; i++)
		{
			IABInterface.purchase(P1);
			store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(USER).setRequestStatus(answers[i])
					.setReceipt(receipt("1", i == 0 ? new Date() : null)).build());
		}
		await(() -> CALLS.contains("nativeConsumePurchaseSuccessCallback[" + P1 + "]"));
		assertEquals(6, CALLS.size());
		// Five failures are recorded before the one success, which is the sixth and last call.
		assertEquals(5, CALLS.lastIndexOf("nativeConsumePurchaseFailedCallback[]") + 1);
	}
}
