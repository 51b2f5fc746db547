// Stand-in for org.matrix.androidsdk.core.callback.ApiCallback (Matrix Android SDK, not served
// here): the result of an asynchronous request, delivered on the main thread.
package org.matrix.androidsdk.core.callback;

import org.matrix.androidsdk.core.model.MatrixError;

public interface ApiCallback<T> {
    void onSuccess(T info);

    /** The homeserver could not be reached (or the connection broke). */
    void onNetworkError(Exception e);

    /** The homeserver answered with an error ({errcode, error}). */
    void onMatrixError(MatrixError e);

    /** Anything else (a reply that could not be read, a local failure). */
    void onUnexpectedError(Exception e);
}
