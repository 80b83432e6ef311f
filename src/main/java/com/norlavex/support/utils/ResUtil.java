/*
 * Looks up resource ids by name and type in the app's own package, so resources can be reached
 * when only their names are known. Each public getter passes one fixed type to the shared lookup.
 */
package com.norlavex.support.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package.
 */
public class ResUtil {

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists, so callers
     * get 0 rather than an exception for a missing name.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
