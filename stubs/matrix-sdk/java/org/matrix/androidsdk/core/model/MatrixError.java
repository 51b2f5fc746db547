// Stand-in for org.matrix.androidsdk.core.model.MatrixError (Matrix Android SDK, not served here):
// an error reply of the homeserver, {errcode, error}, with the HTTP reason and the raw body.
package org.matrix.androidsdk.core.model;

public class MatrixError extends Exception {
    public static final String UNKNOWN_TOKEN = "M_UNKNOWN_TOKEN";
    public static final String NOT_FOUND = "M_NOT_FOUND";
    public static final String UNKNOWN = "M_UNKNOWN";

    public String errcode;
    public String error;
    /** The HTTP reason phrase (or status) of the reply. */
    public String mReason;
    /** The reply body as received. */
    public String mErrorBodyAsString;
    /** The HTTP status, 0 when the error was made locally. */
    public int mStatus;

    public MatrixError(String errcode, String error) {
        super(error);
        this.errcode = errcode;
        this.error = error;
    }

    @Override
    public String getMessage() {
        return error != null ? error : errcode;
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "MatrixError{" + errcode + ", " + error + ", status " + mStatus + "}";
    }
}
