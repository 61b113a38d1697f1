/*
 * Bridges in-app billing between the native game and an IabHelper. init builds one listener per
 * billing operation and the helper; startSetup then brings the helper up and sets
 * inapp_interface_ready, which gates the product and purchase queries. Product queries,
 * pending-purchase checks and purchase launches post helper calls onto the UI thread. The helper
 * answers through the listeners, which consume purchases where needed and then post a result to
 * one of the native callbacks on the GL thread. All state is static and shared: mHelper, the ready
 * flag, the listeners and the last requested product ids. init must run before any other method,
 * since each one uses mHelper or a listener it creates.
 */
package com.ralvevia.snoopytown;

import android.util.Log;

import com.ralvevia.snoopytown.inapputils.IabHelper;
import com.ralvevia.snoopytown.inapputils.IabHelperGoogle;
import com.ralvevia.snoopytown.inapputils.IabResult;
import com.ralvevia.snoopytown.inapputils.Inventory;
import com.ralvevia.snoopytown.inapputils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class IABInterface {

	
	/**
	 * Replaced by init with the bundle id plus a dot, so the ".ia." form only holds until init
	 * runs; generateSkuNames appends a three-digit number to it.
	 */
	private static String iap_prefix = GameApplication.getBundleId()+".ia.";
	/**
	 * Upper bound of the SKU numbers generateSkuNames produces, counting from 1, so 99 SKUs are
	 * checked for pending purchases.
	 */
	private static int iap_max_pack_number = 99;
	

	
	/**
	 * Created by init; every billing call and MainActivity.onActivityResult go through it, so it
	 * is null until init has run.
	 */
	public static IabHelper mHelper = null;
	/**
	 * Set only by the setup listener on success and never reset in this class.
	 */
	public static boolean inapp_interface_ready = false;
	/**
	 * Copy of the ids last passed to retreivedProductsDetails; the inventory listener walks it to
	 * choose which details to return, and in what order.
	 */
	public static String[] inapp_product_ids = null;
	
		
	// interactivity
	public static IabHelper.OnIabSetupFinishedListener listener_setup_finished = null;
	public static IabHelper.QueryInventoryFinishedListener listener_query_inventory_finished = null;
	public static IabHelper.QueryPurchasesFinishedListener listener_query_purchases_finished = null;
	public static IabHelper.OnConsumeFinishedListener listener_consumed_finished = null;
	public static IabHelper.OnConsumeMultiFinishedListener listener_consumed_multiple_finished = null;
	public static IabHelper.OnIabPurchaseFinishedListener listener_purchase_finished = null;
	public static IabHelper.OnConsumeFinishedListener listener_consumed_for_purchase_action_finished = null;

	
	
	
	
	/**
	 * Builds the listeners and the helper but starts nothing; startSetup must follow before
	 * queries pass the ready check. The listeners are assigned before mHelper exists, so they are
	 * in place for any later helper call.
	 */
	public static void init()
	{
		
		
		iap_prefix = GameApplication.getBundleId()+".";
		
		Log.e("[GG Java]", "[IABInterface] init inapp java interface");
		
		listener_query_inventory_finished = new IabHelper.QueryInventoryFinishedListener() {
			
			/*
			*	Provides product data to client
			*/
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				Log.e("", "[java] IAB - ON QUERY INVENTORY FINISHED");
						
				// On failure this only logs, and the native side gets no product-details callback
				// for this query.
				if(result.isFailure()) 
					Log.e("", "[java] IAB - ON QUERY INVENTORY FINISHED : ERROR");
				else
				{
					Log.e("", "[java] IAB - ON QUERY INVENTORY FINISHED : SUCCESS");
					
					ArrayList<String> result_list = new ArrayList<String>();
					int i = 0;
					String current_product_id;
					// Ids with no details in the inventory are dropped, so the response may be
					// shorter than the request; for example, asking for three ids where one is
					// unknown yields two strings, in request order.
					for(i = 0 ; i < inapp_product_ids.length ; i++)
					{
						current_product_id = inapp_product_ids[i];
						if(inventory.hasDetails(current_product_id))
							result_list.add(inventory.getSkuDetails(current_product_id).toString());		
					}
					
					String[] response = new String[result_list.size()];
					for(i = 0 ; i < result_list.size() ; i++){
						response[i] = result_list.get(i);
					}
					
					IABInterface.getProductDetailsCallback(response);
					
				}
				
			}
		};
        
		listener_query_purchases_finished = new IabHelper.QueryPurchasesFinishedListener() {
			
			@Override
			public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
				Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED");
						
				if(result.isFailure()) 
					Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED : ERROR");
				else
				{
					Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED : SUCCESS");
					
					ArrayList<Purchase> purchase_list = new ArrayList<Purchase>();
					// Checks each generated SKU, e.g. with bundle id B the SKUs B.001 through
					// B.099; purchases of SKUs outside that pattern are not consumed here.
					List<String> skus = generateSkuNames();
					
					for(String sku : skus){
						if(inventory.hasPurchase(sku))
							purchase_list.add(inventory.getPurchase(sku));
					}
					
					// Picks the consume path by count: one purchase goes through the single
					// listener, several through the multi listener, and none reports straight to
					// native so the game still gets an answer.
					if(purchase_list.size() == 1)
					{
						Log.e("", "[java] IAP - consume single purchase");
						IABInterface.consumeSinglePurchase(purchase_list.get(0));
					}
					else if(purchase_list.size() > 1)
					{
						Log.e("", "[java] IAP - consume multiple purchases");
						IABInterface.consumeMultiplePurchases(purchase_list);
					}
					else
					{
						Log.e("", "[java] IAP - no pending purchase to consume :)");
						IABInterface.consumeEmptyCallback();
					}
					
				}
				
			}
		};
		
		
		listener_consumed_finished = new IabHelper.OnConsumeFinishedListener() {
			
				
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Log.e("", "[java] IAB - ON CONSUME FINISHED");
					
					// Only a successful consume reaches native; a failed one is only logged, so
					// the game gets no callback for it.
					if(result.isSuccess()) 
					{
						Log.e("", "[java] IAB - consumed : "+purchase.getSku());
						IABInterface.consumeSingleCallback(purchase.getSku());
					}
					else
						Log.e("", "[java] IAB - ERROR consuming "+purchase.getSku());
					
				}
			};
			
			
			listener_consumed_multiple_finished = new IabHelper.OnConsumeMultiFinishedListener() {
				
				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					Log.e("", "[java] IAB - ON CONSUME MULTIPLE FINISHED");
					
					ArrayList<String> successfully_consumed_products = new ArrayList<String>();
					int i = 0;
					// Relies on results being parallel to purchases, entry i being the outcome for
					// purchase i; only successful SKUs are passed on, so an all-failed batch sends
					// an empty array.
					for(i = 0 ; i < purchases.size() ; i++){
					
						
						if(results.get(i).isSuccess())
						{
							Log.e("", "[java] IAB - consumed : "+purchases.get(i).getSku());
							successfully_consumed_products.add(purchases.get(i).getSku());
						}
						else
							Log.e("", "[java] IAB - ERROR consuming "+purchases.get(i).getSku());
						
					}
					
					String[] product_ids = new String[successfully_consumed_products.size()];
					for(i = 0 ; i < successfully_consumed_products.size() ; i++)
						product_ids[i] = successfully_consumed_products.get(i);
					
					IABInterface.consumeMultipleCallback(product_ids);
					
				}
			};
			
			
			listener_consumed_for_purchase_action_finished = new IabHelper.OnConsumeFinishedListener() {
				
					
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Log.e("", "[java] IAB - ON CONSUME FOR PURCHASE ACTION FINISHED");
						
						// Unlike the pending-purchase path, a failure here is reported to native
						// through the failed callback.
						if(result.isSuccess()) 
						{
							Log.e("", "[java] IAB - consumed for purchase action : "+purchase.getSku());
							IABInterface.consumePurchaseSuccessCallback(purchase.getSku());
						}
						else
						{
							Log.e("", "[java] IAB - ERROR consuming for purchase action"+purchase.getSku());
							IABInterface.consumePurchaseFailedCallback();
						}
							
						
					}
				};
				
				
				listener_purchase_finished = new IabHelper.OnIabPurchaseFinishedListener() {
					
					@Override
					public void onIabPurchaseFinished(IabResult result,
							Purchase purchase) {
						Log.e("", "IAP - PURCHASE FINISHED");
						// Failure reports to native at once; success first starts tracking, then
						// consumes the purchase, and the game learns of success only after that
						// consume succeeds.
						if (result.isFailure()) {
						      // Error
							Log.d("", "IAP [Java] - error purchasing");
							IABInterface.consumePurchaseFailedCallback();
						}
						else
						{
							IABInterface.logPurchaseSuccessInfo(purchase);
						 	Log.e("", " IAP [Java] - purchased : "+purchase.getSku());
							
							// Consume the purchase and wait for confirmation
							IABInterface.consumePurchaseForPurchaseAction(purchase);
								
						}	
					}
				};
				
				
			listener_setup_finished = new IabHelper.OnIabSetupFinishedListener() {
				    public void onIabSetupFinished(IabResult result) 
				    {
				        // On failure the ready flag stays false, so every gated call keeps
				        // returning early until startSetup is called again and succeeds.
				        if (!result.isSuccess()) 
				            Log.e("", "[java] IAB Problem setting up In-app Billing : " + result);
				          else 
				        {
				        	Log.e(" ", "[java] IAB : IABInterface is ready");
				        	IABInterface.inapp_interface_ready = true;
				        	 
				        }
				    }
			};
			
			
			// Passed as is to the helper constructor together with the application context.
			String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn9YIbieufaQf8g4nyn/DvACzPNK942tI7LsRdTgcwfJiioT803q5Rw24bDRbaomclrk00sy5dqnJpO5blz4pAoqNYQGR+iy9qzbo8eh+shPtAt4/Ce+NSo3f6cmiJwMluhdPmNy9Bb7Zp7KnT9Kkns9okKR3lb51zTurFOb7FH4HGpHbYqQQsnhZfDHbAO/hI0fFPQq7AzZvDYsSA/vi5b6GxYaPpry1wX4EClNVxacgTPh7Ej1jzXgjbU4WC+ZZXjXb01gSdIHczj1C2BoRkhAedwjCw6LHlk4jHo05YbDZPfLHMfjG8L8tv+VXBC+hHIKdUq9DOnV8izDSkVs2KQIDAQAB";
			mHelper = new IabHelperGoogle(GameApplication.APP_CONTEXT, base64EncodedPublicKey);
		
	}
	
	
	
	/**
	 * Does nothing once ready, so calls after a successful setup don't restart the helper; before
	 * that, each call starts setup again.
	 */
	public static void startSetup()
	{
		if(!IABInterface.isInAppInterfaceReady())
			mHelper.startSetup(IABInterface.listener_setup_finished);
		
	}
	
	
	
	/**
	 * Returns false without querying when setup hasn't succeeded or an inventory refresh is
	 * already running, so the caller can retry; on true, the details arrive later through
	 * nativeGetProductDetailsCallback.
	 */
	public static boolean retreivedProductsDetails(String[] product_ids)
	{
		Log.d("", "[java] IAB [retreivedProductsDetails]");
		if(!IABInterface.isInAppInterfaceReady()) return false;
		else if(mHelper.isAsyncInProgress("refresh_inventory")) return false;
		else {
			ArrayList<String> list = new ArrayList<String>();
			for(int i = 0 ; i < product_ids.length ; i++)
			{
				Log.d("","[java] IAB [retreivedProductsDetails] -> "+ product_ids[i]); 
				list.add(product_ids[i]);
			}
			// Cloned so later changes to the caller's array don't alter the filter the inventory
			// listener applies.
			IABInterface.inapp_product_ids = product_ids.clone();
			
			// The helper call is posted to the UI thread, so this method returns before the query
			// starts.
			MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
	            public void run() {
	                mHelper.queryInventoryAsync(list, listener_query_inventory_finished);
	            }
	        });
			
			return true;
		}
	}
	
	
	
	/**
	 * Returns silently when not ready or a purchase refresh is running; otherwise the result flows
	 * through listener_query_purchases_finished into one of the three consume outcomes.
	 */
	public static void checkPreviouslyBoughtProducts()
	{
		Log.e("","[Java] IAB - check pending purchases");
		if(!IABInterface.isInAppInterfaceReady()) return;
		else if(mHelper.isAsyncInProgress("refresh_purchases")) return;
		else {
			MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
	            public void run() {
	                mHelper.queryPurchasesAsync(listener_query_purchases_finished);
	            }
	        });
			
		}
	}
	
	
	
	/*
	*	consume single purchase
	*/
	public static void consumeSinglePurchase(Purchase purchase)
	{
		Log.e("", "[java] IAB - consume single purchase");
		mHelper.consumeAsync(purchase, listener_consumed_finished);
	}
	
	
	/*
	*	consume multiple purchases
	*/
	public static void consumeMultiplePurchases(ArrayList<Purchase> purchases)
	{
		Log.e("", "IAP - consume multiple purchases");
		mHelper.consumeAsync(purchases, listener_consumed_multiple_finished);
	}
	
	
	
	/*
	*	consume purchase after purchase action
	*/
	public static void consumePurchaseForPurchaseAction(Purchase purchase)
	{
		Log.e("", "IAP - consume purchase for purchase action");
		mHelper.consumeAsync(purchase, listener_consumed_for_purchase_action_finished);
	}
	
	
	public static void purchase(final String product_id)
	{
		Log.e("", "[java] IAB : purchase : "+product_id);
	
		MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            public void run() {
            	// The same payload is sent with every purchase; the flow's result comes back
            	// through MainActivity.onActivityResult, which forwards every result to mHelper.
            	String payload_arg = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
            	Log.e("", "IAP - LAUNCH PURCHASE FLOW");
            	mHelper.launchPurchaseFlow(MainActivity.ACTIVITY_CONTEXT, product_id, 10001, 
        			   listener_purchase_finished, payload_arg );
            }
        });
	}
	
	
	
	
	/**
	 * Builds the prefix plus a zero-padded three-digit number for 1 to iap_max_pack_number, e.g.
	 * prefix B. gives B.001 up to B.099; a maximum above 999 would give longer suffixes.
	 */
	protected static List<String> generateSkuNames(){
		List<String> skus = new ArrayList<String>();
		for(int i = 1; i <= iap_max_pack_number; i++){
			skus.add(iap_prefix+String.format("%03d", i));
		}
		
		return skus;
	}
	
	

	
	
	public static boolean isInAppInterfaceReady()
	{	
		return inapp_interface_ready;
	}
	
	
	//#################################################################
	// BIGFAT PURCHASE TRACKING
	//#################################################################
	public static void logPurchaseSuccessInfo(final Purchase purchase)
	{
		// Skips tracking unless BigFatInterface wants purchases tracked, the helper is ready and
		// no inventory refresh is running; the caller consumes the purchase either way.
		if(!BigFatInterface.willTrackPurchases()) return;
		
		final String sku = purchase.getSku();
		
		Log.d("", "[java] IAB [logPurchaseInfo]");
		if(!IABInterface.isInAppInterfaceReady()) return;
		else if(mHelper.isAsyncInProgress("refresh_inventory")) return;
		else { 	
			ArrayList<String> skus = new ArrayList<String>();
			skus.add(sku);
			MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
	            public void run() {
	            	// Queries details for this one SKU because trackPurchase takes its SkuDetails;
	            	// a failed query or missing details drops the tracking without a retry.
	            	mHelper.queryInventoryAsync( skus, new IabHelper.QueryInventoryFinishedListener() {
	    				
	    				@Override
	    				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    					if(!result.isFailure() )
	    					{
	    						if(inventory.hasDetails(sku))
		    					{
	    							BigFatInterface.trackPurchase(purchase, inventory.getSkuDetails(sku));
		    					}
	    					}
	    				}
	    			});
	            }
	        });
		}
	}
	//##################################################################
	
	
	
	
	
	//################################################################
	// CALLBACK TO GAME THREAD
	

	
	/*
	*  call back to the game 
	*/
	public static void getProductDetailsCallback(final String[] product_infos)
	{	
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            // Each callback here goes through MainActivity.runOnGLThread, so native code runs on
            // the GL thread, or is queued until onResume while the activity is stopped; arguments
            // are captured as finals for the runnable.
            public void run() {
            	IABInterface.nativeGetProductDetailsCallback(product_infos);
            }
        });
		
	}
	
	
	
	/*
	*	callback if no pending purchase to consume
	*/
	public static void consumeEmptyCallback()
	{	
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
            	IABInterface.nativeConsumeEmptyCallback();
            }
        });
		
	}
	
	
	/*
	*	callback if a single pending purchase was consumed
	*/
	public static void consumeSingleCallback(final String product_id)
	{
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
            	IABInterface.nativeConsumeSingleCallback(product_id);
            }
        });

	}
	
	/*
	*	callback if multiple pending purchases were consumed
	*/
	public static void consumeMultipleCallback(final String[] product_ids)
	{
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
            	IABInterface.nativeConsumeMultipleCallback(product_ids);
            }
        });
	}
	
	
	
	/*
	*	PURCHASE :  call back if purchase successed
	*/
	public static void consumePurchaseSuccessCallback(final String product_id)
	{
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
            	IABInterface.nativeConsumePurchaseSuccessCallback(product_id);
            }
        });
	}
	
	
	
	/*
	*	PURCHASE : callback if purchase failed
	*/
	public static void consumePurchaseFailedCallback()
	{
		Log.d("", "[java] IAB consumePurchaseFailedCallback");
		((MainActivity) MainActivity.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
            	IABInterface.nativeConsumePurchaseFailedCallback();
            }
        });
	}

	
	
	
	//###############################################################

	public static native void nativeConsumeEmptyCallback();
	/**
	 * Implemented in native code and called only from the GL-thread runnables above.
	 */
	public static native void nativeConsumeSingleCallback(String product_id);
	public static native void nativeConsumeMultipleCallback(String[] product_ids);
	public static native void nativeGetProductDetailsCallback(String[] product_infos); 
	public static native void nativeConsumePurchaseSuccessCallback(String product_id);
	public static native void nativeConsumePurchaseFailedCallback();
	
	
}
