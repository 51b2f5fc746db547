/*
 * REST path and listener-name constants. Each path is built by string concatenation from
 * BASE_PATH.
 */
package com.galvevik.vera.core.rest;

/**
 *Constants of istra REST API
 */
public class ConstsRest {
    /**
      API MOBILE CONSTS
    */
    public static final String XAPP = "mobileApi";
    public static final String BASE_PATH = "/restletrouter/";

    /**
     * Resolves to "/restletrouter/FilesService/avatar" and, unlike the V2 paths, has no trailing
     * slash.
     */
    public static final String BASE_AVATAR = BASE_PATH + "FilesService/avatar";

    /**
     * Resolves to "/restletrouter/v2/mobile/". Each V2_BASE_* constant below appends one segment
     * and a slash, for example V2_BASE_AUTH becomes "/restletrouter/v2/mobile/auth/".
     */
    public static final String V2_BASE = BASE_PATH + "v2/" + "mobile/";
    public static final String V2_BASE_CONFIG = V2_BASE + "config/";
    public static final String V2_BASE_SERVICE = V2_BASE + "service/";
    public static final String V2_BASE_AUTH = V2_BASE + "auth/";
    public static final String V2_BASE_HISTORY = V2_BASE + "history/";
    public static final String V2_BASE_REALTIME = V2_BASE + "realtime/";
    public static final String V2_BASE_DIRECTORY = V2_BASE + "directory/";
    public static final String V2_BASE_CALL_CONTROL = V2_BASE + "callcontrol/";
    public static final String V2_BASE_MESSAGING = V2_BASE + "messaging/";
    public static final String V2_BASE_MTRXOVERLAY = V2_BASE + "mtrx/";

    /**
     * Nested under the directory path: "/restletrouter/v2/mobile/directory/all/contacts/".
     */
    public static final String V2_BASE_CONTACTS = V2_BASE_DIRECTORY + "all/contacts/";

    /**
     * Plain identifier strings that are not built from the paths above.
     */
    public static final String LISTENER_LOGNOTIFICATION = "historyLogL";
    public static final String LISTENER_TEXTMESSAGES_THREAD = "ChatThreadDetailL";
    public static final String LISTENER_CALLLINE = "CallLines";
    public static final String LISTENER_CONTACTS = "ContactsL";
    public static final String LISTENER_GROUPS = "GroupsL";
    public static final String LISTENER_CONTACT = "ContactL";
    public static final String LISTENER_INFO = "myselfL";

}
