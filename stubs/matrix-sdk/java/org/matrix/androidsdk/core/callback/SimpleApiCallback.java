// Stand-in for org.matrix.androidsdk.core.callback.SimpleApiCallback (Matrix Android SDK, not
// served here): an ApiCallback whose methods all have bodies, so a caller overrides only the
// ones it needs; the errors it leaves alone are logged.
package org.matrix.androidsdk.core.callback;

import android.util.Log;

import org.matrix.androidsdk.core.model.MatrixError;

public class SimpleApiCallback<T> implements ApiCallback<T> {
    private static final String LOG_TAG = "SimpleApiCallback";

    public SimpleApiCallback() {
    }

    @Override
    public void onSuccess(T info) {
    }

    @Override
    public void onNetworkError(Exception e) {
        Log.w(LOG_TAG, "network error: " + e.getMessage());
    }

    @Override
    public void onMatrixError(MatrixError e) {
        Log.w(LOG_TAG, "matrix error: " + e.errcode + " " + e.error);
    }

    @Override
    public void onUnexpectedError(Exception e) {
        Log.w(LOG_TAG, "unexpected error: " + e.getMessage());
    }
}
