package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.utils.Logger;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

/**
 * Matrix callback that logs each outcome under the tag naming the operation ("Mtrx Session
 * logout", "Enabling basic crypto"...). Subclasses override what they act on and call super to
 * keep the log line.
 *
 * The tag stays private: anonymous subclasses in MtrxRoom assign their outer fields name and
 * topic, which a visible inherited field would shadow.
 */
public class MtrxApiCallback<T> implements ApiCallback<T> {

    private final String tag;

    public MtrxApiCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSuccess(T info) {
        Logger.d(tag + " success " + info);
    }

    @Override
    public void onNetworkError(Exception e) {
        Logger.w(tag + " network error " + e.getMessage());
    }

    @Override
    public void onMatrixError(MatrixError e) {
        Logger.w(tag + " matrix error " + e.errcode + " " + e.mErrorBodyAsString);
    }

    @Override
    public void onUnexpectedError(Exception e) {
        Logger.e(tag + " unexpected error " + e.getMessage());
    }
}
