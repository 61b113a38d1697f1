/*
 * Parses the store's purchase JSON once, when constructed. A missing orderId, productId or
 * purchaseToken becomes an empty string, and malformed JSON throws JSONException.
 */
package com.ralvevia.snoopytown.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase JSON.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	String mToken;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}
}
