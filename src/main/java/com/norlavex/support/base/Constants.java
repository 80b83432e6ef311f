package com.norlavex.support.base;

/**
 * Values shared by the support library and the socialization module.
 */
public class Constants {

    /**
     * The manifest's EGLS_PAY_CHANNEL holds one of these ordinals, so the order must not change.
     */
    public enum PayChannel {EGLS, GooglePlay, MyCard, OneStore, Gash}

}
