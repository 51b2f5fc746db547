/*
 * Fetches one page of voicemail history and publishes it as a sticky EventBus event. After Gson
 * parses the response, entries without a contact URI are filled with a photo URL and label from a
 * local contact lookup by callback number, and offset is overwritten with the requested value. A
 * network error, unparsable JSON or a null parse instead publishes an empty Voicemails with
 * failedFetch set, so each request ends in one sticky Voicemails post.
 */
package com.galvevik.vera.core.models.voicemail;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Voicemails {
    private static final String url = ConstsRest.V2_BASE_HISTORY.concat("Voicemail");
    /**
     * Set only locally by sendFailedVoicemails, to tell subscribers that the fetch failed.
     */
    public boolean failedFetch = false;
    public int offset;
    public int count;
    /**
     * Stays null when the response has no items, and addLocalInformation then leaves the object as
     * it is.
     */
    public VoicemailDetail items[];

    /**
     * For example, length 20 and offset 40 send the query parameters offset=40 and length=20.
     */
    public static void fetch(final Context context, final int length, final int offset) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("offset", Integer.toString(offset));
        params.put("length", Integer.toString(length));

        RestClient.getInstance().executeGet(context, url, params, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success");
                String body = null;
                try {
                    body = Strings.getStringFromReader(reader);
                    Voicemails vm = new Gson().fromJson(body, Voicemails.class);

                    if (vm != null) {
                        addLocalInformation(vm);
                        // Subscribers see the offset they asked for, whatever the response held.
                        vm.offset = offset;
                        // Sticky, so a subscriber registering later still receives the last page.
                        // Each post replaces the previous sticky Voicemails.
                        EventBus.getDefault().postSticky(vm);
                    } else {
                        Voicemails.sendFailedVoicemails();
                    }

                } catch (Exception e) {
                    Logger.e("Invalid json on Get Voicemails. body " + body + " error : " + e.getMessage());
                    Voicemails.sendFailedVoicemails();
                }

            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                sendFailedVoicemails();
            }
        });
    }

    private static void sendFailedVoicemails() {
        Voicemails vm = new Voicemails();
        vm.failedFetch = true;
        EventBus.getDefault().postSticky(vm);
    }

    /** return the local information based on the remote information **/
    private static Voicemails addLocalInformation(Voicemails vm) {
        // Changes the items in place and returns the same object. The elapsed time of the lookups
        // is logged.
        long timeBegin = System.currentTimeMillis();
        if (vm == null || vm.items == null)
            return vm;

        for (VoicemailDetail current : vm.items) {
            // Only entries without restUriContact are looked up. A number with no local match
            // keeps its remote photo and label.
            if (current.restUriContact == null) {
                Contact c = SearchLocalContact.getAsContact(App.getAppContext(), current.callbackNumber);
                if (c != null) {
                    current.remoteUrlPhoto = c.publicInfo.urlPhoto;
                    current.remoteLabel = c.displayName;
                }
            }
        }

        Logger.d("Increased time to search by " + (System.currentTimeMillis() - timeBegin) + " ms");

        return vm;
    }
}
