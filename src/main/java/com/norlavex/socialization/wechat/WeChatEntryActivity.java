/*
 * Receives results that WeChat sends back to the app and routes them to the library's sign-in or
 * share callbacks. onCreate and onNewIntent both hand the current intent to the IWXAPI held by
 * WeChatHelper, which calls onReq or onResp on this activity. onResp sends auth responses down the
 * login path and every other response type down the share path, then always finishes. Both paths
 * read static callbacks and do nothing when those are null.
 */
package com.norlavex.socialization.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A false return means the intent was not handled, so the activity closes instead of
		// staying open and empty.
		if (!WeChatHelper.getInstance().getIWXAPI().handleIntent(getIntent(), this)) {
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Without setIntent, getIntent() would still return the launch intent and the old response
		// would be handled again.
		setIntent(intent);
	    if (!WeChatHelper.getInstance().getIWXAPI().handleIntent(getIntent(), this)) {
	    	finish();
	    }
	}
	
	@Override
	public void onReq(BaseReq req) {
	}
	
	@Override
	public void onResp(BaseResp resp) {
		AGSLogUtil.printDebug("[WeChatEntryActivity - onResp():type = " + resp.getType() + "]");	
		
		// Only COMMAND_SENDAUTH goes to login; any other type, unknown ones included, is treated
		// as a share result.
		switch (resp.getType()) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			onLoginResponse(resp);
			break;
		default:
			onShareResponse(resp);
			break;
		}
		
		// Runs after either branch, whatever the errCode.
		finish();
	}
	
	private void onLoginResponse(BaseResp resp){
		// The cast holds because this method is reached only for COMMAND_SENDAUTH.
		SendAuth.Resp sendResp = (SendAuth.Resp) resp;
		AGSLogUtil.printDebug("[WeChatEntryActivity - onLoginResponse():errCode = " + resp.errCode + "]");	
		// Logs only whether an auth code is present, never its value.
		AGSLogUtil.printDebug("[WeChatEntryActivity - onLoginResponse():hasAuthCode = " + (sendResp.code != null) + "]");	
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if(null != WeChatHelper.weChatSignInCallback){
				WeChatHelper.weChatSignInCallback.onSuccess(sendResp.code);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if(null != WeChatHelper.weChatSignInCallback){
				WeChatHelper.weChatSignInCallback.onCancel();
			}
			break;
		// These five codes all reach onError with the raw errCode and errStr; any other code hits
		// default and no callback fires.
		case BaseResp.ErrCode.ERR_BAN:
		case BaseResp.ErrCode.ERR_UNSUPPORT:
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		case BaseResp.ErrCode.ERR_SENT_FAILED:
		case BaseResp.ErrCode.ERR_COMM:
			if(null != WeChatHelper.weChatSignInCallback){
				WeChatHelper.weChatSignInCallback.onError(resp.errCode, resp.errStr);
			}
			break;
		default:
			break;
		}
	}
	
	private void onShareResponse(BaseResp resp){
		// Cancel and success report an empty message; the four error cases report
		// AGS_RESULT_SHARE_ERROR with errStr. Any errCode not listed, ERR_BAN included, reaches
		// default and reports nothing.
		switch (resp.errCode) {
		case ErrCode.ERR_USER_CANCEL:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_CANCEL, "");	
			}
		
			break;
		case ErrCode.ERR_AUTH_DENIED:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_ERROR, resp.errStr);	
			}
			
			break;
		case ErrCode.ERR_COMM:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_ERROR, resp.errStr);	
			}
			
			break;
		case ErrCode.ERR_OK:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");	
			}
			
			break;
		case ErrCode.ERR_SENT_FAILED:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_ERROR, resp.errStr);	
			}
			
			break;
		case ErrCode.ERR_UNSUPPORT:
			if(null != AGSHelper.onAGSShareCallback){
				AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WECHAT, AGSGlobal.AGS_RESULT_SHARE_ERROR, resp.errStr);	
			}
			
			break;
		default:
			break;
		}
	}

}
