package com.galvevik.vera.core.domain;

import android.content.Context;

import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installs and removes realtime event listeners.
 * Installed listener names are kept in a shared list, so the endpoint is not called twice
 * for a listener with the same name. Before each call we check the name.
 */

public class RealtimeListeners {

    /**
     * Static, so every instance shares one cache of installed names. A destroy on any instance
     * clears it for all.
     */
    private static List<String> listeners = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Weak so this object does not keep the Context alive. get() may return null once it is
     * collected, and that null is passed on to the calls below.
     */
    private WeakReference<Context> contextWeakReference;

    /**
     * Constructor
     * @param context Context
     */
    public RealtimeListeners(Context context) {
        Logger.in();
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * Callbacks
     */
    public interface RTCallback {
        void realtimeSuccess(String listenerName);
        void realtimeFailed(String listenerName, String msg);
    }

    public void destroy() {
        Logger.in("Listeners are cleared");
        // Clears only the local cache. Nothing is removed on the server, so a later addListener
        // posts again.
        listeners.clear();
    }

    /**
     * Add one single listener
     * @param listenerName Listener name
     * @param callback callback
     */
    public void addListener(final String listenerName, final RTCallback callback) {
        final Credentials credentials = new Credentials();
        // When not logged in, the callback is never invoked.
        if (!credentials.getSessionCredentials(contextWeakReference.get()).isLogged()) {
            // No authentication process, no listener then :- )
            Logger.w("Discard add listener (user not logged) :" + listenerName) ;
            return ;
        }

        String url = ConstsRest.V2_BASE_REALTIME.concat("EventListener");
        // A name is cached only after its POST succeeds, so calls made while one is still in
        // flight also post.
        if (listeners.contains(listenerName)) {
            // No need to re-install
            Logger.d("This listener already added");
            // For an already cached name, success is reported synchronously, before this method
            // returns.
            if (callback != null) callback.realtimeSuccess(listenerName);
            return ;
        }

        String content = "{\"name\": \"".concat(listenerName).concat("\"}");

        RestClient.getInstance().executePost(contextWeakReference.get(), url, null, content, new RestCallback() {
            @Override
            public void onSuccess(Reader deserializeToReader) {
                Logger.d("Listener added : " + listenerName);

                // Stored in the cache
                listeners.add(listenerName);

                if (callback != null) callback.realtimeSuccess(listenerName);
            }

            @Override
            public void onError(Exception e) {
                // No realtime on main page
                Logger.w("Listener not installed. No realtime on main page: " + e.getMessage());
                if (callback != null) callback.realtimeFailed(listenerName, e.getMessage());
            }
        });

    }

    /**
     * Remove listener
     * @param listenerName listener name
     * @param callback callback
     */
    public void removeListener(final String listenerName, final RTCallback callback) {
        // The DELETE is sent even if the name is not cached.
        String url = ConstsRest.V2_BASE_REALTIME.concat("EventListener") + "/"+ listenerName;

        RestClient.getInstance().executeDelete(contextWeakReference.get(), url, null, new RestCallback() {
            @Override
            public void onSuccess(Reader deserializeToReader) {
                Logger.d("Listener removed : " + listenerName);
                // Removed from the cache only on success. After an error the name stays cached and
                // isListenerReady keeps returning true.
                listeners.remove(listenerName);

                if (callback != null) callback.realtimeSuccess(listenerName);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Listener not installed. No realtime on main page: " + e.getMessage());
                if (callback != null) callback.realtimeFailed(listenerName, e.getMessage());
            }
        });

    }

    /**
     * Get status
     * @return True only if listener was installed
     */
    public boolean isListenerReady(String listener) {
        // Reflects the local cache of successful adds, not a query to the server.
        return listeners.contains(listener);
    }
}
