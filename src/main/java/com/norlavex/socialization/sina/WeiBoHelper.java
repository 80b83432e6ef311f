/*
 * Shares text or an image to the Weibo client through the Weibo share SDK, from a single
 * process-wide instance. checkState() reads the wb_app_key meta-data and sets the ready flag that
 * gates every public method, so it must run before requestShare(). requestShare() creates and
 * registers the share API the first time it runs and checks that the client is installed. It then
 * builds a WeiboMultiMessage in shareText() or shareImage() and sends it. onNewIntent() passes the
 * client's reply to the caller's handler, but only after requestShare() has created the API.
 */
package com.norlavex.socialization.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.ResUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiBoHelper {

	// AppMeta
	private IWeiboShareAPI iWeiboShareAPI = null;
	/**
	 * Set only by checkState(); while it is false, onNewIntent() and requestShare() do nothing.
	 */
	private boolean checkState = false;
	/**
	 * Read in initWeiBo() only when the API is first created, so a key changed by a later
	 * checkState() does not reach an existing API.
	 */
	private String wbAppKey = null;

	// Instance
	private static WeiBoHelper instance = null;

	private WeiBoHelper() {
	}

	/**
	 * 获取实例
	 * 
	 * @return WeiBoHelper
	 */
	public static synchronized WeiBoHelper getInstance() {
		// The method is synchronized, so concurrent first calls still create a single instance.
		if (null == instance) {
			instance = new WeiBoHelper();
		}
		return instance;
	}

	/**
	 * onNewIntent()中调用
	 * 
	 * @param intent
	 * @param response
	 */
	public void onNewIntent(Intent intent, IWeiboHandler.Response response) {
		if (isReady()) {
			// Stays null until the first requestShare(), so replies that arrive earlier are
			// dropped.
			if (null != iWeiboShareAPI) {
				iWeiboShareAPI.handleWeiboResponse(intent, response);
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
		wbAppKey = AppUtil.getAppMeta(activity).getString("wb_app_key", null);
		// Covers both a missing entry and an empty value; the flag is reset to false, so a failing
		// re-check disables a helper that was ready.
		if (TextUtils.isEmpty(wbAppKey)) {
			checkState = false;
			AGSLogUtil.printDebug("[WeiBoHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_WEIBO_WITHOUT_APPKEY + "]");
			return;
		}
		AGSLogUtil.printDebug("[WeiBoHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_WEIBO_SUCCESS + "]");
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
			// Must run before checkInstallation(), which returns false while the API is still
			// null.
			initWeiBo(activity);
			AGSLogUtil.printDebug("[WeiBoHelper - requestShare():title = "
					+ title + "]");
			AGSLogUtil.printDebug("[WeiBoHelper - requestShare():content = "
					+ content + "]");
			AGSLogUtil.printDebug("[WeiBoHelper - requestShare():filePath = "
					+ filePath + "]");
			AGSLogUtil.printDebug("[WeiBoHelper - requestShare():url = "
					+ contentUrl + "]");
			if (checkInstallation()) {
				try {
					// Routing: text only when there is content and neither a file nor a URL;
					// otherwise an image share, with the URL after the text. shareImage() sends the
					// text alone when there is no readable image. All three null sends nothing.
					if (null != content && null == filePath && null == contentUrl) {
						WeiBoHelper.getInstance().shareText(activity, content);
					} else if (null != filePath && null == contentUrl) {
						WeiBoHelper.getInstance().shareImage(activity, content,
								filePath);
					} else if (null != contentUrl) {
						// 链接不为空时，执行分享图片，链接附在文本后
						WeiBoHelper.getInstance().shareImage(activity,
								null == content ? contentUrl : content + " " + contentUrl, filePath);
					}
				} catch (Exception e) {
					// Failures while building or sending go to the shared callback as a share
					// error with the exception message; a null callback just drops them.
					e.printStackTrace();
					if (null != AGSHelper.onAGSShareCallback) {
						AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WEIBO, AGSGlobal.AGS_RESULT_SHARE_ERROR, e.getMessage());
					}
				}
			} else {
				// A missing client only shows a toast; the share callback is not called.
				Toast.makeText(
						activity,
						activity.getString(ResUtil.getStringId(activity,
								"egls_share_wb_uninstalled")), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 分享文本
	 * 
	 * @param activity
	 * @param text
	 */
	private void shareText(Activity activity, String text) {
		// Null or empty text returns without sending or calling back; for example, shareImage()
		// with null text and no image reaches here with "" and stops.
		if (null == text || text.length() == 0) {
			return;
		}
		// 1.初始化微博发送消息对象
		WeiboMultiMessage multiMessage = new WeiboMultiMessage();
		// 2.初始化TextObject对象
		TextObject textObject = new TextObject();
		textObject.text = text;
		// 3.添加TextObject到多消息对象
		multiMessage.textObject = textObject;
		// 4.初始化SendMultiMessageToWeibo请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = multiMessage;
		// 5.发送请求
		iWeiboShareAPI.sendRequest(activity, request);
	}

	/**
	 * 分享图片
	 * 
	 * @param activity
	 * @param text
	 * @param filePath
	 */
	private void shareImage(Activity activity, String text, String filePath) {
		// 信息为空时默认为空字符串
		if (null == text || text.length() == 0) {
			// Normalized so the TextObject never holds null when an image is sent.
			text = "";
		}

		// 1.初始化微博发送消息对象
		WeiboMultiMessage multiMessage = new WeiboMultiMessage();
		// 2.初始化TextObject对象
		TextObject textObject = new TextObject();
		textObject.text = text;
		// 3.添加TextObject到多消息对象
		multiMessage.textObject = textObject;
		// 无图片路径时只发送文本
		if (null == filePath) {
			// The message built above is discarded; shareText() builds its own and returns early
			// if the text is empty.
			shareText(activity, text);
			return;
		}

		// 4.初始化ImageObject对象
		ImageObject imageObject = new ImageObject();
		// 5.设置发送的数据内容
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		// 图片无法解码时只发送文本
		if (null == bmp) {
			// decodeFile returns null for a missing or undecodable file, which falls back to text
			// instead of failing.
			shareText(activity, text);
			return;
		}
		imageObject.setImageObject(bmp);
		// 6.添加ImageObject到多消息
		multiMessage.imageObject = imageObject;
		// 7.初始化请求信息，并添加多消息
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = multiMessage;
		// 8.发送请求
		iWeiboShareAPI.sendRequest(activity, request);
		// Recycled only after sendRequest() returns, so the bitmap stays valid while the request
		// is handed to the SDK.
		bmp.recycle();
	}

	/**
	 * 检测是否安装客户端
	 * 
	 * @return boolean
	 */
	private boolean checkInstallation() {
		if (null != iWeiboShareAPI) {
			// A null API means initWeiBo() has not created it yet, which is reported as not
			// installed.
			return iWeiboShareAPI.isWeiboAppInstalled();
		} else {
			return false;
		}
	}

	/**
	 * 初始化微博
	 * 
	 * @param activity
	 */
	private void initWeiBo(Activity activity) {
		if (isReady()) {
			// 初始化接口对象
			if (null == iWeiboShareAPI) {
				// Created once per process; registerApp() runs only right after creation, not on
				// each share.
				iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity,
						wbAppKey);
				iWeiboShareAPI.registerApp();
			}
		}
	}

}
