/*
 * Pairs a billing call's response code with a message. Success means exactly code 0, so every
 * other value, the store's positive codes and the helper's negative ones alike, is a failure.
 */
package com.dravefen.googleiap.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int response_;
    private final String message_;

    public IabResult(int in_response, String in_message) {
        response_ = in_response;
        message_ = in_message;
    }

    public int getResponse() {
        return response_;
    }

    public String getMessage() {
        return message_;
    }

    public boolean isSuccess() {
        return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message_ + " (response: " + response_ + ")";
    }
}
