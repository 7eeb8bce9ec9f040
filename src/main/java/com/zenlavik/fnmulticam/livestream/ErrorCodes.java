package com.zenlavik.fnmulticam.livestream;

/**
 * Messages for the error codes of the live services that carry no message of their own.
 */
public final class ErrorCodes {
    public static final int NETWORK = -1;
    public static final int SIGNED_OUT = 401;

    private ErrorCodes() {
    }

    public static String fromCode(int code) {
        if (code == NETWORK) {
            return "Network error. Please check the connection and try again.";
        }
        if (code == SIGNED_OUT) {
            return "Please sign in to the live service again.";
        }
        return "Live service error (" + code + ").";
    }
}
