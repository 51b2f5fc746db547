/*
 * Throttles requests. The first one runs at once and blocks further ones. While blocked, only the
 * latest request is kept and it replaces earlier ones; unBlock runs that kept request, which
 * blocks again.
 */
package com.galvevik.vera.core;

import com.galvevik.vera.utils.Logger;

public class RequestBlockBuffer {
    private boolean mIsBlocked = false;
    private Call mLastRequest = null;

    public void queueRequest(Call call) {
        if (mIsBlocked) {
            if (mLastRequest != null) {
                Logger.d("request skipped");
            }
            mLastRequest = call;
        } else {
            call.call();
            mLastRequest = null;
            mIsBlocked = true;
        }
    }

    public void unBlock() {
        mIsBlocked = false;

        if (mLastRequest != null) {
            queueRequest(mLastRequest);
        }
    }

    public interface Call {
        void call();
    }
}
