package com.norlavex.support.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Property files and small values kept in the app's shared preferences.
 */
public class FileUtil {

    private static final String SP_NAME = "egls_support";

    /**
     * Reads the key=value lines of a property file into the map, keeping what it already holds.
     */
    public static void loadPropFile(File file, HashMap<String, String> data) {
        Properties properties = new Properties();
        // A missing or unreadable file is only logged. Entries parsed before a read failure are
        // still copied, and file values replace same-named keys already in the map.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String key : properties.stringPropertyNames()) {
            data.put(key, properties.getProperty(key));
        }
    }

    public static void setSPString(Context context, String key, String value) {
        // commit writes synchronously, so a getSPString right after sees the value.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getSPString(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

}
