package com.norlavex.support.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Application-level lookups.
 */
public class AppUtil {

    /**
     * The application's manifest meta-data; an empty Bundle when it has none, so callers can read
     * it unchecked.
     */
    public static Bundle getAppMeta(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A package without meta-data leaves metaData null. That case and a missing package
            // both fall through to a new empty Bundle.
            if (null != info.metaData) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

}
