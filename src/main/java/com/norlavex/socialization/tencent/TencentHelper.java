/*
 * Shares to QQ through the Tencent SDK from a single process-wide instance. checkState() reads the
 * qq_app_id meta-data and sets the flag that gates every public method, so it must run before
 * requestShare(). requestShare() creates the Tencent object and a listener on first use. It then
 * sends either a text share with an optional link or a local-image share. The host activity must
 * forward onActivityResult() here so the SDK can deliver the outcome to that listener, which
 * reports success, error or cancel to the shared share callback.
 */
package com.norlavex.socialization.tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class TencentHelper {

	// AppMeta
	private Tencent tencent;
	/**
	 * Created together with tencent on the first share and null before it, so results that arrive
	 * earlier are ignored.
	 */
	private IUiListener iUiListener;
	/**
	 * Passed to Tencent.createInstance() only on first creation; a later checkState() with a new
	 * id does not replace the existing object.
	 */
	private String qqAppId;
	private boolean checkState = false;

	// Instance
	private static TencentHelper instance = null;

	private TencentHelper() {
	}

	/**
	 * 获取实例
	 * 
	 * @return TencentHelper
	 */
	public static synchronized TencentHelper getInstance() {
		if (null == instance) {
			instance = new TencentHelper();
		}
		return instance;
	}

	/**
	 * onActivityResult()中调用
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (isReady()) {
			if (null != iUiListener) {
				// QQ分享
				if (requestCode == 10103) {
					if (resultCode == Activity.RESULT_OK) {
						Tencent.handleResultData(intent, iUiListener);
					}
				// QZone分享
				} else if (requestCode == 10104) {
					if (resultCode == Activity.RESULT_OK) {
						Tencent.handleResultData(intent, iUiListener);
					}
				}
			}
		}
	}

	/**
	 * 检测状态
	 * 
	 * @param activity
	 */
	public void checkState(Activity activity) {
		// AppMeta
		qqAppId = AppUtil.getAppMeta(activity).getString("qq_app_id", null);
		// Covers a missing entry and an empty value alike; the flag is recomputed on each call, so
		// a failing re-check disables the helper.
		if (TextUtils.isEmpty(qqAppId)) {
			checkState = false;
			AGSLogUtil.printDebug("[TencentHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_QQ_WITHOUT_APPID + "]");
		} else {
			AGSLogUtil.printDebug("[TencentHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_QQ_SUCCESS + "]");
			checkState = true;
		}
	}

	/**
	 * 获取状态
	 * 
	 * @return boolean
	 */
	public boolean isReady() {
		return checkState;
	}

	/**
	 * 请求分享
	 * 
	 * @param activity
	 * @param title
	 * @param content
	 * @param filePath
	 * @param url
	 */
	public void requestShare(Activity activity, String title, String content,
			String filePath, String url) {
		if (isReady()) {
			AGSLogUtil.printDebug("[TencentHelper - requestShare():title = "
					+ title + "]");
			AGSLogUtil.printDebug("[TencentHelper - requestShare():content = "
					+ content + "]");
			AGSLogUtil.printDebug("[TencentHelper - requestShare():filePath = "
					+ filePath + "]");
			AGSLogUtil.printDebug("[TencentHelper - requestShare():url = "
					+ url + "]");

			try {
				// Inside the try, so a failure while creating the SDK object is also reported as a
				// share error.
				initTencent(activity);
				// Only null selects the text share; any non-null path, even an empty one, goes to
				// the image share.
				if (null == filePath) {
					shareText(activity, title, content, url);
				} else {
					shareImage(activity, title, content, filePath, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (null != AGSHelper.onAGSShareCallback) {
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_QQ, AGSGlobal.AGS_RESULT_SHARE_ERROR, e.getMessage());
				}
			}
		}
	}

	/**
	 * 分享文本
	 * 
	 * @param activity
	 * @param title
	 * @param text
	 * @param url
	 */
	private void shareText(Activity activity, String title, String text,
			String url) {
		Bundle params = new Bundle();
		// 默认图文分享
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", text);
		// A null or empty link becomes an empty string rather than being left out.
		params.putString("targetUrl", TextUtils.isEmpty(url) ? "" : url);
		if (null != tencent) {
			tencent.shareToQQ(activity, params, iUiListener);
		}
	}

	/**
	 * 分享图片
	 * 
	 * @param activity
	 * @param title
	 * @param text
	 * @param filePath
	 * @param url
	 */
	private void shareImage(Activity activity, String title, String text,
			String filePath, String url) {
		Bundle params = new Bundle();
		// 纯图片分享
		params.putInt("req_type", 5);
		// Title, text and link are not put in the bundle, so an image share carries only the local
		// file path.
		params.putString("imageLocalUrl", filePath);
		if (null != tencent) {
			tencent.shareToQQ(activity, params, iUiListener);
		}
	}

	/**
	 * 初始化QQ
	 * 
	 * @param activity
	 */
	private void initTencent(Activity activity) {
		if (isReady()) {
			if (null == tencent) {
				// Created once; later shares reuse this object and its listener.
				tencent = Tencent.createInstance(qqAppId, activity);
				iUiListener = new IUiListener() {
					@Override
					public void onError(UiError uiError) {
						// The SDK's error message is passed through as the callback message.
						AGSLogUtil.printDebug("IUiListener -> onError()");
						if (null != AGSHelper.onAGSShareCallback) {
							AGSHelper.onAGSShareCallback.onShare(
									AGSGlobal.AGS_TYPE_SHARE_QQ, AGSGlobal.AGS_RESULT_SHARE_ERROR,
									uiError.errorMessage);
						}
					}

					@Override
					public void onComplete(Object response) {
						// The response object is not inspected; success is reported with an empty
						// message.
						AGSLogUtil.printDebug("IUiListener -> onComplete()");
						if (null != AGSHelper.onAGSShareCallback) {
							AGSHelper.onAGSShareCallback.onShare(
									AGSGlobal.AGS_TYPE_SHARE_QQ, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");
						}
					}

					@Override
					public void onCancel() {
						AGSLogUtil.printDebug("IUiListener -> onCancel()");
						if (null != AGSHelper.onAGSShareCallback) {
							AGSHelper.onAGSShareCallback.onShare(
									AGSGlobal.AGS_TYPE_SHARE_QQ, AGSGlobal.AGS_RESULT_SHARE_CANCEL, "");
						}
					}
				};
			}
		}
	}

}
