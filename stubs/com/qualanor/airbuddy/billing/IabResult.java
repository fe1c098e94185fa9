/*
 * Stand-in for the Google Play in-app billing helper's IabResult (the IAB v3 helper family that
 * com.qualanor.airbuddy.billing names): a billing response code, 0 meaning success, and its message.
 */
package com.qualanor.airbuddy.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message is kept as given, while the helper's IabResult appends a description of the
        // response code.
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
