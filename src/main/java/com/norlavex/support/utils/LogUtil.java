package com.norlavex.support.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * android.util.Log under one tag, and toasts that may be asked for from any thread.
 */
public class LogUtil {

    private static String tag = "LogUtil";

    public static void setTag(String tag) {
        LogUtil.tag = tag;
    }

    public static void print(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void print(int priority, String msg) {
        // String.valueOf turns a null message into "null" rather than passing null to Log.
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Shows a short toast on the UI thread; callers may be worker threads.
     */
    public static void toast(final Context context, final String msg) {
        if (null == context) {
            return;
        }
        // The toast is posted even when called from the main thread, so it appears after the
        // current main-thread work finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
