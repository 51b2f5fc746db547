/*
 * Receives raw response bytes from executeGetData; onSuccess ignores them unless overridden.
 */
package com.galvevik.vera.core.rest;

public abstract class RestDataCallback extends ErrorHandler {
    public RestDataCallback(boolean quiet) {
        super(quiet);
    }

    public RestDataCallback() {
        super();
    }

    public void onSuccess(final byte[] data) {}
}
