package com.norlavex.socialization.google.play;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * IabHelper's own negative codes.
 */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    /**
     * Only 0 is success. Every other service code and every negative helper code is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
