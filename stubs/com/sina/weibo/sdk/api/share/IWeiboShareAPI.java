// Stand-in for the Weibo SDK: the share API that WeiboShareSDK.createWeiboAPI returns (see
// WeiboShareSDK for how it answers and the intent extras it uses).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    boolean isWeiboAppInstalled();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
