package com.norlavex.socialization.wechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Singleton wrapper for WeChat sharing and sign-in. Nothing is sent until checkState() has read a
 * non-empty wx_app_id from the app meta-data; WeChat answers at WeChatEntryActivity.
 */
public class WeChatHelper {

	public static interface WeChatSignInCallback {
		void onSuccess(String code);
		void onCancel();
		void onError(int errCode, String errStr);
	}
	/**
	 * Static because WeChatEntryActivity is started by WeChat and cannot be handed the callback.
	 */
	public static WeChatSignInCallback weChatSignInCallback = null;

	// The thumbnail's longest side, in pixels
	private static final int THUMB_SIZE = 150;

	// AppMeta
	private IWXAPI iwxapi = null;
	/**
	 * Set only by checkState. It is false until a wx_app_id is found, and false again after a
	 * later check finds none.
	 */
	private boolean checkState = false;
	private String wxAppId = null;

	// Instance
	private static WeChatHelper instance = null;

	private WeChatHelper() {
	}

	/**
	 * 获取实例
	 *
	 * @return WeChatHelper
	 */
	public static synchronized WeChatHelper getInstance() {
		// Synchronized, so the instance is created once even when threads race.
		if (null == instance) {
			instance = new WeChatHelper();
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
		wxAppId = AppUtil.getAppMeta(activity).getString("wx_app_id", null);
		// A missing or empty id leaves the helper not ready, and every later login or share is
		// skipped.
		if (TextUtils.isEmpty(wxAppId)) {
			checkState = false;
			AGSLogUtil.printDebug("[WeChatHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_WECHAT_WITHOUT_APPID + "]");
			return;
		}
		// Registered here, so WeChatEntryActivity finds the API when WeChat calls it back.
		iwxapi = WXAPIFactory.createWXAPI(activity, wxAppId, false);
		iwxapi.registerApp(wxAppId);
		AGSLogUtil.printDebug("[WeChatHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_WECHAT_SUCCESS + "]");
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

	public IWXAPI getIWXAPI() {
		return iwxapi;
	}

	/**
	 * 请求登录
	 *
	 * @param activity
	 * @param callback
	 */
	public void requestLogin(Activity activity, WeChatSignInCallback callback) {
		// Not ready: nothing is sent, and the callback is neither stored nor called.
		if (isReady()) {
			// Stored before sending, because WeChat's answer reaches WeChatEntryActivity, which
			// reads the callback from here.
			WeChatHelper.weChatSignInCallback = callback;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// state and transaction are both the current time in milliseconds.
			req.state = String.valueOf(System.currentTimeMillis());
			AGSLogUtil.printDebug("[WeChatHelper - requestLogin():sent = " + iwxapi.sendReq(req) + "]");
		}
	}

	/**
	 * 请求分享
	 *
	 * @param activity
	 * @param title
	 * @param content
	 * @param filePath
	 * @param contentUrl
	 * @param timeline	-- true 朋友圈，false 好友
	 */
	public void requestShare(Activity activity, String title, String content,
			String filePath, String contentUrl, boolean timeline) {
		if (isReady()) {
			AGSLogUtil.printDebug("[WeChatHelper - requestShare():title = " + title + "]");
			AGSLogUtil.printDebug("[WeChatHelper - requestShare():content = " + content + "]");
			AGSLogUtil.printDebug("[WeChatHelper - requestShare():filePath = " + filePath + "]");
			AGSLogUtil.printDebug("[WeChatHelper - requestShare():url = " + contentUrl + "]");
			try {
				// Routing as the other helpers: text alone, an image file, or a web page.
				WXMediaMessage message = null;
				// Text only when there is neither a file nor a link. A link wins over a file, and
				// the file then only supplies the thumbnail.
				if (null != content && null == filePath && null == contentUrl) {
					message = new WXMediaMessage(new WXTextObject(content));
					message.description = content;
				} else if (null != filePath && null == contentUrl) {
					Bitmap bmp = BitmapFactory.decodeFile(filePath);
					message = new WXMediaMessage(new WXImageObject(bmp));
					message.setThumbImage(thumbnail(bmp));
					// Recycled after the image object and thumbnail are built from it. An
					// unreadable file gives a null bitmap, so the catch below ends the share.
					bmp.recycle();
				} else if (null != contentUrl) {
					message = new WXMediaMessage(new WXWebpageObject(contentUrl));
					message.title = title;
					message.description = content;
					Bitmap bmp = null == filePath ? null : BitmapFactory.decodeFile(filePath);
					if (null != bmp) {
						message.setThumbImage(thumbnail(bmp));
						bmp.recycle();
					}
				}
				// Nothing to share: content, file and link are all null.
				if (null == message) {
					return;
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = message;
				req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				AGSLogUtil.printDebug("[WeChatHelper - requestShare():sent = " + iwxapi.sendReq(req) + "]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Bitmap thumbnail(Bitmap bmp) {
		// Scales down only and keeps the ratio, so the longest side is at most 150. A 600x300
		// image gives 150x75; a 100x80 image stays as it is.
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
		// Each side is at least 1 pixel, so a very thin image still scales.
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}
}
