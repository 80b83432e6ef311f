/*
 * Runs one Google Play in-app purchase in its own activity and returns the outcome to the caller
 * through setResult. The starting intent supplies sku, orderId, appId and requestCode; the
 * purchase flow starts at once if the shared IabHelper is already set up, and otherwise after
 * startSetup succeeds. A finished purchase is checked against the order id sent as developer
 * payload and then consumed. A successful consume stores the receipt in the GooglePlay table
 * through IabDBManager and returns status, order id, signature, JSON data and time. Error paths
 * set result code 1 and finish, and back is blocked while a consume is pending.
 */
package com.norlavex.socialization.google.play;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.ResUtil;

public class GooglePlayActivity extends Activity {
	
	/**
	 * Callers must test against these codes, not RESULT_OK: the success value 0 equals
	 * Activity.RESULT_CANCELED.
	 */
	private static final int BILLING_RESULT_OK = 0;
	
	private static final int BILLING_RESULT_ERROR = 1;
	
	private String appId = null;
	
	private String currentSku = null;
	
	private String currentOrderId = null;
	
	private Activity me = null;
	
	private int currentRequestCode = -1;
	
	/**
	 * Becomes true once a matching purchase is handed to consume; only then does the custom back
	 * handling apply.
	 */
	private boolean isPurchasing = false;
	
	/**
	 * Set on each path that finishes with a result; while it is false after a purchase, back is
	 * swallowed.
	 */
	private boolean isConsumeFinished = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		// The direct path needs both a request code from the intent and a finished setup;
		// otherwise setup runs first and the flow starts from its callback.
		if (currentRequestCode > -1 && GooglePlayHelper.getInstance().getIabHelper().getSetupDone()) {
			try {
				GooglePlayHelper.getInstance().getIabHelper().launchPurchaseFlow(GooglePlayActivity.this, currentSku, currentRequestCode,
						mPurchaseFinishedListener, currentOrderId);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				// Thrown while IabHelper is running another async operation; only an error toast
				// follows and no result is set.
				LogUtil.toast(GooglePlayActivity.this, AGSLogUtil.ERROR_CODE_BA001);
			}
		} else {
	        // Without an IabHelper the activity stays open with no result set.
	        if (null == GooglePlayHelper.getInstance().getIabHelper()) {
	        	return; 
	        }
			GooglePlayHelper.getInstance().getIabHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						setResult(BILLING_RESULT_ERROR);
						isConsumeFinished = true;
						LogUtil.toast(me, AGSLogUtil.ERROR_CODE_BA002);
						finish();
					} else {
						try {
							GooglePlayHelper.getInstance().getIabHelper().launchPurchaseFlow(GooglePlayActivity.this, currentSku, currentRequestCode,
									mPurchaseFinishedListener, currentOrderId);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
							LogUtil.toast(me, AGSLogUtil.ERROR_CODE_BA001);
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AGSLogUtil.printDebug("[GooglePlayActivity - onActivityResult()]");
		// IabHelper returns true when the result belongs to its purchase flow, which then reports
		// through mPurchaseFinishedListener; other results get the default handling.
		if (!GooglePlayHelper.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here; key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isPurchasing) {
				AGSLogUtil.printDebug("[GooglePlayActivity - onKeyDown():isConsumeFinished = " + isConsumeFinished + "]");
				// While the consume is still running, back shows a toast and the activity stays
				// open until the consume listener finishes it.
				if (!isConsumeFinished) {
					int msgId = ResUtil.getStringId(this, "egls_agg_submitting_data");
					LogUtil.toast(this, getString(msgId));
					return true;
				}
				
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			AGSLogUtil.printDebug("[GooglePlayActivity - onIabPurchaseFinished()]");
			if (result.isFailure()) {
				setResult(BILLING_RESULT_ERROR);
				isConsumeFinished = true;
				finish();
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				setResult(BILLING_RESULT_ERROR);
				isConsumeFinished = true;
				LogUtil.toast(me, AGSLogUtil.ERROR_CODE_BA004);
				finish();
				return;
			}
			
			if (null == purchase) {
				return;
			} else if (purchase.getSku().equals(currentSku)) {
				isPurchasing = true;
				// consume
				try {
					GooglePlayHelper.getInstance().getIabHelper().consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					LogUtil.toast(me, AGSLogUtil.ERROR_CODE_BA005);
				}
			}
		}
	};
	
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
			AGSLogUtil.printDebug("[GooglePlayActivity - onConsumeFinished()]");
            String status;
            String errorMessage = null;
            String signature = null;
            String data = null;
            String orderId = null;
            String extraData = null;
            // Purchase time is the device clock in milliseconds when the consume finished, not a
            // time from the store.
            String purchaseTime = System.currentTimeMillis() + "";
			if (null == purchase) {
				errorMessage = AGSLogUtil.ERROR_CODE_BA006;
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
                LogUtil.toast(me, errorMessage);
				finish();
			} else if (purchase.getPurchaseState() != 0) {
				errorMessage = AGSLogUtil.ERROR_CODE_BA007;
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
                LogUtil.toast(me, errorMessage);
				finish();
			} else if (result.isSuccess()) {
				try {
	            	status = "success";
	            	signature = purchase.getSignature();
	            	data = purchase.getOriginalJson();
	            	orderId = purchase.getOrderId();
	            	extraData = purchase.getDeveloperPayload();
					IabDBManager iabDBManager = new IabDBManager(me);
					ContentValues cv = new ContentValues();
					cv.put("appId", appId);
					cv.put("orderId", orderId);
					cv.put("signature", signature);
					cv.put("data", data);
					cv.put("purchaseTime", purchaseTime);
					cv.put("extra_1", extraData);
					// The receipt row is written before the result is built, so an exception in
					// the database or bundle steps reaches the catch below and reports BA008
					// instead of success.
					iabDBManager.tableReplace("GooglePlay", null, cv);
					iabDBManager.closeDB();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", status);
					bundle.putString("orderId", orderId);
					bundle.putString("signature", signature);
					bundle.putString("data", data);
					bundle.putString("purchaseTime", purchaseTime);
					intent.putExtras(bundle);
			        // The returned bundle leaves out appId and the developer payload; those two go
			        // only into the database row.
			        setResult(BILLING_RESULT_OK, intent);
			        isConsumeFinished = true;
			        finish();
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = AGSLogUtil.ERROR_CODE_BA008;
	                setResult(BILLING_RESULT_ERROR);
	                isConsumeFinished = true;
					LogUtil.toast(me, errorMessage);
	                finish();
				}
            } else {
            	// handle error
            	errorMessage = AGSLogUtil.ERROR_CODE_BA009;
                setResult(BILLING_RESULT_ERROR);
                isConsumeFinished = true;
				LogUtil.toast(me, errorMessage);
                finish();
            }
        }
    };
    
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		AGSLogUtil.printDebug("[GooglePlayActivity - verifyDeveloperPayload():responsePayload = " + payload + "]");
		AGSLogUtil.printDebug("[GooglePlayActivity - verifyDeveloperPayload():currentOrderId = " + currentOrderId + "]");
		// Example: payload ORD1 matches only when the intent's orderId was ORD1; if currentOrderId
		// is null, equals is false, so nothing matches.
		return (null != payload && payload.equals(currentOrderId));
	}
	
	private void initData() {
		me = this;
		Intent intent = getIntent();
		currentSku = intent.getStringExtra("sku");
		currentOrderId = intent.getStringExtra("orderId");
		appId = intent.getStringExtra("appId");
		// -1 marks a missing requestCode and sends onCreate down the setup path.
		currentRequestCode = intent.getIntExtra("requestCode", -1);
	}
}
