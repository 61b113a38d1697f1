/*
 * Adapts the shared IabHelper billing interface to the Amazon in-app purchasing service. Every
 * request goes through the inner PurchasingHelper, which starts a PurchasingService call and later
 * gets the answer on one of its response callbacks. Each callback either notifies a one-shot
 * listener or fills a cache (mSkuDetailsList, mPurchaseUpdates). The synchronous querySkuDetails
 * and queryPurchases overrides only read those caches, so the async query methods must finish a
 * fetch before they run. Amazon products and receipts are turned into the JSON form that
 * SkuDetails and Purchase parse, so the rest of the app sees the same objects for either store.
 */
package com.ralvevia.snoopytown.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelperAmazon extends IabHelper {
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // internal data
    PurchasingHelper        mPurchaseHelper;
    /**
     * Product details from the last successful product-data response; null while a fetch is
     * pending or none has completed yet.
     */
    ArrayList<SkuDetails>   mSkuDetailsList = null;
    /**
     * Receipts gathered from every page of the last purchase-updates request; null until the first
     * successful page arrives.
     */
    ArrayList<Purchase>     mPurchaseUpdates = null;

    // user data
    String  mUserId;
    String  mMarketplace;
    String  mPurchasingItemType;
    
    public IabHelperAmazon(Context ctx, String base64PublicKey) {
    	super(ctx, base64PublicKey);
    }

    /**
     * Setup completes asynchronously: the listener is called from onUserDataResponse, not here.
     * Subscriptions are marked unsupported first, so later subscription purchases are refused at
     * once.
     */
    @Override
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        
        try {
        	mSubscriptionsSupported = false;
			// Building the helper registers it with PurchasingService and clears any cached user,
			// product and purchase data.
			mPurchaseHelper = new PurchasingHelper(mContext);
        	
			// get user data.
			if (!mPurchaseHelper.getUserData(listener)) {
				// If called 2 times.
				logDebug("Setup: service already called.");
				if (null != listener) {
					IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Setup called twice");
					listener.onIabSetupFinished(result);
				}
			}
        }
        catch (Exception e) {
        	logError("Exception while launching setup flow");
            if (listener != null) listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
            e.printStackTrace();
        }
    }
    
    @Override
    public void dispose() {
    	super.dispose();
    	// Passing a null listener unregisters the helper, so later service responses no longer
    	// reach this object.
    	PurchasingService.registerListener(mContext, null);
    	mPurchaseListener = null;
    	mSkuDetailsList = null;
    	mPurchaseUpdates = null;
    }
    
    @Override
    public void launchPurchaseFlow(Activity act,
    		String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launch_purchase_flow");
        
        // mSubscriptionsSupported is set to false in startSetup and never set to true here, so
        // every subscription request ends at this point with the async flag released.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            IabResult r = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                        "Subscriptions are not available.");
            flagEndAsync("launchPurchaseFlow");
            if (listener != null) listener.onIabPurchaseFinished(r, null);
            return;
        }

        try {
            // The result arrives in onPurchaseResponse, which ends the async operation started
            // above and calls the listener.
            mPurchaseHelper.purchase(sku, listener);
        }
        catch (Exception e) {
        	logError("Exception while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync("launch_purchase_flow");
            if (listener != null) {
            	IabResult result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
                listener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Amazon reports purchases through onPurchaseResponse rather than an activity result, and
     * requestCode is not used, so no intent is handled here.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    protected void consume(Purchase itemInfo) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");

        // Only CONSUMABLE Amazon products map to ITEM_TYPE_INAPP, so purchases of any other
        // product type are rejected here.
        if (!itemInfo.mItemType.equals(ITEM_TYPE_INAPP)) throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.mItemType + "' can't be consumed.");

        try {
            String sku = itemInfo.getSku();
            // getPurchaseFromReceipt stores the Amazon receipt id as orderId, so this is the id
            // that fulfillment needs.
            String receiptId = itemInfo.getOrderId();

            logDebug("Consuming sku: " + sku);
            // Consuming reports the receipt as FULFILLED to the service; nothing local is removed.
            mPurchaseHelper.consume(receiptId, true);
        }
        catch (Exception e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    @Override
    public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh_inventory");
        
        // The set drops duplicates, e.g. ["a","b","a"] becomes {"a","b"}, so each SKU is requested
        // once.
        Set<String> skuList = new HashSet<String>();
        if (moreSkus != null) {
        	for (String sku : moreSkus) {
        		if (!skuList.contains(sku)) skuList.add(sku);
        	}
        }
        
        // Check if nothing to do.
        if (skuList.size() == 0) {
        	flagEndAsync("refresh_inventory");
    		// With no SKUs there is nothing to fetch, so the listener is answered at once with an
    		// empty inventory and no service call.
    		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "empty inventory"), new Inventory());
        }
        // Refresh sku details.
        else {
        	// Product data has to reach the cache first, because querySkuDetails reads only
        	// mSkuDetailsList. Once the response arrives, the callback builds the inventory from
        	// that cache.
        	mPurchaseHelper.getProductData(skuList, new OnQuerySkuDetailsFinishedListener() {
				@Override
				public void onQuerySkuDetailsFinished(IabResult result) {
					flagEndAsync("refresh_inventory");
		        	Inventory inv = null;
		        	
		        	if (BILLING_RESPONSE_RESULT_OK == result.getResponse()) {
			            try {
			                inv = queryInventory(moreSkus);
			            }
			            catch (IabException ex) {
			                // A failure while building the inventory replaces the OK result, so
			                // the listener receives that error and a null inventory.
			                result = ex.getResult();
			            }
		        	}
		        	
		            if (null != listener) {
		                listener.onQueryInventoryFinished(result, inv);
		            }
				}
			});
        }
    }

    @Override
    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
        checkSetupDone("queryPurchases");
        flagStartAsync("refresh_purchases");

        // Refresh purchases.
    	mPurchaseHelper.getPurchaseUpdates(true, new OnQueryPurchasesFinishedListener() {
			@Override
			public void onQueryPurchasesFinished(IabResult result) {
				flagEndAsync("refresh_purchases");
	        	Inventory inv = null;
	        	
	        	if (BILLING_RESPONSE_RESULT_OK == result.getResponse()) {
		            try {
		                inv = queryPurchases();
		            }
		            catch (IabException ex) {
		                result = ex.getResult();
		            }
	        	}
	        	
	            if (null != listener) {
	                listener.onQueryPurchasesFinished(result, inv);
	            }
			}
		});
    }
    
    /**
     * Reads only the cached receipts. itemType is used for logging alone, so every cached purchase
     * is added whatever its type.
     */
    @Override
    protected int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + itemType);
        logDebug("Package name: " + mContext.getPackageName());

        logDebug("Getting Purchases");
		try {
			// With no cache yet, a refresh is started with no listener and a failure code is
			// returned; a later call can succeed once onPurchaseUpdatesResponse has filled the
			// list.
			if (null == mPurchaseUpdates) {
	        	mPurchaseHelper.getPurchaseUpdates(true, null);
	        	logDebug("queryPrices: service needs to refresh.");
	        	return IABHELPER_BAD_RESPONSE;
	        }
			else {
				for (Purchase purchase : mPurchaseUpdates) {
	        		logDebug("Got purchase: " + purchase);
	                inv.addPurchase(purchase);
	        	}
			}
		}
		catch (Exception e) {
            e.printStackTrace();
            return IABHELPER_REMOTE_EXCEPTION;
		}

        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        logDebug("Querying SKU details.");
        int result = BILLING_RESPONSE_RESULT_OK;
        // The SKUs wanted are the owned SKUs of itemType plus moreSkus. For example, owned {"a"}
        // and moreSkus ["a","b"] give {"a","b"}.
        Set<String> skuList = new HashSet<String>();
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        
        if (null != moreSkus) {
        	for (String sku : moreSkus) {
        		if (!skuList.contains(sku)) skuList.add(sku);
        	}
        }

        // Return OK if nothing to update.
        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return result;
        }

        // Refresh product data.
		try {
        	if (null == mSkuDetailsList) {
        		// The fetch started here has no listener, so the caller must query again after the
        		// response fills the cache; until then it gets IABHELPER_BAD_RESPONSE.
        		mPurchaseHelper.getProductData(skuList, null);
        		logDebug("queryPrices: service needs to refresh.");
        		result = IABHELPER_BAD_RESPONSE;
        	}
        	else {
        		// Only cached details whose SKU is in the wanted set are added. Cached entries for
        		// other SKUs are skipped.
        		for (SkuDetails sku : mSkuDetailsList) {
        			if (skuList.contains(sku.getSku())) {
        				logDebug("Got sku details: " + sku);
                        inv.addSkuDetails(sku);
        			}
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = IABHELPER_REMOTE_EXCEPTION;
		}

        return result;
    }

    /*
     * 	PurchasingHelper
     * 	Inner class that talks to the Amazon purchasing service
     */
    class PurchasingHelper implements PurchasingListener {
        /**
         * Each listener field marks one outstanding request of its kind. Its callback clears it,
         * and a request of that kind is refused while it is set. A null listener leaves the slot
         * empty, so it does not block a later request.
         */
        private OnIabSetupFinishedListener			mUserDataListener = null;
        private OnQuerySkuDetailsFinishedListener 	mProductDataListener = null;
        private OnQueryPurchasesFinishedListener 	mPurchaseUpdatesListener = null;
        private OnIabPurchaseFinishedListener       mPurchaseListener = null;

       /**
        * Clearing the outer caches here means a new helper never serves data left over from an
        * earlier one.
        */
       PurchasingHelper(Context ctx) {
        	mUserId = null;
        	mMarketplace = null;
        	mSkuDetailsList = null;
        	mPurchaseUpdates = null;
        	
        	mUserDataListener = null;
        	mProductDataListener = null;
        	mPurchaseUpdatesListener = null;
        	mPurchaseListener = null;
        	
        	PurchasingService.registerListener(ctx, this);
        }
        
        public boolean getUserData(OnIabSetupFinishedListener listener) {
        	boolean isOK = false;
        	
        	// A second call made before the first response arrives returns false without calling
        	// the service, and the first listener keeps its slot.
        	if (null == mUserDataListener) {
            	mUserId = null;
            	mMarketplace = null;
            	mUserDataListener = listener;
            	PurchasingService.getUserData();
            	isOK = true;
        	}
        	
        	return isOK;
        }
        
        public boolean getPurchaseUpdates(boolean reset, OnQueryPurchasesFinishedListener listener) {
        	boolean isOK = false;
        	
        	if (null == mPurchaseUpdatesListener) {
            	// The cache is cleared before the request, so queryPurchases reports a refresh
            	// until the final page of this request has been stored.
            	mPurchaseUpdates = null;
            	mPurchaseUpdatesListener = listener;
            	PurchasingService.getPurchaseUpdates(reset);
            	isOK = true;
        	}
        	
        	return isOK;
        }

        public boolean getProductData(Set<String> productSkus, OnQuerySkuDetailsFinishedListener listener) {
        	boolean isOK = false;
        	
        	if (null == mProductDataListener) {
        		// Clearing the cache here makes the success response start a fresh list that holds
        		// only the products of this request.
        		mSkuDetailsList = null;
        		mProductDataListener = listener;
        		PurchasingService.getProductData(productSkus);
        		isOK = true;
        	}
        	
        	return isOK;
        }
        
        public boolean purchase(String sku, OnIabPurchaseFinishedListener listener) throws InterruptedException {
        	boolean isOK = false;
        	
        	// Returns false without buying while an earlier purchase has not yet got its response.
        	if (null == mPurchaseListener) {
        		mPurchaseListener = listener;
        		PurchasingService.purchase(sku);
        		isOK = true;
        	}
        	
        	return isOK;
        }
        
        public void consume(String item, boolean isSucceeded) {
        	// isSucceeded picks FULFILLED or UNAVAILABLE as the fulfillment result sent for this
        	// receipt id.
        	PurchasingService.notifyFulfillment(item, isSucceeded ? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
        }
        
		@Override
		public void onUserDataResponse(UserDataResponse response) {
			IabResult result = null;
			
			// The cases fall through on purpose: each later case sets a result only if an earlier
			// one left it null. For example, SUCCESSFUL sets OK and the FAILED and NOT_SUPPORTED
			// checks keep it.
			switch (response.getRequestStatus()) {
    			case SUCCESSFUL:
    				mUserId = response.getUserData().getUserId();
    				mMarketplace = response.getUserData().getMarketplace();
    				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup finished successful");
    				
    			case FAILED:
    				if (null == result) {
	    				result = new IabResult(6, "Setup finished unsuccessful");
    				}
    				
    			case NOT_SUPPORTED:
    				if (null == result) {
	    				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad Setup");
    				}
    		}
			
			// Setup counts as done for every status, failed ones included, so a later startSetup
			// throws instead of retrying.
			mSetupDone = true;

			// Notify to listener.
			if (null != mUserDataListener) {
				mUserDataListener.onIabSetupFinished(result);
				// Clearing the slot lets getUserData be called again.
				mUserDataListener = null;
			}
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			IabResult result = null;
			
			switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					// Gather product datas for each sku.
					if (null == mSkuDetailsList) {
						mSkuDetailsList = new ArrayList<SkuDetails>();
					}
					
					Map<String, Product> products = response.getProductData();
					// The map holds one Product per SKU, and each becomes one SkuDetails in the
					// shared cache that querySkuDetails reads.
					for (String key : products.keySet()) {
						Product product = products.get(key);
						SkuDetails sku = getSkuDetailsFromProduct(product);
						mSkuDetailsList.add(sku);
					}

					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Product updates finished successful");
					
				case FAILED:
					if (null == result) {
	    				// Reached directly only on failure; after a success the result is already
	    				// set and stays as it is.
	    				result = new IabResult(6, "Product updates finished unsuccessful");
    				}
					
				case NOT_SUPPORTED:
    				if (null == result) {
	    				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad product updates");
    				}
    		}
			
			// Notify to listener.
			if (null != mProductDataListener) {
				// The listener may be null when the fetch was started by querySkuDetails; the
				// cache is still filled either way.
				mProductDataListener.onQuerySkuDetailsFinished(result);
				mProductDataListener = null;
			}
		}
		
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			IabResult result = null;
			
			switch (response.getRequestStatus()) {
            	case SUCCESSFUL:
    				// Gather a purchase from each receipt.
    				if (null == mPurchaseUpdates) {
    					mPurchaseUpdates = new ArrayList<Purchase>();
    				}
    				
    				// Receipts are appended, so pages build up in one list. For example, pages of
    				// 3 and 2 receipts leave 5 purchases.
    				for (Receipt r : response.getReceipts()) {
    					Purchase purchase = getPurchaseFromReceipt(r);
    					mPurchaseUpdates.add(purchase);
    				}
    				
    				// if has more receipt info, then get more.
    				if (response.hasMore()) {
    					PurchasingService.getPurchaseUpdates(false);
    					return;
    				}
    				else {
	                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase updates finished successful");
    				}
    				
            	// A failure on a later page still notifies the listener, but receipts from pages
            	// already received stay in mPurchaseUpdates.
            	case FAILED:
					if (null == result) {
	    				result = new IabResult(6, "Purchase updates finished unsuccessful");
    				}
    				
            	case NOT_SUPPORTED:
    				if (null == result) {
	    				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase updates");
    				}
            }
			
			// Notify to listener.
			if (null != mPurchaseUpdatesListener) {
				mPurchaseUpdatesListener.onQueryPurchasesFinished(result);
				mPurchaseUpdatesListener = null;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			IabResult result = null;
			Purchase purchase = null;
			
			switch (response.getRequestStatus()) {
        		case SUCCESSFUL:
        			// A successful request can still carry a canceled receipt. That case is
        			// reported as a user cancel with no Purchase object.
        			Receipt receipt = response.getReceipt();
        			
        			// Cancelled.
        			if (receipt.isCanceled()) {
        				logDebug("Purchase was canceled");
        				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "purchase canceled.");
        			}
        			// Success.
        			else {
        				logDebug("Purchase success");
        				purchase = getPurchaseFromReceipt(receipt);
        				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "purchase done.");
        			}
    				break;
        			
        		// FAILED through INVALID_SKU fall through, and each status keeps the first result
        		// set. For example, ALREADY_PURCHASED skips the two checks above it and gets code
        		// 7.
        		case FAILED:
        			if (null == result) {
	    				result = new IabResult(6, "Purchase updates finished unsuccessful");
    				}
    				
    			case NOT_SUPPORTED:
    				if (null == result) {
	    				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase");
    				}
    				
        		case ALREADY_PURCHASED:
        			if (null == result) {
	    				result = new IabResult(7, "Already owned sku");
    				}
    				
        		case INVALID_SKU:
        			if (null == result) {
	    				result = new IabResult(4, "Invalid purchase");
    				}
    				break;

        		default:
        			// Any other status returns before flagEndAsync, so the async operation and the
        			// listener slot both stay in place.
        			return;
        	}

			// Ends the async operation started in launchPurchaseFlow, whatever the outcome, before
			// the listener runs.
			flagEndAsync("launch_purchase_flow");
			if (null != mPurchaseListener) {
				mPurchaseListener.onIabPurchaseFinished(result, purchase);
			}
			// Freeing the slot lets the next purchase call be accepted.
			mPurchaseListener = null;
		}
    }
    
    /**
     * Listener for the onQuerySkuDetailsFinished event.
     */
    interface OnQuerySkuDetailsFinishedListener {
    	/**
    	 * Called with the product-data status once onProductDataResponse has filled
    	 * mSkuDetailsList.
    	 */
    	public void onQuerySkuDetailsFinished(IabResult result);
    }
    
    /**
     * Listener for the onQueryPurchasesFinished event.
     */
    interface OnQueryPurchasesFinishedListener {
    	/**
    	 * Called with the overall status after the final page of purchase updates has been stored.
    	 */
    	public void onQueryPurchasesFinished(IabResult result);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Convert product type to item type
    String getItemTypeFromProductType(ProductType pt) {
    	String itemType = "";
    	
    	// Only CONSUMABLE and SUBSCRIPTION are mapped. Any other product type leaves the empty
    	// string, which neither item-type constant matches.
    	switch (pt) {
    		case CONSUMABLE:
    			itemType = ITEM_TYPE_INAPP;
    			break;
    			
    		case SUBSCRIPTION:
    			itemType = ITEM_TYPE_SUBS;
    			break;
    	}
    	
    	return itemType;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Convert receipt to purchase
    Purchase getPurchaseFromReceipt(Receipt receipt) {
    	JSONObject o;
    	Purchase purchase = null;
		String itemType = getItemTypeFromProductType(receipt.getProductType());
		o = new JSONObject();
		
		try {
			// The keys follow the JSON layout that Purchase parses. purchaseTime is the receipt
			// date in milliseconds since the epoch.
			o.put("orderId", receipt.getReceiptId());
			o.put("productId", receipt.getSku());
			o.put("purchaseTime", receipt.getPurchaseDate().getTime());
			purchase = new Purchase(itemType, o.toString(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Null if building the JSON failed. In that case callers add a null entry to their list.
		return purchase;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Convert product to sku
    SkuDetails getSkuDetailsFromProduct(Product product) {
    	JSONObject o;
    	SkuDetails sku = null;
    	
    	String itemType = getItemTypeFromProductType(product.getProductType());
    	o = new JSONObject();
    	
		try {
			o.put("productId", product.getSku());
			// The price is stored as the formatted text the Product provides, not as a numeric
			// amount.
			o.put("price", product.getPrice());
			o.put("title", product.getTitle());
			o.put("description", product.getDescription());
			sku = new SkuDetails(itemType, o.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Null if building the JSON failed. onProductDataResponse still adds the null to the
		// cache, and querySkuDetails would then call getSku on it.
		return sku;
    }
}
