/*
 * Every IabHelper listener receives one of these; isSuccess holds only for response 0, so any
 * other code, positive or negative, counts as a failure.
 */
package com.alvolia.plugins.android_billing;

/**
 * The outcome of an in-app billing operation: the billing service's response code, or one of
 * IabHelper's own (below zero), with a message.
 */
class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message;
    }

    int getResponse() {
        return this.mResponse;
    }

    String getMessage() {
        return this.mMessage;
    }

    boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Meant for logs, e.g. "IabResult: User canceled. (response: -1005)".
        return "IabResult: " + this.mMessage + " (response: " + this.mResponse + ")";
    }
}
