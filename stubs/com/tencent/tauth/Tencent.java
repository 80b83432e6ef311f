// Stand-in for the Tencent (QQ) SDK: Tencent. shareToQQ, when QQ ("com.tencent.mobileqq") is
// installed, starts QQ's share screen with activity.startActivityForResult(intent, 10103): package
// "com.tencent.mobileqq", action "com.tencent.mobileqq.stub.action.SHARE_TO_QQ", extras "qq.appId"
// and "qq.params" (the params Bundle). When QQ is not installed it calls
// listener.onError(new UiError("QQ is not installed")); when the start throws, "could not start QQ".
// handleResultData reads QQ's answer from the result intent: extra "qq.result" = "complete"
// (onComplete with the JSONObject parsed from the extra "qq.response", or an empty one), "cancel"
// (onCancel), or "error" (onError with the extra "qq.errorMessage"). It
// returns false and calls nothing when data is null or has no known "qq.result".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String ACTION_SHARE_TO_QQ = "com.tencent.mobileqq.stub.action.SHARE_TO_QQ";
    private static final int REQUEST_QQ_SHARE = 10103;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError("QQ is not installed"));
            }
            return;
        }
        Intent intent = new Intent(ACTION_SHARE_TO_QQ);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("qq.appId", appId);
        intent.putExtra("qq.params", params);
        try {
            activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(new UiError("could not start QQ"));
            }
        }
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null) {
            return false;
        }
        String result = data.getStringExtra("qq.result");
        if ("complete".equals(result)) {
            JSONObject response = new JSONObject();
            String text = data.getStringExtra("qq.response");
            if (text != null) {
                try {
                    response = new JSONObject(text);
                } catch (JSONException e) {
                    response = new JSONObject();
                }
            }
            if (listener != null) {
                listener.onComplete(response);
            }
            return true;
        }
        if ("cancel".equals(result)) {
            if (listener != null) {
                listener.onCancel();
            }
            return true;
        }
        if ("error".equals(result)) {
            if (listener != null) {
                listener.onError(new UiError(data.getStringExtra("qq.errorMessage")));
            }
            return true;
        }
        return false;
    }
}
