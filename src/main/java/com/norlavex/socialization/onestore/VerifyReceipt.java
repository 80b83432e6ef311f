package com.norlavex.socialization.onestore;

/**
 * A OneStore receipt verification answer, as Converter reads it.
 */
public class VerifyReceipt {
}
