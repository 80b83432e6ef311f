/*
 * Static entry point that forwards every call to the AGSHelper singleton. initSDK reads local and
 * game properties, then has each channel helper check its own configuration. The share methods
 * store the share callback and visibility flags and launch the share screen, and the getters hand
 * back the channel helpers. initSDK should run before the other calls, because FacebookHelper, for
 * one, ignores requests until its checkState has found an app id. onDestory releases the Google
 * Games achievement connection and the Google Play helper.
 */
package com.norlavex.socialization.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.facebook.FacebookUser;
import com.norlavex.socialization.gash.GashHelper;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.interfaces.OnAGSResponseCallback;
import com.norlavex.socialization.interfaces.OnAGSShareCallback;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.onestore.OneStoreHelper;
import com.norlavex.socialization.performance.AGSShareActivity;
import com.norlavex.socialization.wechat.WeChatHelper;

import java.io.File;

public class AGSManager {
	
	/**
	 * Disconnects achievements only when they were both initialised and signed in, then asks the
	 * Google Play helper to dispose whether or not that happened. Both helpers come from the
	 * getters below, so they are the same AGSHelper singleton's objects.
	 */
	public static void onDestory () {
		if(getGoogleGamesHelper().isInitAchievement() && getGoogleGamesHelper().isSignInAchievement()) {
			getGoogleGamesHelper().disconnectAchievement();
		}	
		getGooglePlayHelper().disposeWhenFinished();
	}
	
	/**
	 * 初始化EglsSocialSDK的相关参数
	 * 
	 * @param activity	-- Activity对象，需传递游戏入口的Activity或者代表游戏第一个初始Activity
	 */
	public static void initSDK(Activity activity) {	
		// A null activity skips all initialisation, so no channel helper gets its checkState call.
		if(null == activity) {
			return;
		}		
		//====== 获取本地和游戏属性相关信息 ======		
		AGSHelper.getInstance().initSystemProp(activity);//本地属性
		AGSHelper.getInstance().initGameProp(activity);//初始化游戏属性
		
		//====== START 初始化检查接入渠道，是否有AppId和Appkey等相关配置信息 ======//		
		AGSHelper.getInstance().getWeChatHelper().checkState(activity);						//Wechat
		AGSHelper.getInstance().getTencentHelper().checkState(activity);					//QQ&Qzone
		AGSHelper.getInstance().getWeiBoHelper().checkState(activity);						//Weibo
		
		AGSHelper.getInstance().getGoogleGamesHelper().checkState(activity);				//GoogleGames
		AGSHelper.getInstance().getGoogleSignInHelper().checkState(activity);				//GoogleSignIn
		AGSHelper.getInstance().getFacebookHelper().checkState(activity);					//Facebook
		
		AGSHelper.getInstance().getLINEHelper().checkState(activity);						//LINE
		
		AGSHelper.getInstance().getTwitterHelper().checkState(activity);					//Twitter
		
		AGSHelper.getInstance().getNaverHelper().checkState(activity);								//Naver
		
		AGSHelper.getInstance().getAliPayHelper().checkState(activity);						//AliPay
		AGSHelper.getInstance().getGooglePlayHelper().checkState(activity);					//GooglePlay支付
		AGSHelper.getInstance().getMyCardHelper().checkState(activity);						//MyCard
		AGSHelper.getInstance().getOneStoreHelper().checkState(activity);					//OneStore
		AGSHelper.getInstance().getGashHelper().checkState(activity);						//Gash
		//====== END 初始化检查接入渠道，是否有AppId和Appkey等相关配置信息 ======//		
	}
	
	/**
	 * 设置分享的回调事件
	 * 
	 * @param callback
	 */
	public static void setOnAGSShareCallback(OnAGSShareCallback callback) {
		AGSHelper.getInstance().setOnAGSShareCallback(callback);
	}
	
	/**
	 * 设置是否显示分享功能
	 * 
	 * @param is_wechat_show
	 * @param is_qq_show
	 * @param is_weibo_show
	 * @param is_fb_show
	 * @param is_line_show
	 * @param is_twitter_show
	 * @param is_navercafe_show
	 */
	public static void setVisibleShareChannel(boolean is_wechat_show,boolean is_qq_show, 
			boolean is_weibo_show, boolean is_fb_show,
			boolean is_line_show, boolean is_twitter_show,boolean is_navercafe_show) 
	{
		// The setters return the helper itself, so the seven flags, one per share channel, are
		// applied in a single chain.
		AGSHelper.getInstance().setOpenWechatShare(is_wechat_show)
			.setOpenQQShare(is_qq_show)
			.setOpenWeiboShare(is_weibo_show)
			.setOpenFacebookShare(is_fb_show)
			.setOpenLINEShare(is_line_show)
			.setOpenTwitterShare(is_twitter_show)
			.setOpenNaverCafeShare(is_navercafe_show);
	}
	
	/**
	 * 开启分享的界面
	 * 
	 * @param activity
	 * @param title
	 * @param content
	 * @param fileAddress
	 * @param contentUrl
	 */
	public static void openShare(Activity activity, String title, String content, String fileAddress, String contentUrl) {
		// A non-empty path that does not name an existing regular file is replaced by null, so the
		// share screen never receives a bad path; for example a missing "/x/a.png" becomes null,
		// while null or "" pass through unchanged.
		if(null != fileAddress && fileAddress.length() > 0) {
			File file = new File(fileAddress);
			if(!file.exists() || !file.isFile()) {
				fileAddress = null;
			}
		}
		
		// The four values travel as extras under the keys title, content, fileAddress and
		// contentUrl, which AGSShareActivity has to read by the same names.
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("fileAddress", fileAddress);
		bundle.putString("contentUrl", contentUrl);

		Intent intent = new Intent(activity, AGSShareActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	/**
	 * 获取Naver的帮助对象
	 * @return
	 */
	public static NaverHelper getNaverHelper() {
		return AGSHelper.getInstance().getNaverHelper();
	}
	
	/**
	 * 获取微信的帮助对象
	 * @return
	 */
	public static WeChatHelper getWeChatHelper() {
		return AGSHelper.getInstance().getWeChatHelper();
	}
	
	/**
	 * 获取GoogleSignIn的帮助对象
	 * @return
	 */
	public static GoogleSignInHelper getGoogleSignInHelper() {
		return AGSHelper.getInstance().getGoogleSignInHelper();
	}
	
	/**
	 * 获取GoogleGames的帮助对象
	 * @return
	 */
	public static GoogleGamesHelper getGoogleGamesHelper() {
		return AGSHelper.getInstance().getGoogleGamesHelper();
	}
		
	/**
	 * 获取Facebook的帮助对象
	 * @return
	 */
	public static FacebookHelper getFacebookHelper() {
		return AGSHelper.getInstance().getFacebookHelper();
	}
	
	/**
	 * 获取FacebookUser元素
	 * @return
	 */
	public static FacebookUser getFacebookUser() {
		// Returns null when Facebook is not ready or no access token has been set, as
		// FacebookHelper.getFacebookUser decides.
		return AGSHelper.getInstance().getFacebookHelper().getFacebookUser();
	}
	
	/**
	 * 获取FaceBook好友信息 
	 */
	public static void getFacebookUserFriends(Activity activity, OnAGSResponseCallback response) {
		// Does nothing unless Facebook is ready and holds an access token; otherwise the friends
		// arrive later, asynchronously, through response.
		AGSHelper.getInstance().getFacebookHelper().getUserFriends(activity, response);
	}
	/**
	 * 获取支付宝帮助对象
	 * @return
	 */
	public static AliPayHelper getAliPayHelper() {
		return AGSHelper.getInstance().getAliPayHelper();
	}
	
	/**
	 * 获取GooglePlay支付的帮助对象
	 * @return
	 */
	public static GooglePlayHelper getGooglePlayHelper() {
		return AGSHelper.getInstance().getGooglePlayHelper();
	}
	
	/**
	 * 获取MyCard的帮助对象
	 * @return
	 */
	public static MyCardHelper getMyCardHelper() {
		return AGSHelper.getInstance().getMyCardHelper();
	}
	
	/**
	 * 获取OneStore的帮助对象
	 * @return
	 */
	public static OneStoreHelper getOneStoreHelper() {
		return AGSHelper.getInstance().getOneStoreHelper();
	}
	
	/**
	 * 获取Gash的帮助对象
	 * @return
	 */
	public static GashHelper getGashHelper() {
		return AGSHelper.getInstance().getGashHelper();
	}
	
	/**
	 * 获取GooglePlay可用服务
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isGooglePlayServicesAvailable(Activity activity) {
		return AGSHelper.getInstance().isGooglePlayServicesAvailable(activity);
	}
}
