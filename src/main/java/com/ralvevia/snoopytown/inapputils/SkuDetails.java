/*
 * Keeps the raw JSON and reads the product id, price and currency code from it when constructed. A
 * missing field becomes an empty string, and the price stays the display string the store sent.
 */
package com.ralvevia.snoopytown.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the store's JSON. toString gives back that JSON.
 */
public class SkuDetails {
	String mJson;
	String mSku;
	String mPrice;
	String mPriceCurrencyCode;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mJson = json;
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	@Override
	public String toString() {
		return mJson;
	}
}
