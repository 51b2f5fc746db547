// Stand-in for org.matrix.androidsdk.rest.model.search.SearchResult (Matrix Android SDK, not
// served here): one hit of a message search.
package org.matrix.androidsdk.rest.model.search;

import org.matrix.androidsdk.rest.model.Event;

public class SearchResult {
    public double rank;
    public Event result;
}
