package com.norlavex.socialization.components;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * AGS 工具
 */
public class AGSTools {

    /**
     * One-way encoding of a text (MD5, lower-case hex), used for the game's folder under EGLS/.
     *
     * @param text String
     * @return String
     */
    public static String enCode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros that BigInteger drops. A digest starting with byte 0x0f
            // would otherwise give 31 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pay center's host for a server type, read from the system settings file egls.prop
     * (key AGSGlobal.SDK_PROP_NAME_PASSPORT_POLICY + serverType); "" when it is not set.
     *
     * @param serverType int
     * @return String
     */
    public static String getDefaultPassortPolicy(int serverType) {
        String host = AGSHelper.getInstance().getSysPropData().get(AGSGlobal.SDK_PROP_NAME_PASSPORT_POLICY + serverType);
        // A missing key gives "". A set value loses its surrounding spaces.
        return null == host ? "" : host.trim();
    }

}
