/*
 * Implements the billing API over the Play store's bound billing service. startSetup binds to the
 * service and, once connected, checks in-app and subscription support; every later call goes
 * through mService. A purchase takes two steps. launchPurchaseFlow starts the store's buy screen
 * and stores the request code, listener and item type. handleActivityResult, given the activity's
 * results, then verifies the signed data and calls that listener. Queries page through the service
 * on worker threads and post their outcome to the main thread through postResult.
 */
package com.ralvevia.snoopytown.inapputils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, API version 3, through the Play store's bound billing service.
 * Every purchase is checked against the app's public key before it is handed on.
 */
public class IabHelperGoogle extends IabHelper {
	/**
	 * Billing API version passed with every service call and support check.
	 */
	static final int API_VERSION = 3;

	// Keys of the billing service's bundles and intents
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Request code of the purchase flow last started, or -1 before any. Example: a flow launched
	 * with code 10001 makes handleActivityResult accept results for 10001 and return false for any
	 * other code.
	 */
	int mRequestCode = -1;
	/**
	 * The activity result does not carry the item type, so it is kept here to build the Purchase.
	 */
	String mPurchasingItemType;

	public IabHelperGoogle(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Setup runs at most once per helper; a second call throws instead of binding again.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder means no billing service answered the bind.
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support is required: any other answer ends setup with the store's
					// code and leaves mSetupDone false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support only sets a flag that launchPurchaseFlow checks; it
					// never fails setup.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// Marked done before the listener hears of success, so the listener can start
					// a query at once.
					mSetupDone = true;
				}
				catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		// The intent is bound only to the Play store package. If no service there answers it, the
		// listener hears at once that billing is unavailable, and nothing is bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
		else {
			// The outcome arrives later, through onServiceConnected on the main thread.
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Flagged before any check, so every failure below reaches the flagEndAsync call at the
		// end. On success the flag stays set until handleActivityResult.
		flagStartAsync("launch_purchase_flow");
		IabResult result;

		// Subscriptions are refused without asking the service when setup found them unsupported.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		}
		else {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
				int response = buyIntentBundle.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					// Saved before the buy screen starts, because handleActivityResult needs all
					// three to finish the flow.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					mPurchasingItemType = itemType;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy item");
			}
			catch (SendIntentException e) {
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			}
			catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		// Every path that did not start the buy screen ends here, and the listener is called on
		// the caller's thread with no purchase.
		logError("Purchase of " + sku + " not started: " + result);
		flagEndAsync("launch_purchase_flow");
		listener.onIabPurchaseFinished(result, null);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result of the app comes here; only the purchase screen's is ours.
		if (requestCode != mRequestCode) return false;
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// Cleared before the outcome is worked out, so the flow counts as over even when the
		// result is a failure.
		flagEndAsync("launch_purchase_flow");

		IabResult result;
		Purchase purchase = null;
		// A missing intent counts as a bad response, while a missing code counts as OK. Example:
		// RESULT_OK with null data gives -1002, which fails the next test and is reported as a
		// problem purchasing the item.
		int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// The signature is checked before the JSON is parsed, so a failed check yields no
			// Purchase.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
			else {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		else if (resultCode == Activity.RESULT_OK) {
			// The activity finished normally but the store reported an error, so the store's own
			// code is passed on.
			result = new IabResult(responseCode, "Problem purchasing item.");
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// A canceled activity maps to the helper's code, not the store's user-canceled code.
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase result: " + result);
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		// Returning true tells the caller that this result belonged to the purchase flow.
		return true;
	}

	@Override
	protected void consume(Purchase itemInfo) throws IabException {
		checkNotDisposed();
		checkSetupDone("consume");
		// Only in-app items can be consumed; other types throw before any service call.
		if (!itemInfo.mItemType.equals(ITEM_TYPE_INAPP)) throw new IabException(IABHELPER_INVALID_CONSUMPTION,
				"Items of type '" + itemInfo.mItemType + "' can't be consumed.");
		// Purchase reads the token with optString, so a missing token arrives as an empty string
		// and is caught here.
		if (TextUtils.isEmpty(itemInfo.getToken())) throw new IabException(IABHELPER_MISSING_TOKEN,
				"Can't consume " + itemInfo.getSku() + ". No token.");
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + itemInfo.getSku(), e);
		}
	}

	@Override
	public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh_inventory");
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced by the exception's result; inv stays null on
				// failure.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(moreSkus);
				}
				catch (IabException ex) {
					result = ex.getResult();
				}
				postResult(result, inv, "refresh_inventory", listener, null);
			}
		}).start();
	}

	@Override
	public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryPurchases");
		flagStartAsync("refresh_purchases");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases refresh successful.");
				Inventory inv = null;
				try {
					inv = queryPurchases();
				}
				catch (IabException ex) {
					result = ex.getResult();
				}
				postResult(result, inv, "refresh_purchases", null, listener);
			}
		}).start();
	}

	/**
	 * Shared by both queries: each passes one listener and null for the other, and the flag ends
	 * on the main thread before that listener runs.
	 */
	void postResult(final IabResult result, final Inventory inv, final String operation,
			final QueryInventoryFinishedListener inventoryListener, final QueryPurchasesFinishedListener purchasesListener) {
		mHandler.post(new Runnable() {
			public void run() {
				flagEndAsync(operation);
				if (inventoryListener != null) inventoryListener.onQueryInventoryFinished(result, inv);
				if (purchasesListener != null) purchasesListener.onQueryPurchasesFinished(result, inv);
			}
		});
	}

	@Override
	protected int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
		boolean verificationFailed = false;
		String continueToken = null;
		// The first page is requested with a null token. Each page may return a continuation
		// token, and the loop repeats with it until the token is null or empty. Example: two pages
		// mean two getPurchases calls, the second using the token from the first.
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			// A store error on any page returns at once; purchases added from earlier pages stay
			// in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Both lists must be present, or the response is treated as malformed.
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// A purchase that fails the check is left out, and the whole query reports it.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
				}
				else {
					logError("Purchase signature verification failed: " + purchaseDataList.get(i));
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		// Verification failures are reported only after all pages are read. The base
		// queryPurchases then throws on this code, so the partial inventory is not returned to its
		// caller.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, and each extra sku is added once. Example: owned [a] with
		// moreSkus [a, b] asks for [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, the service is not called and the result is OK.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (detailsList == null) return IABHELPER_BAD_RESPONSE;
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Whether signature is the store's SHA1withRSA signature of purchaseData, checked with the
	 * app's X.509 public key (base64).
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// Any exception, such as bad base64 or a key that cannot be built, makes the check return
		// false instead of throwing.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			logError("Signature check failed: " + e);
			return false;
		}
	}
}
