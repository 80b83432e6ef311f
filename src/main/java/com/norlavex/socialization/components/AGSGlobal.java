/*
 * Holds the constant keys, codes and the submit-status enum shared by the social and payment
 * helpers. The two string keys name entries in the system property file that
 * AGSHelper.initSystemProp loads. The result codes are grouped per SDK and reuse the same small
 * numbers, so a code only has meaning together with the SDK that reported it. AGSOperationCode
 * reaches callers as its ordinal, so the order of its constants is part of the callback contract.
 */
package com.norlavex.socialization.components;

/**
 * 全局参数
 */
public class AGSGlobal {
    // 系统设置文件
    public static final String SDK_PROP_NAME_LOG_PRINT = "OpenGodModeForGoodGuy";
    // 支付中心主机，一个服务器类型一个键：PassportPolicyForServerType0、PassportPolicyForServerType1……
    public static final String SDK_PROP_NAME_PASSPORT_POLICY = "PassportPolicyForServerType";

    // 数据提交状态
    public static enum AGSOperationCode {None, SubmitStart, SubmitAgain, SubmitSuccess, SubmitCancel, SubmitFailed}

    // 平台类别编号
    public static final int AGS_TYPE_SHARE_WECHAT = 1;
    /**
     * Share platform numbers run from 1 to 7 with no 0, so each platform has a distinct value,
     * unlike the result codes below.
     */
    public static final int AGS_TYPE_SHARE_WEIBO = 2;
    public static final int AGS_TYPE_SHARE_FACEBOOK = 3;
    public static final int AGS_TYPE_SHARE_LINE = 4;
    public static final int AGS_TYPE_SHARE_TWITTER = 5;
    public static final int AGS_TYPE_SHARE_NAVER = 6;
    public static final int AGS_TYPE_SHARE_QQ = 7;

    // 微信SDK初始化结果
    public static final int AGS_RESULT_INIT_WECHAT_SUCCESS = 0;
    /**
     * Every init-result group starts at 0 for success, so a bare 0 cannot tell which SDK
     * succeeded; the caller must know which helper produced it.
     */
    public static final int AGS_RESULT_INIT_WECHAT_WITHOUT_APPID = 1;
    public static final int AGS_RESULT_INIT_WECHAT_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_WECHAT_WITHOUT_APP = 3;

    // QQSDK初始化结果
    public static final int AGS_RESULT_INIT_QQ_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_QQ_WITHOUT_APPID = 1;
    public static final int AGS_RESULT_INIT_QQ_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_QQ_WITHOUT_APP = 3;

    // 微博SDK初始化结果
    public static final int AGS_RESULT_INIT_WEIBO_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_WEIBO_WITHOUT_APPKEY = 1;
    public static final int AGS_RESULT_INIT_WEIBO_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_WEIBO_WITHOUT_APP = 3;

    // 谷歌游戏SDK初始化结果
    public static final int AGS_RESULT_INIT_GOOOGLE_GAMES_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APPID = 1;
    public static final int AGS_RESULT_INIT_GOOOGLE_GAMES_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APP = 3;

    // 谷歌登录授权初始化结果
    public static final int AGS_RESULT_INIT_GOOOGLE_SIGNIN_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_GOOOGLE_SIGNIN_WITHOUT_CLIENT_ID = 1;
    public static final int AGS_RESULT_INIT_GOOOGLE_SIGNIN_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_GOOOGLE_SIGNIN_WITHOUT_SERVICES = 3;

    // Facebook SDK初始化结果
    public static final int AGS_RESULT_INIT_FACEBOOK_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_FACEBOOK_WITHOUT_APPID = 1;
    public static final int AGS_RESULT_INIT_FACEBOOK_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_FACEBOOK_WITHOUT_APP = 3;

    // LINE SDK初始化结果
    public static final int AGS_RESULT_INIT_LINE_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_LINE_WITHOUT_APPID = 1;
    public static final int AGS_RESULT_INIT_LINE_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_LINE_WITHOUT_APP = 3;

    // Naver SDK初始化结果
    public static final int AGS_RESULT_INIT_NAVER_SUCCESS = 0;
    /**
     * Naver has one more missing-setting case than the other login groups, so its "without app"
     * code is 4 rather than 3.
     */
    public static final int AGS_RESULT_INIT_NAVER_WITHOUT_LOGIN_CLIENT_ID = 1;
    public static final int AGS_RESULT_INIT_NAVER_WITHOUT_LOGIN_CLIENT_SECRET = 2;
    public static final int AGS_RESULT_INIT_NAVER_WITHOUT_CAFE_ID = 3;
    public static final int AGS_RESULT_INIT_NAVER_WITHOUT_APP = 4;

    // Twitter SDK初始化结果
    public static final int AGS_RESULT_INIT_TWITTER_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_TWITTER_WITHOUT_APPKEY = 1;
    public static final int AGS_RESULT_INIT_TWITTER_WITHOUT_SECRET = 2;
    public static final int AGS_RESULT_INIT_TWITTER_WITHOUT_APP = 3;

    // 支付宝初始化结果
    public static final int AGS_RESULT_INIT_ALIPAY_SUCCESS = 0;
    /**
     * AliPayHelper.checkState logs SUCCESS (0) when the metadata channel matches and WITHOUT_ABLE
     * (2) otherwise; it uses no other code from this group.
     */
    public static final int AGS_RESULT_INIT_ALIPAY_WITHOUT_PARAM = 1;
    public static final int AGS_RESULT_INIT_ALIPAY_WITHOUT_ABLE = 2;
    public static final int AGS_RESULT_INIT_ALIPAY_WITHOUT_APP = 3;
    public static final int AGS_RESULT_INIT_ALIPAY_WITHOUT_NOTIFY_URL = 4;

    // 谷歌支付初始化结果
    public static final int AGS_RESULT_INIT_GOOGLE_PLAY_SUCCESS = 0;
    /**
     * The payment groups share one layout: 0 success, 1 parameter missing, 2 not enabled, 3 app
     * missing, 4 notify address missing.
     */
    public static final int AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM = 1;
    public static final int AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE = 2;
    public static final int AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_APP = 3;
    public static final int AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL = 4;

    // 点卡支付初始化结果
    public static final int AGS_RESULT_INIT_MYCARD_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_MYCARD_WITHOUT_PARAM = 1;
    public static final int AGS_RESULT_INIT_MYCARD_WITHOUT_ABLE = 2;
    public static final int AGS_RESULT_INIT_MYCARD_WITHOUT_APP = 3;
    public static final int AGS_RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL = 4;

    // Onestore支付初始化结果
    public static final int AGS_RESULT_INIT_ONESTORE_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_ONESTORE_WITHOUT_PARAM = 1;
    public static final int AGS_RESULT_INIT_ONESTORE_WITHOUT_ABLE = 2;
    public static final int AGS_RESULT_INIT_ONESTORE_WITHOUT_APP = 3;
    public static final int AGS_RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL = 4;

    // Gash支付初始化结果
    public static final int AGS_RESULT_INIT_GASH_SUCCESS = 0;
    public static final int AGS_RESULT_INIT_GASH_WITHOUT_PARAM = 1;
    public static final int AGS_RESULT_INIT_GASH_WITHOUT_ABLE = 2;
    /**
     * Code that checks this value must use the name exactly as spelled here.
     */
    public static final int AGS_RESULT_INIT_GASHWITHOUT_APP = 3;
    public static final int AGS_RESULT_INIT_GASH_WITHOUT_NOTIFY_URL = 4;

    // 分享结果
    public static final int AGS_RESULT_SHARE_SUCCESS = 0;
    public static final int AGS_RESULT_SHARE_CANCEL = 1;
    public static final int AGS_RESULT_SHARE_ERROR = 2;
}
