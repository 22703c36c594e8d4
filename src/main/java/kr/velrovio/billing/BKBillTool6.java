/*
 * Wraps the Google Play Billing client for subscription and point products. initBilling builds the
 * client and connects, and once setup succeeds it loads owned purchases and product details. Owned
 * subscriptions pass through handlePurchase, which keeps the last subscription token, acknowledges
 * the purchase if needed and notifies the listener. Owned in-app purchases are consumed and then
 * reported. reqBilling looks up one product and launches the purchase screen, using the stored
 * token to replace an existing subscription. Every method uses billingClient, so initBilling must
 * run before any of them.
 */
package kr.velrovio.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BKBillTool6 {

	public final static String TAG   = "BKBillTool6";


	//구독 상품(월/년)
	public static ArrayList<String> mArProductID       = new ArrayList (Arrays.asList("subscribe_m", "subscribe_y", "subscribepro_m", "subscribepro_y"));
	//인앱 상품(포인트)
	public static ArrayList<String> mArProductID2      = new ArrayList (Arrays.asList("buypoint1", "buypoint2", "buypoint3", "buypoint4"));
	/**
	 * Null until queryProductDetails_old first runs. Entries are added from two async callbacks,
	 * so their order depends on which response arrives first.
	 */
	public        List<SkuDetails> mSkuDetails         = null;

	BillingClient billingClient    = null;
	Activity mContext              = null;
	OnPurchaseListener mListener   = null;
	/**
	 * Token of the latest purchased subscription seen by handlePurchase. When it is non-empty,
	 * reqBilling launches a subscription replacement instead of a new purchase.
	 */
	String  strPurchaseToken_last  = "";


	public void setListener(OnPurchaseListener  mListener) {
		this.mListener = mListener;
	}

	/**
	 * Returns the live list, not a copy. It may still be filling while the queries are pending,
	 * and it is null before setup has succeeded.
	 */
	public List<SkuDetails> getProducList() {
		return mSkuDetails;
	}


	/**
	 * The activity is kept because launchBillingFlow in reqBilling needs it.
	 */
	public void initBilling(Activity mActivity) {

		mContext       = mActivity;


		// The update listener ignores its result and list and re-runs queryPurchases. New
		// purchases are therefore handled on the same path as the purchases loaded at start-up.
		billingClient  = BillingClient.newBuilder(mActivity)

				.setListener(new PurchasesUpdatedListener () {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

						queryPurchases();

					}
				})
				.enablePendingPurchases().build();


		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Queries run only after a successful setup. A failure is only logged, and a
				// disconnect is not handled, so later calls use whatever state the client is in.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					queryPurchases();
					queryProductDetails_old();
				} else {
					Log.e("Billing", "BillingClient setup failed: " + billingResult.getDebugMessage());
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}


	/**
	 * Issues two independent async queries, one for subscriptions and one for in-app products.
	 * Their callbacks may arrive in either order.
	 */
	void queryPurchases() {

		// Only logs the problem; both queries are still issued.
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
		}
		// 구독 상품
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		billingClient.queryPurchasesAsync( queryPurchasesParams,new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				Log.e(TAG, "queryPurchases: BillingResult : " + billingResult.getResponseCode() );
				// Each returned subscription goes to handlePurchase. The listener gets null only
				// for a null list; an empty list notifies nothing because the loop never runs.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if(list !=null) {
						for (Purchase purchase : list) {
							handlePurchase(purchase);
						}
					} else {
						if(mListener !=null) {
							mListener.onUpdateInfo(null);
						}
					}
				}
			}
		});

		// 인앱 상품
		queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		// Every returned in-app purchase is passed to consumption, whatever its purchase state.
		billingClient.queryPurchasesAsync( queryPurchasesParams,new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if(list !=null) {
						for (Purchase purchase : list) {
							reqBillingConsume(purchase);
						}
					}
				}
			}
		});



	}


	// 정상 상품 구매 확인
	void handlePurchase(Purchase purchase) {

		Log.d(TAG, "handlePurchase : " + purchase);
		// Purchases in a pending or other state are neither acknowledged nor reported.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {// 결제 정상


			// The break leaves only the inner loop, so with several matching products the token is
			// written again each time. For example, a purchase of "subscribe_y" matches the second
			// entry and its token is stored.
			for(String strProductID: purchase.getProducts()) {
				for(String strID: mArProductID) {
					if(strProductID.equals(strID)) {
						strPurchaseToken_last = purchase.getPurchaseToken();
						break;
					}
				}
			}


			// 결제 승인
			if (!purchase.isAcknowledged()) {

				// Only an unacknowledged purchase is acknowledged. The response is only logged,
				// and the listener below is notified without waiting for it.
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Log.d(TAG, "onAcknowledgePurchaseResponse :" + purchase);
					}
				});
			}

			if(mListener !=null) {
				mListener.onUpdateInfo(purchase);
			}
		}
	}

	public void updateInfo(Purchase purchase) {
	}


	/**
	 * The listener is told only after a consume succeeds. A failed consume leaves the purchase
	 * owned, so the next queryPurchases returns it and tries to consume it again. The callback's
	 * second parameter, named String, receives the purchase token.
	 */
	public void reqBillingConsume(Purchase mPurchase) { //인앱 상품 소비 처리

		try {
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(mPurchase.getPurchaseToken())
							.build();

			billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String String) {
					Log.d(TAG, "reqBillingConsume_1 consume :" + billingResult.getResponseCode() + ", token:"  + String);
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						return;
					}
					if(mListener !=null) {
						mListener.onUpdateInfo(mPurchase);
					}
				}
			});
		} catch (Exception e) {

		}
	}




	/**
	 * Each call empties the shared list and refills it from two async queries, points first and
	 * then subscriptions. Results arrive later, so the list is empty right after this returns.
	 */
	public void queryProductDetails_old() {   //상품 정보


		if (mSkuDetails == null) {
			mSkuDetails = new ArrayList<>();
		}
		mSkuDetails.clear();



		{
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
					.setSkusList(mArProductID2)
					.setType(BillingClient.SkuType.INAPP)
					.build();

			billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					// Exceptions in the callback are logged, and the list keeps whatever was added
					// before the failure.
					try {

						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingClient.BillingResponseCode.OK) {
							if (skuDetailsList != null) {
								for (SkuDetails skuDetails : skuDetailsList) {
									mSkuDetails.add(skuDetails);
								}
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
					}

				}
			});
		}


		{
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
					.setSkusList(mArProductID)
					.setType(BillingClient.SkuType.SUBS)
					.build();

			billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					try {

						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingClient.BillingResponseCode.OK) {
							if (skuDetailsList != null) {
								for (SkuDetails skuDetails : skuDetailsList) {
									mSkuDetails.add(skuDetails);
								}
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
					}

				}
			});
		}




	}







	/**
	 * Queries the subscription IDs as SUBS products. The callback reads the first result into a
	 * local variable and stores nothing.
	 */
	void queryProductDetails() {

		QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();

		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		for (String strID: mArProductID) {
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(strID)
							.setProductType(BillingClient.ProductType.SUBS)
							.build());
		}
		queryProductDetailsParamsBuilder.setProductList(productList);


		QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.build();

		// Query the product details async
		billingClient.queryProductDetailsAsync(queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					public void onProductDetailsResponse(BillingResult billingResult,
														 List<ProductDetails> productDetailsList) {
						ProductDetails productDetails = productDetailsList.get(0);
					}
				}
		);
	}


	/**
	 * strProductType is expected to be BillingClient.ProductType.SUBS or INAPP. Only the first
	 * returned detail is used. On a non-OK result or an empty list, only a log line is written and
	 * no purchase screen appears.
	 */
	public void reqBilling(final String strProductType, final String productId ) { //결제 요청

		ImmutableList<QueryProductDetailsParams.Product> productList =
				ImmutableList.of(
						QueryProductDetailsParams.Product.newBuilder()
								.setProductId(productId)
								.setProductType(strProductType)
								.build());

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					public void onProductDetailsResponse(BillingResult billingResult,
														 List<ProductDetails> productDetailsList) {
						if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList !=null) {
							if(productDetailsList.size() > 0) {

								productDetailsList.size();
								ProductDetails productDetails = productDetailsList.get(0);

								int cnt    =  0;




								ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList1 = null;

								// A subscription needs an offer token. The loop takes the first
								// non-empty one; for offers with tokens "" and "abc", index 0 is
								// skipped and index 1 gives "abc".
								if(strProductType.equals(BillingClient.ProductType.SUBS)) {


									String token = "";
									if (productDetails != null) {
										for (cnt = 0; cnt < productDetails.getSubscriptionOfferDetails().size(); cnt++) {
											token = productDetails.getSubscriptionOfferDetails().get(cnt).getOfferToken();
											if (!token.isEmpty()) {
												break;
											}
										}
									}
									productDetailsParamsList1 = ImmutableList.of(
											BillingFlowParams.ProductDetailsParams.newBuilder()
													// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
													.setProductDetails(productDetails)
													// Get the offerToken of the selected offer
													.setOfferToken(token)
													.build());
								}
								else {

									// A one-time product is passed without an offer token.
									productDetailsParamsList1 =
											ImmutableList.of(
													BillingFlowParams.ProductDetailsParams.newBuilder()
															// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
															.setProductDetails(productDetails)
															// For One-time product, ProductDetailsParams builder does not need to call the
															// setOfferToken() method.
															.build()
											);
								}



								// A non-INAPP purchase with a stored token becomes a replacement
								// of that old subscription, charged at full price. Otherwise it is
								// a plain purchase. For example, a user who owns subscribe_m and
								// buys subscribepro_y has subscribe_m's token passed as the old
								// purchase.
								BillingFlowParams billingFlowParams = null;


								//최초구매가 아니라면
								if(!strProductType.equals(BillingClient.ProductType.INAPP) &&  strPurchaseToken_last != null && strPurchaseToken_last.length() >= 1) {
									billingFlowParams = BillingFlowParams.newBuilder()
											.setProductDetailsParamsList(productDetailsParamsList1)
											.setSubscriptionUpdateParams(
													BillingFlowParams.SubscriptionUpdateParams.newBuilder()
															.setOldPurchaseToken(strPurchaseToken_last)// 업그레이드
															.setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
															.build()
											).build();
								}
								else {
									billingFlowParams = BillingFlowParams.newBuilder()
											.setProductDetailsParamsList(productDetailsParamsList1)
											.build();
								}


								// Launch the billing flow
								billingClient.launchBillingFlow(mContext, billingFlowParams);
							}
						}
						Log.d(TAG, "onProductDetailsResponse");
					}
				}
		);

	}






















	/**
	 * Receives the handled subscription or consumed in-app purchase. It receives null when the
	 * subscription query returns a null list.
	 */
	public interface OnPurchaseListener {
		public void onUpdateInfo (Purchase purchase);
	}

}
