// Stand-in for org.matrix.androidsdk.rest.model.search.SearchResponse (Matrix Android SDK, not
// served here): the reply of POST /search for room events.
package org.matrix.androidsdk.rest.model.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.rest.model.Event;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {
    public SearchCategories searchCategories = new SearchCategories();

    public static class SearchCategories {
        public RoomEvents roomEvents = new RoomEvents();
    }

    public static class RoomEvents {
        public List<SearchResult> results = new ArrayList<>();
        public int count;
        public String nextBatch;
    }

    /**
     * Keeps only count, next_batch and each hit's rank and event; the highlights, state, groups
     * and per-hit context of a Matrix /search reply are dropped.
     */
    public static SearchResponse fromJson(JsonObject o) {
        SearchResponse r = new SearchResponse();
        JsonObject cat = o.getAsJsonObject("search_categories");
        JsonObject re = cat == null ? null : cat.getAsJsonObject("room_events");
        if (re == null) return r;
        if (re.has("count")) r.searchCategories.roomEvents.count = re.get("count").getAsInt();
        if (re.has("next_batch") && !re.get("next_batch").isJsonNull()) r.searchCategories.roomEvents.nextBatch = re.get("next_batch").getAsString();
        if (re.has("results")) for (JsonElement e : re.getAsJsonArray("results")) {
            JsonObject ro = e.getAsJsonObject();
            SearchResult sr = new SearchResult();
            sr.rank = ro.has("rank") ? ro.get("rank").getAsDouble() : 0;
            sr.result = Event.fromJson(ro.getAsJsonObject("result"), null);
            r.searchCategories.roomEvents.results.add(sr);
        }
        return r;
    }
}
