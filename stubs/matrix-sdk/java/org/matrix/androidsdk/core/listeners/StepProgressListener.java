// Stand-in for org.matrix.androidsdk.core.listeners.StepProgressListener (Matrix Android SDK, not
// served here): the steps of a key-backup restore (computing the key from the passphrase,
// downloading the backed-up keys, importing them), each with its progress in percent.
package org.matrix.androidsdk.core.listeners;

public interface StepProgressListener {
    void onStepProgress(Step step);

    /** One step; toString gives "name s=progress" (progress in percent). */
    final class Step {
        public final String name;
        public final int progress;

        public Step(String name, int progress) {
            this.name = name;
            this.progress = progress;
        }

        @Override
        public String toString() {
            return name + " s=" + progress;
        }
    }
}
