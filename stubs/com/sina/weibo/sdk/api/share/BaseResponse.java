// Stand-in for the Weibo SDK: the Weibo app's answer to a share, as read by
// IWeiboShareAPI.handleWeiboResponse from the intent the Weibo app sends back.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
}
