/*
 * Fixed configuration constants for the REST layer: server addresses, emergency numbers, help
 * contacts and feature flags. BASE_URL drives login discovery, which sends one concurrent login
 * per entry.
 */
package com.galvevik.vera.core.rest;

import java.util.HashMap;

/**
 * Rest Target Class
 * Change configuration variable only
 */
public class RestTarget {

    // server Location(s)
    public static final String[] BASE_URL = {
            "https://mobile.platform.example"
    };

    // Emergency phone numbers
    public static final String[] EMERGENCIES_NUMBERS = {
            "112",
    };

    // SSPR link
    public static final String SSPR_BASE_URL = "https://mobile.platform.example";

    // Rooted phone detection
    public static final boolean ROOTED_DEVICE_DETECTION_TEST = false;
    public static final boolean ROOTED_DEVICE_DETECTION_PROD = true;

    public static final boolean USE_ACTIVATION_CODE = false;
    public static final boolean SUPPORT_RESTRICTED_APP = false;
    /**
     * Mutable and left empty here.
     */
    public static HashMap<String, String> ACTIVATION_CODES_LIST = new HashMap<>();
    public static final boolean USE_THIRD_LOGIN_PARAMETER = true;

    public static final String HELP_URL = "https://www.vendor-help.example/help.html";
    public static final String CONTACT = "help@vendor-help.example";



    public static final String QUALAROO_API_KEY = "";
    public static final String QUALAROO_SURVEY_ALIAS = "";

    // Restparam for pinning certificates
    // Format is "server_address": {"sha256/ + base64 of sha-256 keys"}
    public static HashMap<String, String[]> PIN_CERTIFICATES = new HashMap<>();
    static {
        // Keys are host names without a scheme, and each value lists the accepted pins in
        // "sha256/" plus base64 form.
        PIN_CERTIFICATES.put(
                "mobile.platform.example",
                new String[] {
                        "sha256/coc3rPoDWeQJJ5l8PxQmn5ffB4qqceVBL13KAvQ3+Ik=",
                });
    }
}
