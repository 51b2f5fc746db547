/*
 * Base for callbacks that carry a quiet flag, fixed at construction and false by default, and an
 * empty onError for subclasses to override.
 */
package com.galvevik.vera.core.rest;

/**
 * Error handler
 */
public abstract class ErrorHandler {
    private boolean quiet = false;

    public ErrorHandler() {
        quiet = false;
    }

    public ErrorHandler(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void onError(Exception e) {

    }
}
