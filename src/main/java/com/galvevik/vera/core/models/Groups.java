/*
 * Loads group summaries from the Group resource, keeps only ACDGroup entries, counts those where
 * the user is an active member, caches the result and posts it as a sticky EventBus event. fetch
 * first makes sure a realtime listener named "GroupsL" is installed. Once installed, the GET
 * carries that listener name. If installation fails, a plain GET is sent instead. When the
 * listener is already ready, the cached instance is reposted unless an HTTP reload is forced or
 * nothing is cached. GroupSummary.switchLoginOperator toggles the user's membership of one group.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Groups {


	/**
	 * Taken from the response; ACD filtering runs only when it is positive, and it is not changed
	 * after filtering.
	 */
	public int count = 0;
    /**
     * Starts from the parsed value and is incremented once for each ACD group where activeMember
     * is true.
     */
    public int countGroupsActive = 0;
	public GroupSummary results[] = new GroupSummary[0];
	

    private static final String URL_GROUPS = ConstsRest.V2_BASE_CONFIG.concat("Group");
    private static final String GROUP_TYPE_ACD = "ACDGroup";


	public class GroupSummary {
        public String label;
		public boolean active;
		public boolean activeMember;
		public String restUri_GroupInfo;
		public String urlPhoto;
		public int nbClientsInQueue;
		public int nbOperators;
		public int nbLoggedOperators;
		public int nbInPauseOperators;
		public int nbInSyndicalPauseOperators;
		public String groupType;


        /**
         * Posts to logoutUser when activeMember is true, otherwise to loginUser, with no body.
         * activeMember is not changed locally, and errors are only logged.
         */
        public void switchLoginOperator(Context appContext) {

            String restLocation = "/restletrouter/".concat(this.restUri_GroupInfo).concat(this.activeMember ? "/logoutUser" : "/loginUser");
            RestClient.getInstance().executePost(appContext, restLocation, null, null, new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    super.onSuccess(reader);
                }

                @Override
                public void onError(Exception e) {
                    Logger.w("Unexpected error on group login/logout operator.");
                }
            });
        }
	}
	
	private static Groups instance = null;

	/**
	 * When isListener is true, the query adds listenerName=GroupsL, which ties the request to the
	 * realtime listener.
	 */
	private static void getData(Context context, boolean isListener) {
        String resourceUrl = Groups.URL_GROUPS;
        Map<String,String> args = null;
        if (isListener) {
            args = new HashMap<>();
            args.put("listenerName", "GroupsL");
        }

		RestClient.getInstance().executeGet(context, resourceUrl, args, new RestCallback() {

			@Override
			public void onSuccess(Reader reader) {
                String responseBody = null;
                try {
                    // The body is read into a string first so that it can be logged when parsing
                    // returns null or throws.
                    responseBody = Strings.getStringFromReader(reader);
                    Groups rwGroups = new Gson().fromJson(responseBody, Groups.class);
                    if (rwGroups == null) {
                        Logger.i("Groups is null. Unexpected. Response body [" + responseBody + "] ");
                        rwGroups = new Groups();
                    }

                    // Example: results [ACD active member, ACD not a member, other type] leaves
                    // two results and countGroupsActive 1.
                    if (rwGroups.count > 0) {

                        // Copied into a LinkedList because the list from Arrays.asList has a fixed
                        // size and does not support remove.
                        List<GroupSummary> listGroups = new LinkedList<>(Arrays.asList(rwGroups.results));

                        //Keep only ACD groups and count the active ones
                        for (GroupSummary c : rwGroups.results) {
                            if (!GROUP_TYPE_ACD.equals(c.groupType)) {
                                listGroups.remove(c);
                            } else {
                                if (c.activeMember) {
                                    rwGroups.countGroupsActive++;
                                }
                            }
                        }
                        // The array is replaced only when at least one entry was removed.
                        if (listGroups.size() < rwGroups.results.length) {
                            rwGroups.results = listGroups.toArray(new GroupSummary[]{});
                        }
                    }

                    instance = rwGroups;

                    EventBus.getDefault().postSticky(rwGroups);

                } catch (Exception e) {
                    // On any exception nothing is posted and the cached instance stays as it was.
                    Logger.i("Unexpected error retrieving groups. body [" + responseBody + "] error :" + e.getMessage());
                }
			}
		});

	}

    /**
     * forceHttp only matters when the listener is already ready; otherwise the realtime callbacks
     * always load over HTTP.
     */
    public static void fetch(final Context context, boolean forceHttp) {
        RealtimeListeners rt = ((App)context.getApplicationContext()).getRealtimeListeners();
        if (!rt.isListenerReady("GroupsL")) {
            rt.addListener("GroupsL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    //WARNING Do not store instance , in case the rt create the initial request and http send an event.
                    getData(context, true);
                }
                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime");
                    //WARNING Do not store instance , in case the rt create the initial request and http send an event.
                    getData(context, false);
                }
            });
        } else {
            //Get data
            if (forceHttp || instance == null)
                getData(context, true);
            else
                EventBus.getDefault().postSticky(instance);
        }

    }

    /**
     * Removes the realtime listener; a failure is only logged, and the cached instance is kept.
     */
    public static void destroyRealtime(Context context) {
        RealtimeListeners rt = ((App) context.getApplicationContext()).getRealtimeListeners();
        rt.removeListener("GroupsL", new RealtimeListeners.RTCallback() {
            @Override
            public void realtimeSuccess(String listenerName) {
            }

            @Override
            public void realtimeFailed(String listenerName, String reason) {
                Logger.d("Realtime Groups not correctly removed");
            }
        });

    }
}
