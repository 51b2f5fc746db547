/*
 * Loads pages of contacts from a REST directory and publishes each result, or a failure marker, as
 * an EventBus event rather than returning it. The public fetch methods pick a list URL and request
 * type, make sure a realtime listener is registered, and then call getData, which builds the query
 * and posts the parsed page. A posted page keeps its URL, queries and request type, so later calls
 * (getNext, getRefresh, setRealtimeOnRange) can rebuild requests from it. Successful loads also
 * post an EventRealtimeActive that describes the request to reuse when refreshing. The class also
 * looks up a contact by number and imports a local contact with an optional avatar upload.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Contacts {

    /**
     * Links to the following and preceding pages, filled from the response JSON by Gson; null
     * means there is no such page.
     */
    public String next = null;
    public String prev = null;
    /**
     * Set by the client after parsing, not taken from the response: current, queries, typeRequest
     * and the flags below let subscribers tell which request a posted object answers and let it be
     * repeated.
     */
    public String current = null;
    public boolean isRefresh = false;
    public int count;
    public Contact[] items;
    public Map<String, String> queries = null;
    public boolean failedFetch = false;
    public int typeRequest = -1;
    public boolean isInitialRequest = true;

    /**
     * Page size sent as the "length" query on first requests, and the page span used by
     * setRealtimeOnRange.
     */
    public static final int LENGTH = 50 ;

    /**
     * Tag copied into every posted result so subscribers can route it; getRefresh only reuses an
     * event whose tag matches.
     */
    public static final int TYPE_REQUEST_ALL = 0 ;
    public static final int TYPE_REQUEST_FAVORITES = 1;
    public static final int TYPE_REQUEST_VIP = 2;
    public static final int TYPE_SEARCH_ONALL = 3;

    private static final String URL_FAVORITE  = ConstsRest.V2_BASE_DIRECTORY.concat("favorites/contacts");
    private static final String URL_ALL  = ConstsRest.V2_BASE_DIRECTORY.concat("all/contacts");
    private static final String URL_VIP = ConstsRest.V2_BASE_DIRECTORY.concat("vip/contacts");

    /**
     * Queries are built only for first requests; a next-page request relies on the link, which
     * already carries its own query, so the map stays empty. listenerName asks the server to
     * attach realtime updates to this request.
     */
    private static void getData(final Context context, final String url, final boolean realtime, final int typeRequest, boolean isNextRequest, final String search) {
        Map<String, String> map = new HashMap<>();
        if ( !isNextRequest ) {
            if (realtime) {
                map.put("listenerName", "ContactsL");
            }
            if ( !TextUtils.isEmpty( search ) ) {
                map.put("search" , search);
            }
            map.put("length", Contacts.LENGTH + "");
        }
        // Empty only for next-page requests, because a first request always adds "length"; such
        // pages are posted with null queries.
        final Map<String, String> finalQueries = map.size() > 0 ? map : null;
        final boolean finalIsNextRequest = isNextRequest;

        RestClient.getInstance().executeGet(context, url, map, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Contacts contacts;
                try {
                    // Gson fills the public fields by name, and the request context is stamped on
                    // after parsing.
                    contacts = new Gson().fromJson(response, Contacts.class);
                    contacts.typeRequest = typeRequest;
                    contacts.current = url;
                    contacts.queries = finalQueries;
                    contacts.isInitialRequest = !finalIsNextRequest;
                } catch (JsonSyntaxException e) {
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = typeRequest;
                    contacts.isInitialRequest = !finalIsNextRequest;
                    Logger.w("Unexpected error parsing contacts. " + e.getStackTrace());
                }
                EventBus.getDefault().post(contacts);
                // Posted even after a parse failure, recording the URL and queries that getRefresh
                // can reuse.
                EventBus.getDefault().post(new EventRealtimeActive(url, finalQueries, typeRequest));
            }

            @Override
            public void onError(Exception e) {
                Logger.i("Error get Contacts. " + e);
                // On a network error no EventRealtimeActive is posted, only the failure marker.
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                contacts.typeRequest = typeRequest;
                contacts.isInitialRequest = !finalIsNextRequest;
                EventBus.getDefault().post(contacts);
            }
        });
    }

    /**
     * When "ContactsL" is not ready yet, the fetch is deferred until the listener reports back.
     * Success fetches with realtime on; failure fetches without it, so a page is still requested
     * either way.
     */
    private static void fetch(final Context context, final String url, final int typeRequest, final String toSearch) {
        RealtimeListeners realtimeListeners = ((App)context.getApplicationContext()).getRealtimeListeners();
        if (!realtimeListeners.isListenerReady( "ContactsL" )) {
            realtimeListeners.addListener( "ContactsL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String msg) {
                    Contacts.getData(context, url, true, typeRequest, false, toSearch);
                }

                @Override
                public void realtimeFailed(String broadcastReceiverName, String msg) {
                    Logger.w("RealTime on contact is not effective: " + msg);
                    Contacts.getData(context, url, false, typeRequest, false, toSearch);
                }
            });
        } else {
            Contacts.getData(context, url, true, typeRequest, false, toSearch);
        }

    }

    public static void fetchFavorites( final Context context) {
        fetch (context, URL_FAVORITE, TYPE_REQUEST_FAVORITES, null);
    }

    public static void fetchVip( final Context context) {
        fetch (context, URL_VIP, TYPE_REQUEST_VIP, null);
    }

    public static void fetchAll( final Context context ) {
        fetch (context, URL_ALL, TYPE_REQUEST_ALL, null);
    }

    public static void fetchSearch( final Context context, final String toSearch ) {
        fetch (context, URL_ALL, TYPE_SEARCH_ONALL , toSearch);
    }

    /**
     * Skips listener registration and never asks for realtime updates.
     */
    public static void fetchSearchNoRealtime( final Context context, final String toSearch ) {
        Contacts.getData(context, URL_ALL, false, TYPE_SEARCH_ONALL, false, toSearch);
    }

    public static boolean hasNext (Contacts contacts) {
        return contacts !=null && contacts.next != null;
    }

    /**
     * With no next link, a bare failure object is posted with no request type, so the subscriber
     * is still answered. Otherwise the link is appended to the router prefix and the previous
     * request type is kept.
     */
    public static void getNext(final Context context, Contacts contacts) {
        if (!hasNext(contacts)) {
            Contacts contcats = new Contacts();
            Logger.w("WT?  next cannot be executed on null !");
            contcats.failedFetch = true;
            EventBus.getDefault().post(contcats);
            return;
        }
        getData(context, "/restletrouter/" + contacts.next, false, contacts.typeRequest, true, null);
    }

    /**
     * The realtime event is used only when its request type matches the current list, so an event
     * from another list (for example favorites while showing VIP) falls back to the list's own URL
     * and queries. Results are posted with isRefresh true.
     */
    public static void getRefresh(final Context context, final Contacts currentContacts, EventRealtimeActive event) {
        String url;
        Map<String, String> queries;
        int typeRequest;
        if ( event != null && event.typeRequest == currentContacts.typeRequest ) {
            url = event.url;
            queries = event.queries;
            typeRequest = event.typeRequest;
        } else {
            url = currentContacts.current;
            queries = currentContacts.queries;
            typeRequest = currentContacts.typeRequest;
        }
        final String finalUrl = url;
        final Map<String, String> finalQueries = queries;
        final int finalTypeRequest = typeRequest;

        RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Contacts contacts;
                try {
                    contacts = new Gson().fromJson(response, Contacts.class);
                    contacts.typeRequest = finalTypeRequest;
                    contacts.current = finalUrl;
                    contacts.queries = finalQueries;
                    contacts.isRefresh = true;
                } catch (JsonSyntaxException e) {
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = finalTypeRequest;
                    contacts.isRefresh = true;
                    Logger.w("Unexpected error parsing contacts. " + e.getStackTrace());
                }
                EventBus.getDefault().post(contacts);
                EventBus.getDefault().post( new EventRealtimeActive(finalUrl, finalQueries, finalTypeRequest) );
            }

            @Override
            public void onError(Exception e) {
                Logger.i("Error get Contacts. " + e);
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                // Equals finalTypeRequest here, since the event branch only runs when both types
                // match.
                contacts.typeRequest = currentContacts.typeRequest;
                contacts.isRefresh = true;
                EventBus.getDefault().post(contacts);
            }
        });
    }

    /**
     * Restart realtime at offset specified by parameter.
     * Eventually not install realtime if the offset position is in between the offset of currently realtime actives
     */
    public static void setRealtimeOnRange( final Context context, final Contacts contacts, final int offset) {
        // Filled from the page link's query string and then sent, with a new offset, as the
        // realtime request.
        Map<String, String> queries = new HashMap<>();
        if (contacts == null) {
            Logger.i("Contact is null. discard");
            return;
        }
        // The next link is preferred; with neither link there is no range to move, and nothing is
        // sent.
        String nextOrPrev = contacts.next!=null ? contacts.next : contacts.prev;
        if (nextOrPrev == null) {
            Logger.d("Realtime already installed");
            return;
        }

        URI uri = null;
        try {
            uri = new URI(nextOrPrev);
        } catch (Exception e) {
            Logger.w("URI invalid " + e.getMessage());
        }
        
        if (uri == null) {
            Logger.d("uri is malformed ? realtime cannot be installed. Unexpected");
            return;
        }

        String query = uri.getQuery();

        Logger.d("query" + query);

        // A link with no query yields no entries, so lastOffset and lastEnd below both become 0
        // and the request is always sent.
        String[] split = TextUtils.isEmpty(query) ? new String[0] : query.split("&");

        for (String s1 : split) {
            String[] s2 = s1.split("=");
            queries.put(s2[0], s2[1]);
        }

        // With a next link its offset is taken as is; with only a prev link one page is added.
        // Example: prev with offset=50 gives 100, and next with offset=100 also gives 100.
        int lastOffset = queries.get("offset") == null
                ? 0 : (contacts.next == null ? Integer.parseInt(queries.get("offset")) + LENGTH
                : Integer.parseInt(queries.get("offset")));
        // end of the range covered by the active realtime (0 when no length is known)
        int lastEnd = queries.get("length") == null ? 0 : Integer.parseInt(queries.get("length")) + lastOffset;
        // Reinstall when the requested offset lies before that point or at or beyond lastEnd, or
        // when the known range is shorter than one page (no length gives lastEnd 0, so this always
        // holds). With lastOffset 100 and lastEnd 150, offset 120 is skipped and offset 80 reinstalls.
        if (offset < lastOffset || offset >= lastEnd || lastOffset + LENGTH > lastEnd) {

            // Only offset is replaced; length and any other parameters from the link are sent
            // again unchanged.
            queries.put("offset", offset + "");

            // The link's path is resolved under the same router prefix that getNext uses.
            final String url = "/restletrouter/" +uri.getPath();
            RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
                @Override
                public void onSuccess(Reader response) {
                    Logger.d("Realtime installed");
                    // The event carries the rebuilt queries, so a later getRefresh of the same
                    // type requests this range.
                    EventBus.getDefault().post( new EventRealtimeActive(url, queries, contacts.typeRequest) );
                }

                @Override
                public void onError(Exception e) {
                    Logger.w( "Realtime not installed" );
                }
            });
        } else {
            Logger.d("Realtime already installed");
        }

    }

    /**
     * Asks for at most two matches from offset 0 and publishes only the first. When there is no
     * match, a parse error or a network error, nothing is posted, so subscribers must not wait for
     * an answer.
     */
    public static void fetchSearchNumber( final Context context, final String targetNumber) {

        Map<String, String> map = new HashMap<>();
        map.put("length", "2");
        map.put("offset", "0");
        map.put("search", targetNumber);

        RestClient.getInstance().executeGet(context, URL_ALL, map, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                try {
                    Contacts contacts = new Gson().fromJson(response, Contacts.class);
                    if (contacts.items != null && contacts.items.length> 0) {
                        EventContactByNumberFound found = new EventContactByNumberFound(targetNumber, contacts.items[0]);
                        EventBus.getDefault().post(found);
                    }

                } catch (JsonSyntaxException e) {
                    Logger.w ("JSON exception" + e.getMessage());
                }

            }
            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
            }
        });

    }

    /**
     * Removes the shared "ContactsL" listener only if it is ready. A later fetch will register it
     * again.
     */
    public static void stopRealtime(Context context) {
        RealtimeListeners realtimeListeners = ((App)context.getApplicationContext()).getRealtimeListeners();
        if (realtimeListeners.isListenerReady( "ContactsL")) {
            realtimeListeners.removeListener( "ContactsL", null);
        }
    }

    /**
     * Marks the contact's provider before it is serialized, so the value is sent to the server.
     */
    public static void importLocalContact(Contact.PrivateInfo privateInfo, final String originalUrlPhoto) {
        privateInfo.externalProvider = "Android-Vera";
        // The serialized info is wrapped in an object under the key "privateInfo" to form the POST
        // body.
        String json = "{\"privateInfo\" :" + new Gson().toJson(privateInfo) + "}";

        RestClient.getInstance().executePost(App.getAppContext(), URL_ALL, null, json , new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // The server's copy of the new contact is what gets posted, not the local
                // privateInfo.
                final Contact contact = new Gson().fromJson(response, Contact.class);
                // Without a photo the contact is posted at once. With one, the avatar is uploaded
                // first and the contact is posted once the upload finishes, whether it succeeds or
                // fails.
                if (originalUrlPhoto != null) {
                    AvatarUtils.uploadContactAvatar(App.getAppContext(), contact,  Uri.parse(originalUrlPhoto), new RestCallback() {
                        @Override
                        public void onSuccess(Reader response) {
                            if (response !=null) {

                                try {
                                    // A returned urlPhoto replaces publicInfo with a new object
                                    // holding only that URL. A response without a usable urlPhoto
                                    // is caught and logged, and the contact is still posted.
                                    JsonElement jsonElement = new JsonParser().parse(response);

                                    String url = jsonElement.getAsJsonObject().get("urlPhoto").getAsString();
                                    if (!TextUtils.isEmpty(url)) {
                                        contact.publicInfo = new Contact.PublicInfo();
                                        contact.publicInfo.urlPhoto = url;
                                    }


                                } catch (Exception e) {
                                    Logger.w("Error loading import contact picture");
                                }
                            }
                            EventBus.getDefault().post(contact);
                        }

                        @Override
                        public void onError(Exception e) {
                            super.onError(e);
                            EventBus.getDefault().post(contact);
                        }
                    });

                } else {
                    EventBus.getDefault().post(contact);
                }
            }
            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
                super.onError(e);
            }
        });
    }

    /**
     * Class Events below
     * */

    public static class EventRealtimeActive {
        final String url;
        final Map<String, String> queries;
        final int typeRequest;
        public EventRealtimeActive (String url, Map<String, String> queries, int typeRequest) {
            this.url = url;
            this.queries = queries;
            this.typeRequest = typeRequest;
        }
    }

    /**
     * Pairs the searched number with the first matching contact returned by fetchSearchNumber.
     */
    public static class EventContactByNumberFound {
        public final String phoneNumber;
        public final Contact contactFound;
        public EventContactByNumberFound (String phoneNumber, Contact contactFound) {
            this.phoneNumber = phoneNumber;
            this.contactFound = contactFound;
        }
    }

}
