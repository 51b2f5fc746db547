// Stand-in for org.matrix.androidsdk.data.RoomAccountData (Matrix Android SDK, not served here):
// this user's private data on a room; the stand-in keeps its tags (m.tag), each with an order.
package org.matrix.androidsdk.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RoomAccountData {
    /** tag -> order (null when the tag has none). */
    private final Map<String, Double> tags = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The content of an m.tag event: {"tags": {tag: {"order": n}}}. */
    public void setTags(JsonObject content) {
        synchronized (tags) {
            tags.clear();
            JsonObject t = content == null ? null : content.getAsJsonObject("tags");
            if (t == null) return;
            for (Map.Entry<String, JsonElement> e : t.entrySet()) {
                JsonElement order = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject().get("order") : null;
                tags.put(e.getKey(), order != null && order.isJsonPrimitive() ? order.getAsDouble() : null);
            }
        }
    }

    public boolean hasTags() {
        return !tags.isEmpty();
    }

    /** The tag names, in the order the homeserver gave them. */
    public Set<String> getKeys() {
        synchronized (tags) {
            return new LinkedHashSet<>(tags.keySet());
        }
    }

    public Double getTagOrder(String tag) {
        return tags.get(tag);
    }
}
