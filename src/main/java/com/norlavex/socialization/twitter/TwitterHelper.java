package com.norlavex.socialization.twitter;

import android.app.Activity;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.twitter.OnTwitterPostListener;
import com.twitter.TwitterSDK;

/**
 * Singleton wrapper for Twitter posting. Sharing does nothing until checkState() has found both an
 * app key and a secret.
 */
public class TwitterHelper {

	// Listener
	private static OnTwitterPostListener onTwitterPostListener = null;

	// AppMeta
	private boolean checkState = false;
	private String twitterAppKey = null;
	private String twitterAppSecret = null;
	private String twitterCallbackUrl = null;

	// Instance
	private static TwitterHelper instance = null;

	private TwitterHelper() {
	}

	/**
	 * 获取实例
	 * 
	 * @return TwitterHelper
	 */
	public static synchronized TwitterHelper getInstance() {
		if (null == instance) {
			instance = new TwitterHelper();
		}
		return instance;
	}

	/**
	 * 检测状态
	 * 
	 * @param activity
	 */
	public void checkState(Activity activity) {
		// AppMeta
		twitterAppKey = AppUtil.getAppMeta(activity).getString("twitter_app_key", null);
		if (TextUtils.isEmpty(twitterAppKey)) {
			checkState = false;
			AGSLogUtil.printDebug("[TwitterHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_TWITTER_WITHOUT_APPKEY + "]");
			return;
		}
		
		// The key is checked first, so a missing key reports 1 and a missing secret reports 2. The
		// callback URL is optional and defaults to "".
		twitterAppSecret = AppUtil.getAppMeta(activity).getString("twitter_app_secret", null);
		if (TextUtils.isEmpty(twitterAppSecret)) {
			checkState = false;
			AGSLogUtil.printDebug("[TwitterHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_TWITTER_WITHOUT_SECRET + "]");
			return;
		}
		
		twitterCallbackUrl = AppUtil.getAppMeta(activity).getString("twitter_callback_url", "");
		
		AGSLogUtil.printDebug("[TwitterHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_TWITTER_SUCCESS + "]");
		checkState = true;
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
	 * @param contentUrl
	 */
	public void requestShare(Activity activity, String title, String content,
			String filePath, String contentUrl) {
		if (isReady()) {
			AGSLogUtil.printDebug("[TwitterHelper - requestShare():title = "
					+ title + "]");
			AGSLogUtil.printDebug("[TwitterHelper - requestShare():content = "
					+ content + "]");
			AGSLogUtil.printDebug("[TwitterHelper - requestShare():filePath = "
					+ filePath + "]");
			AGSLogUtil.printDebug("[TwitterHelper - requestShare():contentUrl = "
					+ contentUrl + "]");
			try {
				initTwitter(activity, twitterAppKey, twitterAppSecret, twitterCallbackUrl);
				// Routing: text only when there is content and neither a file nor a URL; image
				// when there is a file and no URL; web page whenever a URL is present, with the
				// image when there is one.
				if (null != content && null == filePath && null == contentUrl) {
					TwitterHelper.getInstance().shareText(activity, title, content);
				} else if (null != filePath && null == contentUrl) {
					TwitterHelper.getInstance().shareImage(activity, title, content, filePath);
				} else if (null != contentUrl) {
					TwitterHelper.getInstance().shareWebPage(activity, title, content, filePath, contentUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (null != AGSHelper.onAGSShareCallback) {
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_TWITTER, AGSGlobal.AGS_RESULT_SHARE_ERROR, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * 初始化Twitter
	 * 
	 * @param activity
	 * @param appKey
	 * @param appSecret
	 * @param callbackUrl
	 */
	private void initTwitter(Activity activity, String appKey, String appSecret, String callbackUrl) {
		// The listener is static, so the SDK is initialised once per process with the first
		// activity and credentials. A later checkState() with new values does not reach the SDK.
		if (null == onTwitterPostListener) {
			onTwitterPostListener = new OnTwitterPostListener() {
				@Override
				public void onPost(int resultCode, String message) {
					if (null != AGSHelper.onAGSShareCallback) {
						// Both branches forward resultCode unchanged, so 0 and any other code
						// reach the callback as given.
						switch (resultCode) {
						case 0:
							AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_TWITTER, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, message);
							break;
						default:
							AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_TWITTER, resultCode, message);
							break;
						}
					}
				}
			};
			TwitterSDK.sdkInitialize(activity, appKey, appSecret, callbackUrl, onTwitterPostListener);
		}
	}
	
	/**
	 * 分享文本
	 * 
	 * @param activity
	 * @param title
	 * @param text
	 */
	private void shareText(Activity activity, String title, String text) {
		// Null or empty title and text are posted as "", so a text post is always sent once routed
		// here.
		if (null == title || title.length() == 0) {
			title = "";
		}
		if (null == text || text.length() == 0) {
			text = "";
		}
		TwitterSDK.post(title, text, null, null);
	}
	
	/**
	 * 分享图片
	 * 
	 * @param activity
	 * @param title
	 * @param text
	 * @param filePath
	 */
	private void shareImage(Activity activity, String title, String text, String filePath) {
		if (null == text || text.length() == 0) {
			text = "";
		}
		if (null == filePath || filePath.length() == 0) {
			return;
		}
		// The title is passed as given and may be null here.
		TwitterSDK.post(title, text, filePath, null);
	}
	
	/**
	 * 分享网页
	 * 
	 * @param activity
	 * @param title
	 * @param text
	 * @param filePath
	 * @param contentUrl
	 */
	private void shareWebPage(Activity activity, String title, String text, String filePath, String contentUrl) {
		if (null == text || text.length() == 0) {
			text = "";
		}
		// A web page post needs a URL; without an image it carries the text and URL alone.
		if (null == filePath || filePath.length() == 0) {
			filePath = null;
		}
		if (null == contentUrl || contentUrl.length() == 0) {
			return;
		}
		TwitterSDK.post(title, text, filePath, contentUrl);
	}

}
