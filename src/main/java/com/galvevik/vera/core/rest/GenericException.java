/*
 * Exception for failed REST requests that holds the HTTP status together with an error code and
 * phrase taken from a JSON error body. The two-argument constructor parses the body with Gson into
 * the private IstraException shape. It prefers extendedCode over code and takes message as the
 * phrase, leaving empty strings where fields are absent or the JSON is malformed. The one-argument
 * constructor sets the status to 500 and stores its argument directly as the code.
 */
package com.galvevik.vera.core.rest;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GenericException extends Exception {
    private final int reasonCode;
    private final String istraReasonCode;
    private final String istraReasonPhrase;

    /**
     * Field names match the JSON keys Gson fills. Only extendedCode, code and message are read.
     */
    private class IstraException {
        String code = null;
        String firstMessage = null;
        String exceptionId = null;
        String extendedCode = null;
        String message = null;
    }

    public GenericException(int reasonCode, String additional) {
        super("Request Failed http status code: " + reasonCode);
        this.reasonCode = reasonCode;

        String tmpIstraCode = "";
        String tmpIstraReason = "";

        // With no body, the code and phrase both stay empty and nothing is logged.
        if (additional == null) {
            this.istraReasonCode = tmpIstraCode;
            this.istraReasonPhrase = tmpIstraReason;
            return;
        }

        Logger.w("Format istra error http status code " + reasonCode + " additional: " + additional);

        if (additional != null) {

            try {
                IstraException istraException = new Gson().fromJson(additional, IstraException.class);
                // For example, {"code":"E1","extendedCode":"E1.2","message":"bad"} gives code
                // "E1.2" and phrase "bad"; without extendedCode the code would be "E1".
                if (istraException != null && istraException.extendedCode != null) {
                    tmpIstraCode = istraException.extendedCode;
                } else if (istraException != null && istraException.code != null) {
                    tmpIstraCode = istraException.code;
                }

                if (istraException != null && istraException.message != null) {
                    tmpIstraReason = istraException.message;
                }
            } catch (JsonSyntaxException e) {
                Logger.e(e.getMessage());
            }
        }

        this.istraReasonCode = tmpIstraCode;
        this.istraReasonPhrase = tmpIstraReason;
    }

    /**
     * NEED FOR ISTRA 500 ERROR (MAY BE GET REST ISTRA 500 WITHOUT EXTENDED ERROR)
     *
     * @param additional -- istra extended error
     */
    public GenericException(String additional) {
        super("Request Failed http status code 500");
        this.reasonCode = 500;
        // The argument becomes the code unparsed, and the phrase is always empty.
        this.istraReasonCode = additional;
        this.istraReasonPhrase = "";
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getIstraReasonCode() {
        return istraReasonCode;
    }

    public String getIstraReasonPhrase() {
        return istraReasonPhrase;
    }
}
