/*
 * Looks up an external member by search term through a REST proxy and reports the outcome only as
 * an EventBus event, never as a return value. fetchSearch escapes the term into a JSON body and
 * posts it. The success callback parses the reply with Gson into the nested SearchResult, Result
 * and Enterprise classes and turns it into a ResultExternalMember. Missing display name, user ID
 * or photo are filled in from the attached Contact. Each outcome, whether found, not found,
 * several matches or error, is carried by typeResult, so subscribers must check it before reading
 * the text fields.
 */
package com.galvevik.vera.core.models.mtrx;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class SearchExternalMember {

    private static final String URL_SEARCH = "/restletrouter/".concat("proxy/MatrixDirectory");
    /**
     * The search term is inserted raw at %1$s, so it must already be JSON-escaped when it reaches
     * String.format.
     */
    private static final String jsonTemplateSearch = "{ \"client_id\": \"YOUR_CLIENT_ID\", \"search_term\": \"%1$s\"}";

    /**
     * Event posted to EventBus for every finished search; typeResult says which of the four
     * outcomes it carries.
     */
    public static class ResultExternalMember {

        public final static int TYPE_RESULT_OK = 1;
        public final static int TYPE_RESULT_NOT_FOUND = 2;
        public final static int TYPE_RESULT_UNEXPECTED_ERROR = 3;
        public final static int TYPE_RESULT_SEVERAL_RESULT = 4;

        public final String displayName;
        public final String avatarURL;
        public final String matrixID;
        public final String enterpriseName;
        public final int typeResult;

        public ResultExternalMember(String displayName, String avatarURL, String matrixID, String enterpriseName) {
            this.displayName = displayName;
            this.avatarURL = avatarURL;
            this.matrixID = matrixID;
            this.enterpriseName = enterpriseName;
            this.typeResult = TYPE_RESULT_OK;
        }

        /**
         * Used for every non-OK outcome; all four text fields stay null.
         */
        public ResultExternalMember(int typeResult) {
            this.enterpriseName = null;
            this.matrixID = null;
            this.avatarURL = null;
            this.displayName = null;
            this.typeResult = typeResult;
        }

    }

    /**
     * Returns at once; the answer arrives later as a ResultExternalMember event. An empty or null
     * term only logs a warning and posts no event, so subscribers wait in vain.
     */
    public static void fetchSearch(final Context context, final String term) {
        if (TextUtils.isEmpty(term)) {
            Logger.w("Search parameter cannot be empty or null.");
            return;
        }
        // Escape the term as a JSON string value, without its surrounding quotes
        String quotedTerm = new Gson().toJson(term);
        // Gson quotes and escapes the term, and substring drops the outer quotes: for a"b, toJson
        // gives "a\"b" and a\"b lands in the template.
        String body = String.format(jsonTemplateSearch, quotedTerm.substring(1, quotedTerm.length() - 1));

        RestClient.getInstance().executePost(context, URL_SEARCH, null, body, new RestCallback(true) {
            @Override
            public void onSuccess(Reader body) {

                String externalContact = Strings.getStringFromReader(body);
                Logger.i("externalContact " + externalContact);

                SearchResult searchResult;
                if (TextUtils.isEmpty(externalContact)) {
                    Logger.w("No matrix identifier found Error body empty");
                    EventBus.getDefault().post(new ResultExternalMember(ResultExternalMember.TYPE_RESULT_NOT_FOUND));
                    return;
                }
                searchResult = (externalContact.isEmpty()) ? null : new Gson().fromJson(externalContact, SearchResult.class);

                // A body that parses to no results array, or an empty one, counts as not found,
                // the same as an empty body.
                if (searchResult == null || searchResult.results == null || searchResult.results.length == 0) {
                    EventBus.getDefault().post(new ResultExternalMember(ResultExternalMember.TYPE_RESULT_NOT_FOUND));
                    return;
                }
                // With more than one match, a SEVERAL_RESULT event is posted and execution
                // continues, so the first match is also posted as an OK event.
                if (searchResult.results.length > 1) {
                    EventBus.getDefault().post(new ResultExternalMember(ResultExternalMember.TYPE_RESULT_SEVERAL_RESULT));
                }
                String displayName = searchResult.results[0].display_name;
                String matrixID = searchResult.results[0].user_id;
                String urlPhoto = searchResult.results[0].avatar_url;
                // When ent is present but lacks fullName, the Gson-built Enterprise keeps its ""
                // default, so enterpriseName is "" rather than null.
                String enterpriseName = (searchResult.results[0].ent != null) ? searchResult.results[0].ent.fullName : null;

                Contact contact = searchResult.results[0].contact;

                // Contact values only fill fields the result left null, and only when the contact
                // allows Matrix.
                if (contact != null && contact.isMatrixAllowed()) {
                    if (displayName == null) {
                        displayName = contact.displayName;
                    }

                    if (matrixID == null) {
                        matrixID = contact.externalServices.Matrix.userID;
                    }

                    if (urlPhoto == null) {
                        urlPhoto = contact.publicInfo.urlPhoto;
                    }
                }

                ResultExternalMember result = new ResultExternalMember(displayName, urlPhoto, matrixID, enterpriseName);

                EventBus.getDefault().post(result);

            }

            @Override
            public void onError(Exception error1) {
                // Only a GenericException with reason code 404 maps to not found; any other
                // failure becomes an unexpected error.
                if (error1 instanceof GenericException && ((GenericException) error1).getReasonCode() == 404) {
                    EventBus.getDefault().post(new ResultExternalMember(ResultExternalMember.TYPE_RESULT_NOT_FOUND));
                } else {
                    Logger.w("Error " + error1);
                    EventBus.getDefault().post(new ResultExternalMember(ResultExternalMember.TYPE_RESULT_UNEXPECTED_ERROR));
                }
            }
        });
    }

    /**
     * Gson target for the reply; field names must match the JSON keys exactly.
     */
    static class SearchResult {
        public boolean limited = false;
        Result[] results;
    }


    static class Result {
        String display_name;
        String user_id;
        String avatar_url;
        Enterprise ent;
        Contact contact;
    }

    static class Enterprise {
        String fullName = "";
        String name = "";
    }
}
