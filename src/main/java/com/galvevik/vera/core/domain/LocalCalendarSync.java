/*
 * Runs as a WorkManager worker that syncs the external calendar about every 3 hours while a
 * network connection is available. setAutomatedSync either schedules the worker as a single named
 * periodic job or cancels that job. On each run, doWork reads the current user profile and calls
 * Calendars.syncExternalCalendar, unless the profile forbids external sync. In that case it
 * switches off both the stored setting and its own schedule.
 */
package com.galvevik.vera.core.domain;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galvevik.vera.core.models.Calendars;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import java.util.concurrent.TimeUnit;

/*Periodic sync of the external calendar*/
public class LocalCalendarSync extends Worker {

    /**
     * The same name is used to enqueue and to cancel the job, so only one periodic sync can exist
     * under it.
     */
    private static final String UNIQUEWORKNAME = "LOCALCALENDAR_SYNCWORK";

    public LocalCalendarSync(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Logger.in();
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.in("hashCode " + hashCode());

        UserProfile profile = UserProfile.getCurrent();
        // A null profile does not stop the sync. Only a loaded profile with the flag explicitly
        // off turns the loop off.
        if (null != profile && !profile.isExternalCalendarSyncAllowed) {
            /*The external sync is not allowed*/
            Logger.d("User sync false. syncExternalCalendar stop");
            //disabling loop
            SettingsCalendar.setAutomatedSync(getApplicationContext(), false);
            // The worker cancels its own unique work, so it will not run again until something
            // calls setAutomatedSync with true.
            setAutomatedSync(getApplicationContext(), false);
            // Success is returned even when stopping, so WorkManager does not retry the run.
            return ListenableWorker.Result.success();
        }

        //Do the sync of the external calendar
        Calendars.syncExternalCalendar(getApplicationContext());

        // Indicate whether the task finished successfully with the Result
        return ListenableWorker.Result.success();
    }

    public static void setAutomatedSync(Context context, boolean schedule) {

        if (schedule) {
            startAutomatedSync(context);
        } else {
            stopAutomatedSync(context);
        }
    }

    private static void startAutomatedSync(Context context) {

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest syncWork = new PeriodicWorkRequest.Builder(LocalCalendarSync.class, 3, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // With KEEP, an already queued job under this name stays as it is. Repeated starts, such
        // as one at each login, therefore do not restart the 3-hour period.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(UNIQUEWORKNAME, ExistingPeriodicWorkPolicy.KEEP, syncWork);
    }

    private static void stopAutomatedSync(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUEWORKNAME);
    }

}
