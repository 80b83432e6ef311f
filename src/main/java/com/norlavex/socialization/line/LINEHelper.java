package com.norlavex.socialization.line;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.ResUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LINEHelper {

    private boolean checkState = false;
    private static LINEHelper instance = null;

    public static synchronized LINEHelper getInstance() {
        if (null == instance) {
            instance = new LINEHelper();
        }
        return instance;
    }

    private LINEHelper() {

    }

    /**
     * Needs no setup and sets the ready flag without any condition.
     */
    public void checkState(Activity activity) {
        AGSLogUtil.printDebug("[LINEHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_LINE_SUCCESS + "]");
        checkState = true;
    }

    public boolean isReady() {
        return this.checkState;
    }

    public void requestShare(Activity activity, String title, String content, String filePath, String url) {
        if (isReady()) {
            AGSLogUtil.printDebug("[LINEHelper - requestShare():title = " + title + "]");
            AGSLogUtil.printDebug("[LINEHelper - requestShare():content = " + content + "]");
            AGSLogUtil.printDebug("[LINEHelper - requestShare():filePath = " + filePath + "]");
            AGSLogUtil.printDebug("[LINEHelper - requestShare():url = " + url + "]");
            // Only the presence of LINE's package is checked here; when content, filePath and url
            // are all null, no branch below matches and nothing is sent.
            if (checkInstallation(activity)) {
                // Text is sent when no file and no url are given; a url with a file routes to image
                // sharing (LINE's image message carries no text), and a url alone is sent as text
                // after the content.
                if (null != content && null == filePath && null == url) {
                    shareText(activity, content);
                } else if (null != filePath && null == url) {
                    // Content given with a file is dropped, because only the image path is shared.
                    shareImage(activity, filePath);
                } else if (null != url && null == filePath) {
                    // For example, content "hi" with url "u" sends "hi u", while a null content
                    // sends just "u".
                    shareText(activity, null == content ? url : content + " " + url);
                } else if (null != url) {
                    shareImage(activity, filePath);
                }
            } else {
                // The toast text comes from a string resource looked up by name at runtime.
                Toast.makeText(activity, activity.getString(ResUtil.getStringId(activity, "egls_share_ln_uninstalled")), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void shareText(Activity activity, String content) {
        try {
            // A null content becomes an empty message, so URLEncoder gets a string.
            if (null == content) {
                content = "";
            }
            // The whole message is form-URL-encoded as UTF-8 and appended to the text path of the
            // URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + URLEncoder.encode(content, "utf-8"))));
            if (null != AGSHelper.onAGSShareCallback) {
                // Reports success as soon as the view intent starts, not when LINE
                // confirms the send.
                AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_LINE, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on the platform, so this branch is not expected; if it
            // is reached, no callback fires.
            e.printStackTrace();
        }
    }

    private void shareImage(Activity activity, String filePath) {
        // A null path becomes empty, which names no existing file, so nothing is shared.
        if (null == filePath) {
            filePath = "";
        }
        File file = new File(filePath);
        // Missing paths and directories are skipped with no toast and no callback.
        if (file.exists() && file.isFile()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/image/" + filePath)));
                if (null != AGSHelper.onAGSShareCallback) {
                    AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_LINE, AGSGlobal.AGS_RESULT_SHARE_SUCCESS, "");
                }
            } catch (Exception e) {
                // Any failure to launch, such as no activity handling the URI, is only printed,
                // and no callback fires.
                e.printStackTrace();
            }
        }
    }

    private boolean checkInstallation(Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // is the usual not-installed path.
            if (null != activity.getPackageManager().getPackageInfo("jp.naver.line.android", 0)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

}
