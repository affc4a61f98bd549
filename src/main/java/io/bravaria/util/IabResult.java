/*
 * Pairs a billing response code with a message; only code 0 counts as success.
 */
package io.bravaria.util;

public class IabResult {
    int mResponse;
    String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the text: (3, "x") gives "x (response: 3)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
