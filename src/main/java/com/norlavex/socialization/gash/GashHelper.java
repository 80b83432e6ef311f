/*
 * Sends a purchase to the Gash payment SDK screen and reports the outcome through the shared
 * AGSHelper data-submit callback. checkState must run first: it reads the EGLS_PAY_CHANNEL
 * meta-data and enables the helper only when it equals the Gash channel ordinal, and while
 * disabled every other method does nothing. requestPurchase remembers the order id and starts
 * SdkActivity with request code 1. The host must forward its onActivityResult here so that the
 * stored order id can be reported on success.
 */
package com.norlavex.socialization.gash;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.base.Constants;
import com.norlavex.support.utils.AppUtil;
import com.gashpoint.gpclientsdk.SdkActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GashHelper {
	
	/**
	 * Order id from the latest requestPurchase, returned in the success callback; a second
	 * purchase started before the first result arrives replaces it.
	 */
	private String eglsOrderId = null;
	private boolean checkState = false;
	
	private static GashHelper instance = null;
	
	private GashHelper() {
	}
	
	public static synchronized GashHelper getInstance() {
		if (null == instance) {
			instance = new GashHelper();
		}
		
		return instance;
	}
	
	public void checkState(Activity activity) {
		// A missing key reads as 0, which matches only if Gash is the first PayChannel constant.
		if (AppUtil.getAppMeta(activity).getInt("EGLS_PAY_CHANNEL", 0) != Constants.PayChannel.Gash.ordinal()) {
			checkState = false;
			AGSLogUtil.printDebug("[GashHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GASH_WITHOUT_ABLE + "]");
			return;
		}

		checkState = true;
		AGSLogUtil.printDebug("[GashHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GASH_SUCCESS + "]");
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (isReady()) {
			String sdkStatus  = "";
			String sdkResult  = "";

			// Only request code 1 (the code requestPurchase uses) with result code 1 is parsed;
			// any other pair, bad JSON, or a status other than S with code 0000 falls through to
			// the failure callback.
			if (requestCode == 1 && 1 == resultCode) {
				sdkResult = data.getStringExtra("SDKRESULT");
				AGSLogUtil.printDebug("[GashHelper - onActivityResult():sdkResult = " + sdkResult + "]");

				try {
					JSONObject json = new JSONObject(sdkResult);
					sdkStatus = json.optString("PAY_STATUS", "");
					// sdkResult is reused here and now holds PAY_RCODE instead of the raw JSON.
					sdkResult = json.optString("PAY_RCODE", "");

					if ("S".equals(sdkStatus) && "0000".equals(sdkResult)) {
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							ContentValues values = new ContentValues();
							values.put("eglsOrderId", eglsOrderId);
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(), values);
						}
						
						// Returning here skips the failure callback below, so success and failure
						// are never both reported.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (null != AGSHelper.onAGSDataSubmitCallback) {
				AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
			}
		}
	}
	
	public void requestPurchase(Activity activity, String eglsOrderId, String token) {
		if (isReady()) {
			this.eglsOrderId = eglsOrderId;
			Intent intent = new Intent(activity, SdkActivity.class);
			// Order ID
			intent.putExtra("COID", eglsOrderId);
			// Token
	        intent.putExtra("TOKEN", token);
	        activity.startActivityForResult(intent, 1);
		}
	}
}
