/*
 * Loads the restricted call rules that can be assigned to the current user's extension and
 * delivers them as a Rule array on the EventBus. Results are cached in the static rules array,
 * which fetch posts directly unless force is set or the cache is empty.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class RestrictedCallRules {

    /**
     * Query parameters sent with every GET; the single entry is fixed when the class loads.
     */
    private final static HashMap queries = new HashMap();

    static {
        queries.put("rt", "restrictedCallRules,loadAssignableRestrictedCallRules");
    }

    public static void fetch(final Context context, boolean force) {
        // On every early exit and on request failure, the cached array is posted anyway, so
        // subscribers receive a response, possibly an empty array.
        if (!force && rules != null && rules.length > 0) {
            EventBus.getDefault().post(rules);
            return;
        }

        UserProfile userProfile = UserProfile.getCurrent();
        // Without a profile there is no extension URI to query.
        if (userProfile == null) {
            EventBus.getDefault().post(rules);
            return;
        }

        final String restUri = "/restletrouter/" + userProfile.extension.restUri;
        RestClient.getInstance().executeGet(context, restUri, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success");
                // Gson fills the instance field loadAssignableRestrictedCallRules, which is then
                // copied into the static cache.
                RestrictedCallRules fetched = new Gson().fromJson(reader, RestrictedCallRules.class);
                rules = fetched.loadAssignableRestrictedCallRules;
                EventBus.getDefault().post(rules);
            }

            @Override
            public void onError(final Exception e) {
                Logger.w("Unexpected error retrieving the user Restrictions");
                EventBus.getDefault().post(rules);
            }
        });
    }

    public static class Rule {
        public String label = null;
        public String name = null;
        public String restUri = null;
        public boolean activated = false;
        public boolean applyToVoiceCall = false;
        public boolean applyToSMS = false;
    }

    /**
     * Shared cache that starts as an empty array rather than null.
     */
    static Rule[] rules = new Rule[0];
    Rule[] loadAssignableRestrictedCallRules = new Rule[0];

    public Rule[] getCurrent() {
        return rules;
    }
}
