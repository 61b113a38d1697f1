/*
 * Defines the billing API that a store-specific subclass fills in, and builds the shared parts on
 * top of it. Subclasses supply setup, the purchase flow, single consumes and the raw queries. This
 * class turns those queries into blocking inventory calls and runs consumes on a worker thread.
 * Shared state is the setup and disposed flags, a set of named async operations, and a main-thread
 * handler for callbacks. startSetup must have succeeded before any query or consume, since each of
 * those checks mSetupDone.
 */
package com.ralvevia.snoopytown.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * The in-app billing API the game uses, whatever the store behind it. Async operations run off
 * the main thread and call their listeners on the main thread.
 */
public abstract class IabHelper {
	// Store response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of the helper itself
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	Context mContext;
	String mSignatureBase64;
	/**
	 * Set by the subclass once setup succeeds; checkSetupDone rejects operations while it is
	 * false.
	 */
	boolean mSetupDone = false;
	boolean mDisposed = false;
	boolean mSubscriptionsSupported = false;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Names of the async operations now running. Because this is a set, an operation started twice
	 * is recorded once and is cleared by its first end.
	 */
	Set<String> mAsyncOperations = new HashSet<String>();
	/**
	 * Callbacks posted here run on the main thread, whichever thread finished the work.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper holds no activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface QueryPurchasesFinishedListener {
		public void onQueryPurchasesFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public abstract void startSetup(OnIabSetupFinishedListener listener);

	public abstract void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData);

	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	protected abstract void consume(Purchase itemInfo) throws IabException;

	public abstract void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener);

	public abstract void queryPurchasesAsync(QueryPurchasesFinishedListener listener);

	protected abstract int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException;

	protected abstract int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException;

	public void dispose() {
		// Once both flags are changed, any later call that runs checkNotDisposed fails before it
		// reaches the store.
		mSetupDone = false;
		mDisposed = true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/**
	 * Owned in-app purchases, then the details of those and of moreSkus. Blocking.
	 */
	public Inventory queryInventory(List<String> moreSkus) throws IabException {
		// Owned purchases are read first because querySkuDetails adds every owned sku to the list
		// whose details it requests. A failure here throws before any details are asked for.
		Inventory inv = queryPurchases();
		try {
			// Only in-app products are priced here; subscription details are not requested.
			int r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
			if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying prices of items).");
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/**
	 * Owned in-app purchases. Blocking.
	 */
	public Inventory queryPurchases() throws IabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		try {
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying owned items).");
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// The single purchase is wrapped in a one-item list, so the single listener later gets
		// element 0 of both purchases and results.
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsyncInternal(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		checkNotDisposed();
		checkSetupDone("consume");
		// Flagged before the thread starts, so isAsyncInProgress("consume") is already true when
		// this method returns.
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one by one, in order. A failure stores its result and the
				// loop goes on, so results has one entry per purchase at the same index. Example:
				// if only the second of three fails, results holds success, that failure's result,
				// then success.
				for (Purchase purchase : purchases) {
					try {
						consume(purchase);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
					}
					catch (IabException ex) {
						results.add(ex.getResult());
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						// The flag is cleared on the main thread before the listeners run, so a
						// listener may start another consume.
						flagEndAsync("consume");
						if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	void checkSetupDone(String operation) {
		// Logs before throwing, so the operation's name shows in the log even if the exception is
		// caught.
		if (!mSetupDone) {
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized because the flag is set on the calling thread and cleared on the main thread,
	 * while isAsyncInProgress may be called from either.
	 */
	synchronized void flagStartAsync(String operation) {
		mAsyncOperations.add(operation);
		logDebug("Starting async operation: " + operation);
	}

	synchronized void flagEndAsync(String operation) {
		mAsyncOperations.remove(operation);
		logDebug("Ending async operation: " + operation);
	}

	public synchronized boolean isAsyncInProgress(String operation) {
		return mAsyncOperations.contains(operation);
	}

	void logDebug(String msg) {
		Log.d("IabHelper", msg);
	}

	void logError(String msg) {
		Log.e("IabHelper", "In-app billing error: " + msg);
	}
}
