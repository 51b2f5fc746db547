/*
 * Authentication callback whose onSuccess takes a cookie and an API host and does nothing unless
 * overridden.
 */
package com.galvevik.vera.core.rest;

public abstract class AuthenticationCallback extends ErrorHandler{

    void onSuccess(String vCookie, String apiHost) {
        
    }


}
