// Stand-in for the Weibo SDK: WeiboShareSDK.createWeiboAPI. The Weibo app counts as installed when
// the package "com.sina.weibo" is installed on the device. sendRequest hands the message to it with
// an intent (package "com.sina.weibo", action "com.sina.weibo.stub.action.SHARE") carrying the
// extras "weibo.appKey", "weibo.transaction", "weibo.text" and "weibo.imageData" (PNG bytes), and
// returns false when the app is not installed, registerApp() was not called, or the start failed.
// handleWeiboResponse reads the Weibo app's answer from the intent that comes back: when the int
// extra "weibo.errCode" is present it calls response.onResponse with errCode and errMsg (extra
// "weibo.errMsg") and returns true; else returns false.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String ACTION_SHARE = "com.sina.weibo.stub.action.SHARE";
    private static final String EXTRA_APP_KEY = "weibo.appKey";
    private static final String EXTRA_TRANSACTION = "weibo.transaction";
    private static final String EXTRA_TEXT = "weibo.text";
    private static final String EXTRA_IMAGE_DATA = "weibo.imageData";
    private static final String EXTRA_ERR_CODE = "weibo.errCode";
    private static final String EXTRA_ERR_MSG = "weibo.errMsg";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context, appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {

        private final Context context;
        private final String appKey;
        private boolean registered = false;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = appKey != null && appKey.length() > 0;
            return registered;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            if (!registered || !isWeiboAppInstalled() || activity == null || request == null) {
                return false;
            }
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(WEIBO_PACKAGE);
            intent.putExtra(EXTRA_APP_KEY, appKey);
            intent.putExtra(EXTRA_TRANSACTION, request.transaction);
            if (request.multiMessage != null) {
                if (request.multiMessage.textObject != null) {
                    intent.putExtra(EXTRA_TEXT, request.multiMessage.textObject.text);
                }
                if (request.multiMessage.imageObject != null) {
                    intent.putExtra(EXTRA_IMAGE_DATA, request.multiMessage.imageObject.imageData);
                }
            }
            try {
                activity.startActivity(intent);
            } catch (RuntimeException e) {
                return false;
            }
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse resp = new BaseResponse();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            if (response != null) {
                response.onResponse(resp);
            }
            return true;
        }
    }
}
