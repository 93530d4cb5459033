/*
 * Pairs each analytics event constant with a readable event name kept in id; AnalyticsEventWriter
 * writes the same strings as literals instead of reading them from this enum.
 */
package fi.selbenix.editions;

public enum AnalyticsEventId {

    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST("Did close TOC list"),
    EVENT_DID_OPEN_LINK("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did destroy reading activity");

    public final String id;

    private AnalyticsEventId(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

}
