package com.norlavex.support.utils;

import java.util.regex.Pattern;

/**
 * Format checks on strings.
 */
public class FormatUtil {

    private static final Pattern URL = Pattern.compile("^https?://[^\\s/?#]+\\S*$", Pattern.CASE_INSENSITIVE);

    /**
     * True for an http or https URL; false for null, "" or a file path.
     */
    public static boolean isUrl(String text) {
        return null != text && URL.matcher(text).matches();
    }

}
