// Stands in for the Google Play store's in-app billing service, as a device with the store
// installed binds it. It charges nothing: it knows only the products a test adds, owns only what a
// test adds, and its purchase screen answers "cancelled by the user" unless a test lets a buy
// through. It signs purchases with a key of its own, not the store's, so the app's check refuses
// every purchase it makes.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	Context mContext;
	Map<String, String> mCatalog = new LinkedHashMap<String, String>();
	Map<String, String> mOwned = new LinkedHashMap<String, String>();
	Set<String> mLetThrough = new HashSet<String>();
	KeyPair mKeys;
	int mOrders = 0;

	// The purchase screen's answer to the last buy: an Activity result code and its data
	public int screenResultCode;
	public Intent screenResultData;

	public BillingServiceStandIn(Context ctx) {
		mContext = ctx;
	}

	public void addProduct(String sku, String price) {
		mCatalog.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":" + JSONObject.quote(price) + "}");
	}

	/** Makes sku owned, as if bought earlier; returns the purchase data. */
	public String addOwned(String sku) {
		return own(sku, "");
	}

	/** The next buy of sku goes through: the screen answers with the purchase. */
	public void letBuy(String sku) {
		mLetThrough.add(sku);
	}

	String own(String sku, String payload) {
		mOrders++;
		String json = "{\"orderId\":\"order." + mOrders + "\",\"packageName\":" + JSONObject.quote(mContext.getPackageName())
				+ ",\"productId\":" + JSONObject.quote(sku) + ",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"developerPayload\":" + JSONObject.quote(payload) + ",\"purchaseToken\":\"token." + mOrders + "\"}";
		mOwned.put("token." + mOrders, json);
		return json;
	}

	String sign(String data) {
		try {
			if (mKeys == null) mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(mKeys.getPrivate());
			sig.update(data.getBytes());
			return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalog.containsKey(sku)) details.add(mCatalog.get(sku));
		}
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalog.containsKey(sku)) return answer(4);
		screenResultData = new Intent();
		if (mLetThrough.remove(sku)) {
			String json = own(sku, developerPayload);
			screenResultCode = Activity.RESULT_OK;
			screenResultData.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
		}
		else {
			screenResultCode = Activity.RESULT_CANCELED;
			screenResultData.putExtra("RESPONSE_CODE", 1);
		}
		Bundle b = answer(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(mOwned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String json : data) signatures.add(sign(json));
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) == null ? 8 : 0;
	}
}
