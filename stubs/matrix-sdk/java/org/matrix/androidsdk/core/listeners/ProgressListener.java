// Stand-in for org.matrix.androidsdk.core.listeners.ProgressListener (Matrix Android SDK, not
// served here): progress of a long local task (importing room keys).
package org.matrix.androidsdk.core.listeners;

public interface ProgressListener {
    /** progress items of total are done. */
    void onProgress(int progress, int total);
}
