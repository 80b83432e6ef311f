package com.norlavex.socialization.mycard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTools;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.base.Constants;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

/**
 * Singleton bridging the MyCard payment SDK and the backend notify endpoint. Every paid result is
 * stored in the "Mycard" table before it is reported, so an unconfirmed order can be resent later.
 */
public class MyCardHelper {
	
	private static MyCardHelper instance;
	private boolean checkState;
	private String authCode;
	private String notifyUrl;
	
	private MyCardHelper() {
		checkState = false;
	}
	
	public static synchronized MyCardHelper getInstance() {
		if (null == instance) {
			instance = new MyCardHelper();
		}
		return instance;
	}
	
	public void onActivityResult(final Activity activity, 
			int requestCode, int resultCode, Intent data) {
		
		if (!isReady()) {
			return;
		}
		// Only request code 9999 with RESULT_OK is parsed. Every other path, including a JSON
		// parse error or a non-success result, falls through to SubmitFailed at the bottom.
		if (requestCode == 9999 && Activity.RESULT_OK == resultCode) {
			try {
				JSONObject jObject = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
				
				String returnCode = jObject.optString("returnCode");
				String payResult = jObject.optString("payResult");
				// Only returnCode "1" together with payResult "3" is treated as a paid order worth
				// notifying.
				if ("1".equals(returnCode) && 
						"3".equals(payResult)) {
					String facTradeSeq = jObject.optString("facTradeSeq");
					// optString returns "" for a missing key rather than null, so these fallbacks
					// do not fire for absent fields.
					if (null == facTradeSeq) {
						facTradeSeq = "facTradeSeq";
					}
					// Saved so the success callback in sendOrderNotify can report this order id,
					// possibly from a later background thread.
					FileUtil.setSPString(activity, "eglsOrderId", facTradeSeq);
					
					String amount = jObject.optString("amount");
					if (null == amount) {
						amount = "amount";
					}
					
					String myCardTradeNo = jObject.optString("myCardTradeNO");
					if (null == myCardTradeNo) {
						myCardTradeNo = "myCardTradeNo";
					}
					
					String currency = jObject.optString("currency");
					if (null == currency) {
						currency = "currency";
					}
					
					String myCardType = jObject.optString("myCardType");
					if (null == myCardType) {
						myCardType = "myCardType";
					}
					
					String promoCode = jObject.optString("promoCode");
					if (null == promoCode) {
						promoCode = "promoCode";
					}
					
					payResult = jObject.optString("payResult");
					if (null == payResult) {
						payResult = "payResult";
					}
					
					String paymentType = jObject.optString("paymentType");
					if (null == paymentType) {
						paymentType = "paymentType";
					}
					
					returnCode = jObject.optString("returnCode");
					if (null == returnCode) {
						returnCode = "returnCode";
					}
					
					String returnMsg = jObject.optString("returnMsg");
					if (null == returnMsg) {
						returnMsg = "returnMsg";
					}
					
					try {
						final ContentValues values = new ContentValues();
						// authCode is the serialId of the last requestPurchase call. It is the row
						// key used to delete the record after the server answers.
						values.put("authCode", authCode);
						values.put("amount", amount);
						values.put("myCardTradeNo", myCardTradeNo);
						values.put("facTradeSeq", facTradeSeq);
						values.put("currency", currency);
						values.put("myCardType", myCardType);
						values.put("promoCode", promoCode);
						values.put("payResult", payResult);  
						values.put("paymentType", paymentType);
						values.put("returnCode", returnCode);
						values.put("returnMsg", returnMsg);

						final String deleteKey = "authCode";
						final String deleteValue = authCode;
						sendOrderNotify(activity, values, deleteKey, deleteValue);
						// Returning here skips the SubmitFailed callback below. The outcome is
						// reported asynchronously by sendOrderNotify instead.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != AGSHelper.onAGSDataSubmitCallback) {
			AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
		}
	}
	
	public void checkState(Activity activity) {
		// Any pay channel other than MyCard disables the helper, so every public entry point then
		// returns early.
		if (AppUtil.getAppMeta(activity).getInt("EGLS_PAY_CHANNEL", 0) != Constants.PayChannel.MyCard.ordinal()) {
			checkState = false;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = 2]");
			return;
		}
		
		int serverType = AppUtil.getAppMeta(activity).getInt("EGLS_SERVER_TYPE", -1);
		// The URL is built before serverType is validated. With serverType -1 it is still
		// assigned, but isReady() stays false, so it is never used.
		notifyUrl = "https://" + AGSTools.getDefaultPassortPolicy(serverType) + "/paycenter/mycard/notify";
		if (serverType < 0) {
			checkState = false;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = 4]");
		} else {
			checkState = true;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = 0]");
		}
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	public void requestPurchase(Activity activity, String serialId) {
		if (!isReady()) {
			return;
		}
		
		boolean isSandbox = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
		// Kept for onActivityResult, which has no other way to tie the SDK result to this
		// purchase.
		authCode = serialId;
		
		MyCardSDK mycardSDK = new MyCardSDK(activity);
		mycardSDK.StartPayActivityForResult(isSandbox, new String[]{serialId});
	}
	
	/**
	 * Resends every stored order on a shared executor thread. Rows are sent one at a time, 300000
	 * ms (5 minutes) apart, so n pending rows hold that thread for about 5·n minutes.
	 */
	public void checkUnFinishedPurchase(final Activity activity) {
		if (!isReady()) {
			return;
		}
		AGSLogUtil.printDebug("[MyCardHelper - checkUnFinishedPurchase()]");
		AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
			public void run() {
				try {
					MyCardDBManager dbManager = new MyCardDBManager(activity);
					// The cursor and dbManager are never closed here, even after the loop ends.
					Cursor cursor = dbManager.tableSelect("Mycard");
					if (null != cursor && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							ContentValues values = new ContentValues();
							String authCode = cursor.getString(cursor.getColumnIndex("authCode"));
							values.put("authCode", authCode);
							values.put("amount", cursor.getString(cursor.getColumnIndex("amount")));
							values.put("myCardTradeNo", cursor.getString(cursor.getColumnIndex("myCardTradeNo")));
							values.put("facTradeSeq", cursor.getString(cursor.getColumnIndex("facTradeSeq")));
							values.put("currency", cursor.getString(cursor.getColumnIndex("currency")));
							values.put("myCardType", cursor.getString(cursor.getColumnIndex("myCardType")));
							values.put("promoCode", cursor.getString(cursor.getColumnIndex("promoCode")));
							values.put("payResult", cursor.getString(cursor.getColumnIndex("payResult")));  
							values.put("paymentType", cursor.getString(cursor.getColumnIndex("paymentType")));
							values.put("returnCode", cursor.getString(cursor.getColumnIndex("returnCode")));
							values.put("returnMsg", cursor.getString(cursor.getColumnIndex("returnMsg")));
							// Each resend that fails with a non-200 response or an exception calls
							// checkUnFinishedPurchase again. That starts another full scan, so the
							// same rows can be resent by several loops at once.
							sendOrderNotify(activity, values, "authCode", authCode);
							Thread.sleep(300000L);
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Persists the order first, then sends a GET with authCode and facTradeSeq. The local row is
	 * deleted once the server gives any answer to a 200 response, whether or not that answer is
	 * "success".
	 */
	private void sendOrderNotify(final Activity activity, final ContentValues contentValues, 
			final String deleteField, final String deleteValue) {
		try {
			MyCardDBManager dbManager = new MyCardDBManager(activity);
			// Replace rather than insert, because a resend from checkUnFinishedPurchase writes
			// back the same row.
			dbManager.tableReplace("Mycard", null, contentValues);
			dbManager.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
			public void run() {
				StringBuffer responseResult = new StringBuffer();
				BufferedReader reader = null;
				String urlParams = getUrlParamString(contentValues);
				HttpURLConnection urlConnection = null;
				try {
					StringBuffer urlBuilder = new StringBuffer();
					urlBuilder.append(notifyUrl).append("?").append(urlParams);
					URL url = new URL(urlBuilder.toString());
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(10000);
					// A non-200 status keeps the row and reports SubmitAgain, so the order is
					// retried.
					if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
						}
						checkUnFinishedPurchase(activity);
						return;
					}
					reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						responseResult.append(line);
					}
					AGSLogUtil.printDebug("[MyCardHelper - sendOrderNotify():responseResult = " + responseResult + "]");
					
					// The whole body must be exactly "success". Any other text is treated as a
					// final failure.
					if (responseResult.toString().equals("success")) {
						if (null != activity && null != deleteField && null != deleteValue) {
							MyCardDBManager dbManager = new MyCardDBManager(activity);
							dbManager.tableDelete("Mycard", deleteField + "=?", new String[]{deleteValue});
							dbManager.closeDB();
						}
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							ContentValues values = new ContentValues();
							values.put("eglsOrderId", FileUtil.getSPString(activity, "eglsOrderId", ""));
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(), values);
						}
					} else {
						// On failure the row is deleted too, so the order is not retried. Unlike
						// the success branch, this dbManager is not closed.
						if (null != activity && null != deleteField && null != deleteValue) {
							MyCardDBManager dbManager = new MyCardDBManager(activity);
							dbManager.tableDelete("Mycard", deleteField + "=?", new String[]{deleteValue});
						}
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (null != AGSHelper.onAGSDataSubmitCallback) {
						AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
					}
					checkUnFinishedPurchase(activity);
				} finally {
					// If url.openConnection() throws, urlConnection is still null here, and
					// disconnect() throws NullPointerException.
					urlConnection.disconnect();
					try {
						if (null != reader) {
							reader.close(); 
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Sends only authCode and facTradeSeq, UTF-8 encoded. A missing key throws
	 * NullPointerException, which is caught and leaves a partial or empty string.
	 */
	private String getUrlParamString(ContentValues contentValues) {
		StringBuffer urlParamBuilder = new StringBuffer();
		if (null != contentValues && contentValues.size() > 0) {
			try {
				String authCode = contentValues.get("authCode").toString();
				urlParamBuilder.append("authCode").
						append("=").append(URLEncoder.encode(authCode, "utf-8")).append("&");
				String tradeSeq = contentValues.get("facTradeSeq").toString();
				urlParamBuilder.append("facTradeSeq").
						append("=").append(URLEncoder.encode(tradeSeq, "utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return urlParamBuilder.toString();
	}
}
