package com.galvevik.vera;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The system's job scheduler for the app's JobIntentService work (AppUpdateService,
 * PopupPromotingPrecallService...): Robolectric's scheduler keeps the job but drops its work
 * intent, so this shadow keeps the intents and {@link #run} hands them to their service as the
 * system does when the job runs. Used with @Config(shadows = QueuedWork.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** Runs the work queued so far for that service, oldest first; gives how many ran. */
    public static int run(Class<? extends JobIntentService> service) throws Exception {
        List<Intent> due = new ArrayList<>();
        synchronized (WORK) {
            for (Intent i : new ArrayList<>(WORK)) {
                if (service.getName().equals(i.getComponent().getClassName())) {
                    due.add(i);
                    WORK.remove(i);
                }
            }
        }
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent i : due) {
            handle.invoke(Robolectric.buildService(service).create().get(), i);
        }
        return due.size();
    }
}
