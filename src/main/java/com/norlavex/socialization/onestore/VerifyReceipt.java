package com.norlavex.socialization.onestore;

/**
 * A OneStore receipt verification answer: {"status":..., "detail":..., "message":...}.
 */
public class VerifyReceipt {
    public int status;
    public String detail;
    public String message;
}
