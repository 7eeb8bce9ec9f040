package com.zenlavik.fnmulticam;

/** An unchecked error of the app's own code, tagged with the class that raised it. */
public class AppException extends RuntimeException {
    public final String tag;

    public AppException(String tag, String message) {
        super(tag + ": " + message);
        this.tag = tag;
    }
}
