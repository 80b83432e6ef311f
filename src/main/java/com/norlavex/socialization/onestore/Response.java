package com.norlavex.socialization.onestore;

/**
 * A OneStore answer: {"result":{"code":..., "txid":..., "receipt":...}}.
 */
public class Response {
    /**
     * Stays null when the answer has no result object.
     */
    public Result result;

    static public class Result {
        public String code;
        public String txid;
        public String receipt;
    }
}
