/*
 * Opens Naver Cafe screens through the Glink SDK and reports posts made from share requests as
 * share results. checkState reads a client id, client secret and cafe id from the app's meta-data
 * and sets the ready flag only when all three are non-empty, and every request checks that flag.
 * requestNaverCafe and requestShare both call initNaver first, which initializes Glink once and
 * registers a posted-article listener. A share request sets isNaverShare before it opens a write
 * screen, and the listener then sends one success share callback and clears the flag.
 */
package com.norlavex.socialization.naver;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.naver.glink.android.sdk.Glink;

import java.io.File;

public class NaverHelper {

	/**
	 * Values for requestNaverCafe's openNaverForumType. Any other value still initializes Glink
	 * and applies its settings, but opens no screen.
	 */
	public static final int OPEN_FORUM_IN_HOME = 0;
	public static final int OPEN_FORUM_IN_NOTICE = 1;
	public static final int OPEN_FORUM_IN_EVENT = 2;
	public static final int OPEN_FORUM_IN_MENU = 3;
	public static final int OPEN_FORUM_IN_PROFILE = 4;

	private static NaverHelper instance = null;
	/**
	 * Set once initNaver succeeds and never reset, so values read by a later checkState call are
	 * not passed to Glink again.
	 */
	private boolean isInitNaver = false;
	/**
	 * Set when a share request opens a write screen and cleared by the first posted-article event;
	 * posts made while it is false send no share callback.
	 */
	private boolean isNaverShare = false;
	private boolean checkState;
	private String naverLoginClientId = null;
	private String naverLoginClientSecret = null;
	private String naverCafeId = null;

	private NaverHelper() {
		checkState = false;
	}

	public static synchronized NaverHelper getInstance() {
		if (null == instance) {
			instance = new NaverHelper();
		}
		return instance;
	}
	
	/**
	 * The checks stop at the first empty value, so the logged result code names only that one, and
	 * the fields read before it keep their new values.
	 */
	public void checkState(Activity activity) {
		naverLoginClientId = AppUtil.getAppMeta(activity).getString("naver_login_client_id", null);
		if (TextUtils.isEmpty(naverLoginClientId)) {
			checkState = false;
			AGSLogUtil.printDebug("[NaverHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_NAVER_WITHOUT_LOGIN_CLIENT_ID + "]");
			return;
		}
		
		naverLoginClientSecret = AppUtil.getAppMeta(activity).getString("naver_login_client_secret", null);
		if (TextUtils.isEmpty(naverLoginClientSecret)) {
			checkState = false;
			AGSLogUtil.printDebug("[NaverHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_NAVER_WITHOUT_LOGIN_CLIENT_SECRET + "]");
			return;
		}
		
		naverCafeId = AppUtil.getAppMeta(activity).getString("naver_cafe_id", null);
		if (TextUtils.isEmpty(naverCafeId)) {
			checkState = false;
			AGSLogUtil.printDebug("[NaverHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_NAVER_WITHOUT_CAFE_ID + "]");
			return;
		} 
		
		checkState = true;
		AGSLogUtil.printDebug("[NaverHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_NAVER_SUCCESS + "]");
	}
	
	public boolean isReady(){
		return checkState;
	}
	
	/**
	 * naverUserId is synced only when it is non-empty, while the video and screenshot switches are
	 * set on every call before the screen opens.
	 */
	public void requestNaverCafe(Activity activity, int openNaverForumType, String naverUserId, boolean isUseVideoRecord, boolean isUseScreenshot){
		if (!isReady()) {
			return;
		}
		
		try {
			initNaver(activity, naverLoginClientId, naverLoginClientSecret, naverCafeId);
			
			if(!TextUtils.isEmpty(naverUserId)){
				Glink.syncGameUserId(activity, naverUserId);
			}

			Glink.setUseVideoRecord(activity, isUseVideoRecord);
			Glink.setUseScreenshot(activity, isUseScreenshot);

			switch (openNaverForumType) {
			case OPEN_FORUM_IN_HOME:
				Glink.startHome(activity);
				break;
	
			case OPEN_FORUM_IN_NOTICE:
				Glink.startNotice(activity);
				break;
	
			case OPEN_FORUM_IN_EVENT:
				Glink.startEvent(activity);
				break;
	
			case OPEN_FORUM_IN_MENU:
				Glink.startMenu(activity);
				break;
	
			case OPEN_FORUM_IN_PROFILE:
				Glink.startProfile(activity);
				break;
	
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void requestShare(Activity activity, String title, String message, String imgFile, String targetUrl) {
		if (!isReady()) {
			return;
		}
		
		AGSLogUtil.printDebug("[NaverHelper - requestShare():title = " + title + "]");
		AGSLogUtil.printDebug("[NaverHelper - requestShare():content = " + message + "]");
		AGSLogUtil.printDebug("[NaverHelper - requestShare():filePath = " + imgFile + "]");
		AGSLogUtil.printDebug("[NaverHelper - requestShare():contentUrl = " + targetUrl + "]");

		try {
			initNaver(activity, naverLoginClientId, naverLoginClientSecret, naverCafeId);
			
			// The branch depends on which values are non-null: text when only message is set,
			// image when imgFile is set without targetUrl, and web page whenever targetUrl is set.
			// For example, message "hi" with imgFile "/a.png" and a null targetUrl goes to
			// shareImage; if message, imgFile and targetUrl are all null, nothing is shared.
			if (null != message && null == imgFile && null == targetUrl) {
				getInstance().shareText(activity, title, message);
				
			} else if (null != imgFile && null == targetUrl) {
				getInstance().shareImage(activity, title, message, imgFile);
				
			} else if (null != targetUrl) {
				getInstance().shareWebPage(activity, title, message, imgFile, targetUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shareText(Activity activity, String title, String message) {
		// An empty message returns before isNaverShare is set, so no screen opens and no callback
		// follows.
		if (null == message || message.length() == 0) {
			return;
		}
		if (null == title || title.length() == 0) {
			title = "";
		}
		isNaverShare = true;
		Glink.startWrite(activity);
	}

	private void shareImage(Activity activity, String title, String message, String imgFile) {
		if (null == title || title.length() == 0) {
			title = "";
		}
		if (null == message || message.length() == 0) {
			message = "";
		}
		// Only an existing regular file opens the image writer; an empty path, a missing file or a
		// directory returns with no screen and no callback.
		if (null != imgFile && imgFile.length() > 0) {
			File file = new File(imgFile);
			if (null != file && file.exists() && file.isFile()) {
				isNaverShare = true;
				Glink.startImageWrite(activity, Uri.fromFile(file).toString());
			} else {
				return;
			}
		} else {
			return;
		}
	}

	private void shareWebPage(Activity activity, String title, String message, String imgFile, String targetUrl) {
		if (null == title || title.length() == 0) {
			title = "";
		}
		if (null == message || message.length() == 0) {
			message = "";
		}
		// iconStr falls back to "" when imgFile is empty or not an existing file, and the screen
		// still opens as long as targetUrl is non-empty.
		String iconStr = null;
		if (null != imgFile && imgFile.length() > 0) {
			File file = new File(imgFile);
			if (null != file && file.exists() && file.isFile()) {
				iconStr = Uri.fromFile(file).toString();
			} else {
				iconStr = "";
			}
		} else {
			iconStr = "";
		}
		if (null == targetUrl || targetUrl.length() == 0) {
			return;
		}
		isNaverShare = true;
		Glink.startImageWrite(activity, iconStr);
	}

	// Init Naver
	private void initNaver(Activity activity, String naverLoginClientId, String naverLoginClientSecret, String naverCafeId) {
		// After the first successful run this returns at once, so Glink.init and the listener
		// registration happen once for this singleton.
		if (!isReady() || isInitNaver) {
			return;
		}
		
		isNaverShare = false;
		// parseInt throws NumberFormatException for a non-numeric cafe id; the callers catch it,
		// isInitNaver stays false, and the next request tries again.
		Glink.init(activity, naverLoginClientId, naverLoginClientSecret, Integer.parseInt(naverCafeId));
		Glink.setOnPostedArticleListener(new Glink.OnPostedArticleListener() {
			@Override
			public void onPostedArticle(int type, int menuId, int articleId) {
				if (null != AGSHelper.onAGSShareCallback && isNaverShare) {
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_NAVER, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");
					isNaverShare = false;
				}
			}

		});
		// Set only after init and the listener registration have both succeeded.
		isInitNaver = true;
	}
}
