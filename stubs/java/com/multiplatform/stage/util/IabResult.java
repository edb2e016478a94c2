/*
 * Stand-in for the Cafe Bazaar in-app billing helper (see IabHelper): the outcome of a billing
 * operation, a response code (0 is success) and a message.
 */
package com.multiplatform.stage.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
