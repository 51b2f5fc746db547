/*
 * REST callback base whose onSuccess receives a Reader over the response. Both handlers are empty,
 * and the no-argument constructor leaves quiet false.
 */
package com.galvevik.vera.core.rest;

import java.io.Reader;

public abstract class RestCallback extends ErrorHandler {

    public RestCallback(boolean quiet) {
        super(quiet);
    }

    public RestCallback() {
    }

    public void onSuccess(Reader reader) {

    }

    public void onError(Exception e) {

    }
}
