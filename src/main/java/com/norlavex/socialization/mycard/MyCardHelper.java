/*
 * Runs MyCard purchases and reports each paid order to the game's server. requestPurchase records
 * the purchase serial id, in memory and in shared preferences, then opens the SDK pay screen.
 * onActivityResult turns a successful result into a row and hands it to sendOrderNotify.
 * sendOrderNotify writes the row to the local "Mycard" table, then on the shared executor sends
 * authCode and facTradeSeq as a GET query to notifyUrl, deletes the row once the server answers
 * with HTTP 200, and reports the outcome through AGSHelper.onAGSDataSubmitCallback. A non-200
 * reply or an exception leaves the row stored and starts checkUnFinishedPurchase, which resends
 * stored rows. checkState must run first, because it sets notifyUrl and the ready flag that
 * onActivityResult, requestPurchase and checkUnFinishedPurchase check.
 */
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardHelper {
	
	/**
	 * Created lazily by getInstance, whose synchronization keeps two threads from each building
	 * one.
	 */
	private static MyCardHelper instance;
	/**
	 * Set only by checkState and false until it runs, so a helper that never ran checkState
	 * ignores purchase calls.
	 */
	private boolean checkState;
	private String authCode;
	/**
	 * Built by checkState from the server type; sendOrderNotify appends the query string to it.
	 */
	private String notifyUrl;
	// Set while a checkUnFinishedPurchase scan runs, so a failed resend starts no second scan; the
	// running scan scans again when it ends.
	private final AtomicBoolean isChecking = new AtomicBoolean(false);
	/**
	 * Written by a checkUnFinishedPurchase call that finds a scan already running, and read and
	 * cleared in that scan's finally block on an executor thread, hence volatile.
	 */
	private volatile boolean isCheckAgain = false;
	
	private MyCardHelper() {
		checkState = false;
	}
	
	public static synchronized MyCardHelper getInstance() {
		if (null == instance) {
			instance = new MyCardHelper();
		}
		return instance;
	}
	
	/**
	 * Only request code 9999 with RESULT_OK, and a result whose returnCode is "1" and payResult is
	 * "3", reaches sendOrderNotify and returns early. Other results, JSON errors and errors while
	 * building the row fall through to a single SubmitFailed callback at the end.
	 */
	public void onActivityResult(final Activity activity, 
			int requestCode, int resultCode, Intent data) {
		
		if (!isReady()) {
			return;
		}
		if (requestCode == 9999 && Activity.RESULT_OK == resultCode) {
			try {
				// The Config.PaySDK_Result extra carries the SDK's result as a JSON string.
				JSONObject jObject = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
				
				String returnCode = jObject.optString("returnCode");
				String payResult = jObject.optString("payResult");
				if ("1".equals(returnCode) && 
						"3".equals(payResult)) {
					String facTradeSeq = jObject.optString("facTradeSeq");
					if (null == facTradeSeq) {
						facTradeSeq = "facTradeSeq";
					}
					// The last paid order id; the success callback in sendOrderNotify reports the
					// confirmed row's own facTradeSeq.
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
						// authCode is the serialId of the last requestPurchase call, read back from
						// its saved copy after a process restart. It is the row key used to delete
						// the record after the server answers.
						if (null == authCode) {
							authCode = FileUtil.getSPString(activity, "authCode", null);
						}
						// If neither the field nor the saved copy holds a value, authCode is null
						// here. The row is still stored, but sendOrderNotify's delete guard then
						// skips deleting it.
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

						// Names the column matched by sendOrderNotify's "authCode=?" delete.
						final String deleteKey = "authCode";
						final String deleteValue = authCode;
						sendOrderNotify(activity, values, deleteKey, deleteValue);
						// Returning here skips the SubmitFailed callback below; the real outcome
						// is reported later by sendOrderNotify's background task.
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
	
	/**
	 * MyCard is ready only when the EGLS_PAY_CHANNEL meta-data equals MyCard's ordinal and
	 * EGLS_SERVER_TYPE is zero or more; its default of -1 means the value is missing.
	 */
	public void checkState(Activity activity) {
		if (AppUtil.getAppMeta(activity).getInt("EGLS_PAY_CHANNEL", 0) != Constants.PayChannel.MyCard.ordinal()) {
			checkState = false;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_MYCARD_WITHOUT_ABLE + "]");
			return;
		}
		
		int serverType = AppUtil.getAppMeta(activity).getInt("EGLS_SERVER_TYPE", -1);
		// notifyUrl is built before the serverType check, so with -1 it still holds a string, but
		// checkState stays false and the guarded entry points never reach the sender.
		notifyUrl = "https://" + AGSTools.getDefaultPassortPolicy(serverType) + "/paycenter/mycard/notify";
		if (serverType < 0) {
			checkState = false;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL + "]");
		} else {
			checkState = true;
			AGSLogUtil.printDebug("[MyCardHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_MYCARD_SUCCESS + "]");
		}
	}
	
	public boolean isReady() {
		return checkState;
	}
	
	/**
	 * The serialId goes to the SDK as the only element of its order array. Sandbox mode comes from
	 * the EGLS_PAY_IS_SANDBOX meta-data and defaults to false.
	 */
	public void requestPurchase(Activity activity, String serialId) {
		if (!isReady()) {
			return;
		}
		
		boolean isSandbox = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
		// Kept for onActivityResult, which has no other way to tie the SDK result to this
		// purchase; saved too, as the process may be restarted while the pay screen is open.
		authCode = serialId;
		FileUtil.setSPString(activity, "authCode", serialId);
		
		MyCardSDK mycardSDK = new MyCardSDK(activity);
		mycardSDK.StartPayActivityForResult(isSandbox, new String[]{serialId});
	}
	
	/**
	 * Resends every stored order on a shared executor thread. Rows are sent one at a time, 300000
	 * ms (5 minutes) apart, so n pending rows hold that thread for about 5·n minutes. A call while
	 * a scan runs starts none, but has that scan run once more when it ends.
	 */
	public void checkUnFinishedPurchase(final Activity activity) {
		if (!isReady()) {
			return;
		}
		// compareAndSet lets only one caller start a scan at a time; the runnable's finally block
		// sets the flag back to false.
		if (!isChecking.compareAndSet(false, true)) {
			isCheckAgain = true;
			return;
		}
		AGSLogUtil.printDebug("[MyCardHelper - checkUnFinishedPurchase()]");
		AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
			public void run() {
				MyCardDBManager dbManager = null;
				Cursor cursor = null;
				try {
					dbManager = new MyCardDBManager(activity);
					// The cursor covers every row of the "Mycard" table, including rows that
					// sendOrderNotify has just stored.
					cursor = dbManager.tableSelect("Mycard");
					if (null != cursor && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							ContentValues values = new ContentValues();
							// With two stored rows A and B, A is sent and the thread sleeps 300000
							// ms, then B is sent and the thread sleeps once more before the loop
							// ends.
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
							// A resend that fails with a non-200 response or an exception calls
							// checkUnFinishedPurchase again, which has this scan run once more.
							sendOrderNotify(activity, values, "authCode", authCode);
							Thread.sleep(300000L);
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					// Any exception, including an interrupt during the sleep, ends the scan early,
					// and the rows not yet sent wait for the next scan.
					e.printStackTrace();
				} finally {
					if (null != cursor) {
						cursor.close();
					}
					if (null != dbManager) {
						dbManager.closeDB();
					}
					// isChecking is cleared before the rerun check, so the recursive call below
					// can claim it and start the next scan.
					isChecking.set(false);
					if (isCheckAgain) {
						isCheckAgain = false;
						// The rerun is queued as a new task on the executor; it does not loop on
						// this thread.
						checkUnFinishedPurchase(activity);
					}
				}
			}
		});
	}
	
	/**
	 * The row is written on the caller's thread before the request is queued, so the order stays
	 * stored if the response is lost and a later scan can resend it. A resend from
	 * checkUnFinishedPurchase writes the same values back through tableReplace.
	 */
	private void sendOrderNotify(final Activity activity, final ContentValues contentValues, 
			final String deleteField, final String deleteValue) {
		try {
			MyCardDBManager dbManager = new MyCardDBManager(activity);
			dbManager.tableReplace("Mycard", null, contentValues);
			dbManager.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The request runs on the same executor as the resend scan.
		AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
			public void run() {
				StringBuffer responseResult = new StringBuffer();
				BufferedReader reader = null;
				// Only authCode and facTradeSeq are sent to the server; the other stored columns
				// stay local.
				String urlParams = getUrlParamString(contentValues);
				HttpURLConnection urlConnection = null;
				try {
					StringBuffer urlBuilder = new StringBuffer();
					urlBuilder.append(notifyUrl).append("?").append(urlParams);
					URL url = new URL(urlBuilder.toString());
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod("GET");
					// Both timeouts are 10000 ms (10 s). A timeout throws and takes the catch path
					// below, which reports SubmitAgain and starts a scan.
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(10000);
					if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
						}
						// The row is still stored, so the scan started here, or the rerun flag set
						// if a scan is already running, resends it.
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
					
					// The body's lines are joined without separators and must equal "success"
					// exactly. For example, "success\n" reads as "success", but " success" does
					// not match.
					if (responseResult.toString().equals("success")) {
						if (null != activity && null != deleteField && null != deleteValue) {
							MyCardDBManager dbManager = new MyCardDBManager(activity);
							dbManager.tableDelete("Mycard", deleteField + "=?", new String[]{deleteValue});
							dbManager.closeDB();
						}
						if (null != AGSHelper.onAGSDataSubmitCallback) {
							ContentValues values = new ContentValues();
							// The reported eglsOrderId is this row's facTradeSeq. For a resend it
							// can differ from the value onActivityResult last saved under the same
							// key.
							values.put("eglsOrderId", contentValues.getAsString("facTradeSeq"));
							AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(), values);
						}
					} else {
						// On failure the row is deleted too, so the order is not retried.
						if (null != activity && null != deleteField && null != deleteValue) {
							MyCardDBManager dbManager = new MyCardDBManager(activity);
							dbManager.tableDelete("Mycard", deleteField + "=?", new String[]{deleteValue});
							dbManager.closeDB();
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
					// As with a non-200 reply, the row stays stored for the scan started here to
					// resend.
					checkUnFinishedPurchase(activity);
				} finally {
					// urlConnection is still null here when the URL or openConnection() failed.
					if (null != urlConnection) {
						urlConnection.disconnect();
					}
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
	 * Builds "authCode=…&facTradeSeq=…" with UTF-8 URL encoding. For example, authCode "a b" and
	 * facTradeSeq "x&y" give "authCode=a+b&facTradeSeq=x%26y". A missing value throws inside the
	 * try, and the text built so far is returned: "" when authCode is missing, or a string ending
	 * in "&" when only facTradeSeq is missing.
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
