// Stand-in for org.matrix.androidsdk.core.callback.SuccessErrorCallback (Matrix Android SDK, not
// served here): a result or a failure, delivered on the main thread.
package org.matrix.androidsdk.core.callback;

public interface SuccessErrorCallback<T> {
    void onSuccess(T info);

    void onUnexpectedError(Exception e);
}
