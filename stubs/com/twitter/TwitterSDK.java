// Stand-in for the Twitter SDK: TwitterSDK. There is no Twitter server here, so post() hands the
// post to the Twitter app ("com.twitter.android") with an Intent.ACTION_SEND started from the
// activity given at sdkInitialize: EXTRA_TEXT is the non-empty parts of title, text and url joined
// by a space; type "text/plain", or "image/*" with EXTRA_STREAM Uri.fromFile(file) when filePath
// names an existing file. The listener hears onPost(0, "") when handed over, and onPost(2, reason)
// when not initialised, the Twitter app is not installed, or startActivity threw.
package com.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class TwitterSDK {

    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private static Activity activity;
    private static OnTwitterPostListener listener;

    private TwitterSDK() {
    }

    public static void sdkInitialize(Activity act, String key, String secret, String callbackUrl,
            OnTwitterPostListener postListener) {
        activity = act;
        listener = postListener;
    }

    public static void post(String title, String text, String filePath, String url) {
        if (activity == null) {
            answer(2, "Twitter SDK is not initialised");
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            answer(2, "Twitter app is not installed");
            return;
        }
        StringBuilder message = new StringBuilder();
        for (String part : new String[] { title, text, url }) {
            if (part != null && part.length() > 0) {
                if (message.length() > 0) {
                    message.append(' ');
                }
                message.append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(TWITTER_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        File file = filePath == null || filePath.length() == 0 ? null : new File(filePath);
        if (file != null && file.isFile()) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/*");
        } else {
            intent.setType("text/plain");
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            answer(2, "could not start the Twitter app: " + e.getMessage());
            return;
        }
        answer(0, "");
    }

    private static void answer(int resultCode, String message) {
        if (listener != null) {
            listener.onPost(resultCode, message);
        }
    }
}
