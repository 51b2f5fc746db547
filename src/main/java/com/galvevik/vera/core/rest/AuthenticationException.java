/*
 * Failed-authentication exception that keeps its numeric reason code and puts it in the message;
 * callers may set the public cookie field.
 */
package com.galvevik.vera.core.rest;

public class AuthenticationException extends Exception {
    private final int reasonCode;
    public String cookie;

    public AuthenticationException(int reasonCode) {
        super("Authentication failed: " + reasonCode);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
