/*
 * Wraps the Facebook SDK for login, sharing, game invitations and friend lookups, behind a lazily
 * created singleton whose checkState must find a Facebook application id before any request method
 * acts. Login is handed to FacebookSignInActivity through a static callback. The access token that
 * invitation, friend and user lookups need is stored only through setAccessToken. Share and
 * invitation dialogs register on one lazily created CallbackManager, so the hosting activity must
 * pass its activity results to onActivityResult. Invited friends are fetched one Graph request at
 * a time, chained through onRequestUserInfoCallback with a shared index and recipient list, and
 * reported together once all lookups are done.
 */
package com.norlavex.socialization.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.interfaces.OnAGSResponseCallback;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ResUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {

	
	/**
	 * These values are only forwarded as the loginMode extra to FacebookSignInActivity; this class
	 * never reads them itself.
	 */
	public static final int LOGIN_MODE_NORMAL = 0x00;			//登陆模式，普通模式，判断Token有效，默认登陆成功，失效后重新登陆
	public static final int LOGIN_MODE_IMMEDIATENESS= 0x01;		//登陆模式，快速模式，判断Token有效，默认登陆成功，失效只需重新获取
	
	public static interface FacebookSignInCallback {
		//返回值的顺序为：FB_Uid,FB_Nickname,FB_PictureUrl
		void onSuccess(String uid, String nickname, String picture_url);
		void onCancel();
		void onError(FacebookException e);
	}
	/**
	 * Stored statically by requestLogin; each call replaces the previous callback.
	 */
	public static FacebookSignInCallback facebookSignInCallback = null;
	
	/**
	 * Static counters for the invitation chain: Num holds the recipient count and Index the next
	 * recipient to look up; a successful game request resets both to zero.
	 */
	private static int invitedFriendNum = 0;	//邀请好友数量
	private static int invitedFriendIndex = 0;	//邀请好友的序号
	//用于存储分享之后返回的结果
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	
	private AccessToken mAccessToken = null;
	/**
	 * 更新Token
	 * @param mAccessToken
	 */
	public void setAccessToken(AccessToken mAccessToken) {
		this.mAccessToken = mAccessToken;
	}
	private List<FacebookUserFriend> userFriendList = null;
	private List<FacebookInvitedFriend> invitedFriendList = null;
	
	/**
	 * 邀请好友的回调匿名实现
	 */
	private OnRequestUserInfoCallback onRequestUserInfoCallback = new OnRequestUserInfoCallback() {
		@Override
		public void onCompleted() {
			// Advances to the next recipient after each lookup, because requestUserInfo calls
			// onCompleted after success and failure alike; with three recipients, lookups run for
			// indexes 0, 1 and 2, and the fourth step reports the list.
			if(null != invitedUserInfoResponseCallback) {
				invitedFriendIndex += 1;
				requestInvitedFriends(invitedUserInfoResponseCallback);
			}
		}
	};
	
	/**
	 * Set by checkState and false until then, which makes each request method return without
	 * acting.
	 */
	private boolean checkState = false;
	private String fbAppId = null;
	
	private FacebookHelper(){
	};
	private static FacebookHelper instance = null;
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized FacebookHelper getInstance() {
		if (null == instance) {
			instance = new FacebookHelper();
		}
		return instance;
	}
	
	/**
	 * 返回数据
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only after checkState succeeded and initFacebook has created the
		// CallbackManager; otherwise they are dropped.
		if(isReady()) {
			if(null != callbackManager) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public void checkState(Activity activity) {
		// Reads the app id from the application metadata on every call, so a later call can change
		// readiness either way.
		fbAppId = AppUtil.getAppMeta(activity).getString("com.facebook.sdk.ApplicationId", null);
		if(TextUtils.isEmpty(fbAppId)) {
			AGSLogUtil.printDebug("[FacebookHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_FACEBOOK_WITHOUT_APPID + "]");
			checkState = false;
		} else {
			AGSLogUtil.printDebug("[FacebookHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_FACEBOOK_SUCCESS + "]");
			checkState = true;
		}
	}
	
	public boolean isReady() {
		return this.checkState;
	}
	
	/**
	 * 发起请求登陆
	 * 
	 * @param activity	-- 调用的Activity
	 * @param loginMode	-- 请求的登陆模式
	 * @param isNeedLogout	-- 是否在登陆之前先登出
	 * @param facebookSignInCallback	-- 登录信息的回调
	 */
	public void requestLogin(final Activity activity, final int loginMode, final boolean isNeedLogout, final FacebookSignInCallback facebookSignInCallback) {
		// When not ready, the callback is neither stored nor called, so the caller gets no answer;
		// with a null activity the callback is stored but no screen starts.
		if(isReady()) {						
			FacebookHelper.facebookSignInCallback = facebookSignInCallback;
			if(null != activity) {
				Intent intent = new Intent(activity, FacebookSignInActivity.class);
				intent.putExtra("loginMode", loginMode);//登陆模式
				intent.putExtra("isNeedLogout", isNeedLogout);//是否登出后再登陆(即提示FB登陆界面)
				activity.startActivity(intent);
			}
		}
	}

	public void requestShare(Activity activity, String title, String content, String content_address, String content_url) {
		if(isReady()) {
			AGSLogUtil.printDebug("[FacebookHelper - requestShare():title = " + title + "]");
			AGSLogUtil.printDebug("[FacebookHelper - requestShare():content = " + content + "]");
			AGSLogUtil.printDebug("[FacebookHelper - requestShare():address = " + content_address + "]");
			AGSLogUtil.printDebug("[FacebookHelper - requestShare():url = " + content_url + "]");
			// 发起分享
			doShare(activity, title, content, content_address, content_url);
		}
	}
		
	//透明的Activity的对象
	private Activity shareActivity = null;
	/**
	 * 分享的执行方法
	 * 
	 * @param activity
	 * @param title
	 * @param content
	 * @param content_address
	 * @param content_url
	 */
	private void doShare(Activity activity, String title, String content, String content_address, String content_url) {
		// Kept so that the share callback can finish this activity once the dialog reports back.
		shareActivity = activity;
		try {
			/**
			 * 初始化FaceBook相关信息
			 */
			initFacebook(activity);
			/**
			 * 检查是否安装的了FaceBook
			 */
			if(!checkInstallation(activity)) {
				Toast.makeText(activity, activity.getString(ResUtil.getStringId(activity, "egls_share_fb_uninstalled")), Toast.LENGTH_SHORT).show();
				return;
			}	
			/**
			 * 分享模式区分
			 */
			if(null != content && null == content_address && null == content_url) {//纯文本
				shareText(activity, content);
			} else if(null != content_address && null == content_url) {//图片
				shareImage(activity, content, content_address);
			} else if(null != content_url) {//链接
				shareWebPage(activity, title, content, content_address, content_url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void requestPermission(Activity activity, String permission) {
		if(isReady()) {
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permission));
		}
	}
	
	public boolean isDeniedPermission(Activity activity, LoginResult loginResult , String permission) {
		if(isReady()) {
			// Only checks permissions declined in this login result, not ones declined in earlier
			// logins.
			return loginResult.getRecentlyDeniedPermissions().contains(permission);
		} else {
			return false;
		}
	}
	
	private OnAGSResponseCallback invitedUserInfoResponseCallback = null;
	/**
	 * 请求邀请好友
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 * @param response
	 */
	public void requestGameInvitation(Activity activity, String title, String message, final OnAGSResponseCallback response) {
		// Both readiness and an access token are required; without either, response is never
		// called.
		if(!isReady()) {
			return;
		}
				
		if(null == mAccessToken) {
			return;
		}
		
		// Kept in a field because the chained lookups run later, from Graph callbacks, and reach
		// it through onRequestUserInfoCallback.
		this.invitedUserInfoResponseCallback = response;
		
		initFacebook(activity);
		GameRequestDialog requestDialog = new GameRequestDialog(activity);
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				// Each successful dialog starts a fresh list and resets the shared counters before
				// the chain begins.
				invitedFriendList = new ArrayList<FacebookInvitedFriend>();		
				invitedFriendIndex = 0;
				invitedFriendNum	= 0;
		        toList = result.getRequestRecipients();
				AGSLogUtil.printDebug("[GameRequestDialog.Result - onSuccess()]");			
		        // With a null or empty recipient list no lookup runs, and response is never
		        // called.
		        if(null != toList) {
		        	requestInvitedFriends(invitedUserInfoResponseCallback);
		        }
			}
			@Override
			public void onError(FacebookException e) {
				AGSLogUtil.printDebug("[GameRequestDialog.Result - onError():message = " + e.getMessage() + "]");
				// As the share results: 1 cancel, 2 error, with no list.
				if(null != response) {
					response.onResponse(2, null);
				}
			}
			
			@Override
			public void onCancel() {
				AGSLogUtil.printDebug("[GameRequestDialog.Result - onCancel()]");
				if(null != response) {
					response.onResponse(1, null);
				}
			}
		});
		
		// Title and message are set only when given; otherwise the builder keeps its defaults.
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		if(null != title) {
			builder.setTitle(title);
		}
		if(null != message) {
			builder.setMessage(message);
		}
		requestDialog.show(builder.build());
	}
	
	private List<String> toList = null;
	
	/**
	 * 获取好友信息
	 * 
	 * @param activity	-- 调用的Activity
	 * @param response	-- 好友信息的回调
	 */
	public void getUserFriends(Activity activity, OnAGSResponseCallback response) {
		if(!isReady()) {
			return;
		}		
		try {
			// Without an access token the method returns silently and response is not called.
			if(null != mAccessToken) {
				requestUserFriends(activity, response);
			}
	        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 获取用户信息
	 * 
	 * @return	-- 用户信息 
	 */
	public FacebookUser getFacebookUser() {
		if(!isReady()) {
			return null;
		}
		
		if(null == mAccessToken) {
			return null;
		}
		
		// The picture URL is built from the user id rather than fetched, so this method makes no
		// network call.
		FacebookUser fbu = new FacebookUser();		
		fbu.setUid(mAccessToken.getUserId());
		fbu.setNickName(Profile.getCurrentProfile().getName());
		fbu.setPicUrl(requestUserPicture(mAccessToken.getUserId()));
		return fbu;
	}
	
	public AccessToken getAccessToken() {
		return mAccessToken;
	}
	
	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
	
	/**
	 * Creates the CallbackManager once and reuses it; dialogs register their callbacks on it, so
	 * this has to run before any dialog is built.
	 */
	public void initFacebook(Activity activity) {
		if(!isReady()) {
			return;
		}
		
		if(null == callbackManager) {
			callbackManager = CallbackManager.Factory.create();
		}
	}

	private String requestUserPicture(String userId) {
		// Builds a large-size Graph picture URL from the user id alone; for id 123 the path
		// becomes /123/picture with type=large.
		return "http://graph.facebook.com/" + userId + "/picture?type=large";
	}
	
	/**
	 * 请求获取用户的好友信息
	 * 
	 * @param activity
	 * @param callback
	 */
    private void requestUserFriends(Activity activity, final OnAGSResponseCallback callback) {
    	/* make the API call */
    	AGSLogUtil.printDebug("[FacebookHelper - requestUserFriends():userId = " + mAccessToken.getUserId() + "]");	
		//GraphResponse中getJSONObject:{"data": [],"paging": {"cursors": {},"previous": "","next": ""}}
		new GraphRequest(
		        mAccessToken,
		        "/" + mAccessToken.getUserId() + "/friends",
		        null,
		        HttpMethod.GET,
		        new GraphRequest.Callback() {
		            public void onCompleted(GraphResponse response) {
		            	// A failed request (no JSON or an exception) reports 2 with no list, never an
		            	// earlier call's friends.
		            	userFriendList = null;
		            	int resultCode = 2;
		            	try {
		                	JSONObject jsondata = response.getJSONObject();
		                	
		                	if(null != jsondata) {
		                    	// Only the first page of friends is read; the paging cursors in
		                    	// the response are never followed.
		                    	JSONArray jsonarray = jsondata.getJSONArray("data");
		                    	
		                    	// An empty data array still ends with code 0 but a null list, so
		                    	// callers must handle null on success too.
		                    	if(null == jsonarray || jsonarray.length() == 0) {
		                    		userFriendList = null;
		                    	} else {
		                    		userFriendList = new ArrayList<FacebookUserFriend>();
		                    		for(int i = 0; i < jsonarray.length(); i++) {
		                    			FacebookUserFriend fbuf = new FacebookUserFriend();
		                    			fbuf.setUid(jsonarray.getJSONObject(i).optString("id"));
		                    			fbuf.setNickName(jsonarray.getJSONObject(i).optString("name"));
		                    			fbuf.setPicUrl(requestUserPicture(fbuf.getUid()));		                    			
		                    			if(AGSLogUtil.isEnable) {
		                    				AGSLogUtil.printDebug("[FacebookHelper - requestUserFriends():fbuf.getUid = " + fbuf.getUid() + "]");
		                    				AGSLogUtil.printDebug("[FacebookHelper - requestUserFriends():fbuf.getNickName() = " + fbuf.getNickName() + "]");
		                    				AGSLogUtil.printDebug("[FacebookHelper - requestUserFriends():fbuf.getPicUrl() = " + fbuf.getPicUrl() + "]");
		                    			}
		                    			userFriendList.add(fbuf);
		                    		}		        
		                    	}
		                    	resultCode = 0;
		                	}
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	} finally {
                        	// Running the callback in finally means it fires once per response, on
                        	// success and on failure.
                        	if(null != callback) {
                        		callback.onResponse(resultCode, userFriendList);
                        	}
		            	}
		            }
		        }
		).executeAsync();
	}
    
    /**
     * 逐个请求被邀请好友的信息，全部完成后回调好友列表
     */
    private void requestInvitedFriends(OnAGSResponseCallback response) {
		// Num is refreshed from the recipient list on every step; a null or empty list ends the
		// chain without calling response.
		if(null != toList && toList.size() > 0) {
			invitedFriendNum = toList.size();
			// Once the index passes the last recipient, the collected list is reported with code
			// 0, even if some lookups added nothing.
			if(invitedFriendIndex >= invitedFriendNum) {
				/**
				 * 处理好友直到结束，数据停止处理
				 */
				if(null != response) {
					response.onResponse(0, invitedFriendList);
				}
			} else {
				requestUserInfo(toList.get(invitedFriendIndex), onRequestUserInfoCallback);
			}     	
		} 
    }
    
    /**
     * 邀请的用户Uid，获取到昵称、头像等相关信息(好友用户)
     * 
     * @param uid		-- Uid标识
     * @param callback	-- 回调对象
     */
    private void requestUserInfo(String uid, final OnRequestUserInfoCallback callback) {
		Bundle params = new Bundle();
        // Requests only id, name and picture, so the response carries just those fields.
        params.putString("fields", "id,name,picture");
        new GraphRequest(
                mAccessToken,
                "/" + uid,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    	try {
                        	JSONObject jsondata = response.getJSONObject();
                        	if(null != jsondata) {
                    			String id = jsondata.optString("id", "");
                    			String name = jsondata.optString("name", "");
                    			// Picture comes back as a nested object; optString turns it into
                    			// JSON text, which is parsed once to reach data and again to reach
                    			// url.
                    			String pic_info_url = jsondata.optString("picture", "");
                    			String pic_url = "";
                    			if(null != pic_info_url) {
                    				JSONObject picdata = new JSONObject(pic_info_url);
                    				pic_info_url = picdata.optString("data", "");
                    				picdata = new JSONObject(pic_info_url);
                    				pic_url = picdata.optString("url", "");
                    			}//end if(null != pic_info_url) {

                    			FacebookInvitedFriend fbif = new FacebookInvitedFriend();
                    			fbif.setUid(id);
                    			fbif.setNickName(name);
                    			fbif.setPicUrl(pic_url);
                    			invitedFriendList.add(fbif);	
                        	}//end if(null != jsondata) {
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    	// onCompleted runs after both success and failure, so one failed lookup
                    	// does not stall the chain.
                    	if(null != callback) {
                    		callback.onCompleted();
                    	}
                    }
                }
        ).executeAsync();
    }
	
	public interface OnRequestUserInfoCallback {
		void onCompleted();
	}
    
	
    //------------------------------ 分享功能区域 ------------------------------// 
	private FacebookCallback<Sharer.Result> onShareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			AGSLogUtil.printDebug("[FacebookCallback<Sharer.Result> - onSuccess()]");
			// Each outcome goes to the global share callback with the Facebook share type, and
			// then shareActivity, the activity passed to doShare, is finished.
			if(null != AGSHelper.onAGSShareCallback) {
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_FACEBOOK, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");
			}		
			shareActivity.finish();
		}

		@Override
		public void onCancel() {
			AGSLogUtil.printDebug("[FacebookCallback<Sharer.Result> - onCancel()]");
			if(null != AGSHelper.onAGSShareCallback) {
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_FACEBOOK, AGSGlobal.AGS_RESULT_SHARE_CANCEL, "");
			}
			shareActivity.finish();
		}

		@Override
		public void onError(FacebookException error) {
			AGSLogUtil.printDebug("[FacebookCallback<Sharer.Result> - onError():error = " + error.getMessage() + "]");
			// Only the error path passes a message; success and cancel send an empty string.
			String message = error.getMessage();
			if(null != AGSHelper.onAGSShareCallback) {
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_FACEBOOK, AGSGlobal.AGS_RESULT_SHARE_ERROR, message);
			}
			shareActivity.finish();
		}
	};
	/**
	 * 分享中的文本替换
	 */
	private void shareText(Activity activity, String title) {
		//暂时不做处理
	}
	
	private void shareImage(Activity activity, String title, final String content_address) {
		/**
		 * 分享的文本重置
		 */
		if (null == title || title.length() == 0) {
			title = "";
		}
		/**
		 * 校验参数信息
		 */
		if (null == content_address) {
			return;
		}
		// Here content_address is a local file path, decoded straight into a bitmap; doShare only
		// routes here when it is non-null.
		Bitmap image = BitmapFactory.decodeFile(content_address);		
		SharePhoto photo = new SharePhoto.Builder()
		.setBitmap(image)
		.build();
		SharePhotoContent content = new SharePhotoContent.Builder()
		.addPhoto(photo)
		.build();
		// A new dialog is made for each share and registered on the shared CallbackManager, so its
		// result arrives through onActivityResult.
		shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(callbackManager, onShareCallback);
		// If the dialog cannot show photo content, the share fails as an error, which also closes
		// the share activity.
		if(ShareDialog.canShow(SharePhotoContent.class)) {
			shareDialog.show(content);
		} else {
			onShareCallback.onError(new FacebookException("The share dialog cannot show a photo"));
		}
	}
	
	
	//分享有Title/Descript选项，content_address为链接的预览图片
	private void shareWebPage(Activity activity, String title, String content, String content_address, String content_url) {
		/**
		 * 分享的文本重置
		 */
		if (null == title) {
			title = "";
		}
		if (null == content) {
			content = "";
		}
		if (null == content_address || content_address.length() == 0) {
			content_address = "";
		}
		/**
		 * 校验参数信息
		 */
		if (null == content_url) {
			return;
		} else {
			// In link mode content_address is a preview image URL, not a file path; anything
			// FormatUtil.isUrl rejects, such as a local path like "/x/a.png", is cleared so the
			// link is shared without an image.
			if(!FormatUtil.isUrl(content_address)) {
				content_address = "";
			}
		}

		ShareLinkContent linkContent = null;
		// The image URL is set only when a valid one remains; otherwise the link uses only title,
		// description and URL.
		if(null == content_address || content_address.length() <= 0) {
			linkContent = new ShareLinkContent.Builder()
			.setContentTitle(title)
			.setContentDescription(content)
			.setContentUrl(Uri.parse(content_url))
			.build();
		} else {
			linkContent = new ShareLinkContent.Builder()
			.setContentTitle(title)
			.setContentDescription(content)
			.setImageUrl(Uri.parse(content_address))
			.setContentUrl(Uri.parse(content_url))
			.build();
		}

		shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(callbackManager, onShareCallback);
		ShareDialog.canShow(ShareLinkContent.class);
		shareDialog.show(linkContent);
	}
	
	/**
	 * 判断是否安装了facebook应用
	 * @param activity
	 * @return
	 */
	private boolean checkInstallation(Activity activity) {
		try {
			// Looks up the package of the main Facebook app; a missing package throws
			// NameNotFoundException, which counts as not installed.
			PackageInfo info = activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			if(null != info) {
				return true;
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
	}
}
