package androidx.core.app;

import android.content.Intent;

import com.galvevik.vera.utils.Logger;

/**
 * JobIntentService that survives a stopped job. From Android O the job engine's dequeueWork and
 * completeWork throw SecurityException once the system has stopped the job; the work is then
 * dropped with a warning instead of crashing the process. Sits in this package to override the
 * package-private dequeueWork.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem work;
        try {
            work = super.dequeueWork();
        } catch (SecurityException e) {
            Logger.w("Job already stopped. No more work.", e);
            return null;
        }
        if (work == null) {
            return null;
        }

        return new GenericWorkItem() {
            @Override
            public Intent getIntent() {
                return work.getIntent();
            }

            @Override
            public void complete() {
                try {
                    work.complete();
                } catch (SecurityException e) {
                    Logger.w("Job already stopped. Work not completed.", e);
                }
            }
        };
    }
}
