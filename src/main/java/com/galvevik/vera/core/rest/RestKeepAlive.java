/*
 * Polls the server while it is considered unreachable, then triggers a fresh login once the server
 * answers. The static pending flag marks a running loop; RestClient checks it through
 * isServerOnline and checkServerOnLineAndDisplay and refuses requests while it is set. start calls
 * startKeepalive, which schedules a GET of ConstsRest.V2_BASE+"directory" on a one-thread
 * scheduler. The first attempt runs after 3 seconds; if it fails, the retry follows 3 seconds
 * later and every later retry after 15 seconds. A 2xx reply stops the loop and schedules
 * whiteLogin after that same delay. stopKeepAlive clears both the scheduler and pending.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RestKeepAlive {

    /**
     * Set by startKeepalive and cleared only by stopKeepAlive.
     */
    private static boolean pending;
    /**
     * Null whenever no loop is running; stopKeepAlive nulls it so that pending callbacks stop
     * instead of rescheduling.
     */
    private static ScheduledExecutorService scheduler;

    /**
     * Always returns true. With no data network it does nothing; otherwise it starts a loop unless
     * one is already pending. Being synchronized keeps two concurrent start calls from both
     * passing the pending check.
     */
    public synchronized static boolean start() {
        if (!ConnectivityReceiver.isDataNetworkConnected())
            return true;

        if (!pending)
        {
            String url = RestClient.getInstance().normalizeURL(App.getAppContext(), ConstsRest.V2_BASE + "directory");

            RestKeepAlive.startKeepalive(url);
        }
        else
        {
            Logger.i("Start RestKeepAlive already running");
        }

        return true;
    }

    /**
     * Returns true, and starts polling, only when isIPTCOff classifies the response as a server
     * outage; handleError stops processing on true. The context and isWhite arguments are not
     * read.
     */
    public static boolean start(final int code, final String response, final Context context, boolean isWhite) {
        if (isIPTCOff (code, response) ) {
            start();
            return true;
        }

        return false;
    }

    public static void onIPTCResync()
    {
        start();
    }

    /**
     * True only with a data network and no pending loop; unlike checkServerOnLineAndDisplay, it
     * shows no popup.
     */
    public static boolean isServerOnline()
    {
        return ConnectivityReceiver.isDataNetworkConnected() && !pending;
    }

    /**
     * With no network, or with a loop pending, it shows the timeout popup and returns false;
     * otherwise it returns true.
     */
    public static boolean checkServerOnLineAndDisplay()
    {
        if ( !ConnectivityReceiver.isDataNetworkConnected() ) {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_timeout,
                    "",
                    ErrorManager.ErrorLevel.INFO, true);
            return false;
        }

        if ( pending ) {
            Logger.d("RestKeepAlive running");
            // Let's display FYI
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_timeout,
                    "",
                    ErrorManager.ErrorLevel.INFO, true);
        }

        return !pending;
    }

    /**
     * For example, 502 gives true, a 500 whose body contains "ROUTER_ERR_500" gives true, a 500
     * with a null body gives false, and 504 gives false.
     */
    public static boolean isIPTCOff(final int code, final String response)
    {
        return (code == 502) || (code == 503) || (code == 500 && null != response && response.contains("ROUTER_ERR_500"));
    }

    private static void startKeepalive(String url)
    {
        if (pending) {
            Logger.d("KeepAlive already started isScheduler active ? "+((null != scheduler && !scheduler.isShutdown()) ? true : false));
            return;
        }
        // pending is set before anything is scheduled, so callers see the server as offline at
        // once.
        pending = true;

        // A new scheduler is needed after each stop, because stopKeepAlive shuts the old one down
        // and nulls it.
        if (null == scheduler || scheduler.isShutdown())
            scheduler = Executors.newScheduledThreadPool(1);

        final Runnable toSchedule = createKeepAlive(true, null, url);
        // createKeepAlive returns null when no app context exists; stopping then resets pending so
        // that a later start can retry.
        if (null == toSchedule) {
            Logger.w("Unexpected Error. Cannot create keepalive. stop.");
            stopKeepAlive(false);
            return;
        }

        Logger.i("Start keepAlive");
        scheduler.schedule(toSchedule, 3, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a running task while shutdown lets it finish; every call here passes
     * false.
     */
    private static void stopKeepAlive(boolean bForce)
    {
        if (null != scheduler && !scheduler.isShutdown()) {
            if ( bForce )
                scheduler.shutdownNow();
            else
                scheduler.shutdown();
        }

        scheduler = null;
        pending = false;
        Logger.i("stop keep alive. / reset.");
    }

    /**
     * Builds the task that runs whiteLogin on the app's authentication object once the server is
     * back; any exception it throws is only logged.
     */
    private static Runnable createRestart() {

        return new Runnable()
        {
            public void run ()
            {
                try
                {
                    Logger.i("Start Resynchronization/whiteLogin after keepAlive.");
                    ((App)App.getAppContext()).getAuthentication().whiteLogin();
                }
                catch ( final Exception e )
                {
                    Logger.w("WhiteLogin Unexpected error. "+e.getStackTrace());
                }
            }
        };
    }

    /**
     * On a retry, baseRequest is the previous call's request, so every poll re-sends the headers
     * captured when the first request was built.
     */
    private static Runnable createKeepAlive(final boolean bFirst, final Request baseRequest, final String url) {
        // This delay is for the next attempt scheduled from this task's own response or failure: 3
        // seconds after the first task, 15 after each later one.
        final int delay = (bFirst ? 3 : 15);

        final Context context = App.getAppContext();
        if (null == context) {
            Logger.w("App Context null. Low memory? stop.");
            return null;
        }
        final OkHttpClient okClient = RestClient.getInstance().getOkClient();

        Request request = baseRequest;
        if (null == request) {
            final Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            Request.Builder finalReqBuilder = RestClient.getInstance().addHeaders(reqBuilder, false);
            request = finalReqBuilder.build();
        }

        final Request finalRequest = request;

        return new Runnable() {
            public void run() {
                Context context = App.getAppContext();
                if (null == context) {
                    Logger.w("Cannot run properly keepAlive. No context. stop");
                    stopKeepAlive(false);
                    return;
                }

                Credentials credentials = new Credentials();
                // If the user has been logged out in the meantime, the loop ends quietly.
                if (!credentials.getSessionCredentials(context).isLogged()) {
                    Logger.d("Stop Keepalive. not logged anymore.");
                    stopKeepAlive(false);
                    return;
                }

                Logger.i("send a keepAlive Request " + " GET " + url);

                okClient.newCall(finalRequest).enqueue(new Callback()
                {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        // A null or shut-down scheduler means stopKeepAlive ran meanwhile, so no
                        // retry is queued.
                        if ( (null == scheduler) || scheduler.isShutdown() ) {
                            Logger.d("scheduler has been shutdown. Do not try to re-schedule");
                            stopKeepAlive(false);
                            return;
                        }
                        Logger.d("KeepAlive Failure will send a new request in 15 seconds. Timeout");
                        scheduler.schedule(createKeepAlive(false, call.request(), url), delay, TimeUnit.SECONDS);
                    }

                    @Override
                    public void onResponse(final Call call, final Response input) throws IOException {
                        final ResponseBody body = input.body();
                        // The body is read fully and closed so that the connection can be
                        // released; its content is ignored.
                        if ( null != body ) {
                            try {
                                body.string();
                            } catch (final IOException e) {
                                Logger.w("KeepAlive cannot read response body. " + e);
                            } finally {
                                body.close();
                            }
                        }

                        if (input.isSuccessful()) {

                            Logger.i("KeepAlive Detected server alive again. stop keepalive then sync after 15 secs.");
                            stopKeepAlive(false);
                            // A separate scheduler is used because stopKeepAlive just discarded
                            // the polling one; shutting it down right away still lets the already
                            // scheduled restart run, and then frees its thread.
                            final ScheduledExecutorService restartScheduler = Executors.newScheduledThreadPool(1);
                            restartScheduler.schedule(createRestart(), delay, TimeUnit.SECONDS);
                            restartScheduler.shutdown();
                        } else {

                            if ( (null == scheduler) || scheduler.isShutdown() ) {
                                Logger.d("scheduler has been shutdown. Do not try to re-schedule");
                                stopKeepAlive(false);
                                return;
                            }
                            // 401 or 403 means the session has ended: the credentials are cleared,
                            // the state is published and polling stops.
                            if ( input.code() == 401 || input.code() == 403) {
                                Logger.w("WARNING : User logged off. Receive "+input.code()+" on keepalive request. " );
                                credentials.resetCredentials(App.getAppContext());
                                credentials.publishState();
                                stopKeepAlive(false);
                                return;
                            }
                            Logger.i("KeepAlive will send a new request in 15 seconds Error code : "+input.code());

                            Runnable runnable = createKeepAlive(false, call.request(), url);
                            if (null == runnable) {
                                Logger.w("Error creating runnable. stop keepalive.");
                                stopKeepAlive(false);
                                return;
                            }

                            scheduler.schedule(runnable, delay, TimeUnit.SECONDS);
                        }
                    }
                });
            }
        };
    }

}
