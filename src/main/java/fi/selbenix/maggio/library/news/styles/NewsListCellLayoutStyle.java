package fi.selbenix.maggio.library.news.styles;

/**
 * Layout styles for news list cells.
 *
 */
public enum NewsListCellLayoutStyle {

    /**
     * The tile covers full width, has a single headline and photo.
     */
    BIG,
    /**
     * The cell is full-width and has photo, header, and text.
     */
    FEATURED,
    /**
     * Regular article tile.
     */
    SMALL,
    /**
     * Tiles in the small group.
     */
    SMALL_GROUP_ITEM,
    /**
     * Tiles with full width and only headline to show.
     */
    FULL_WIDTH_TEXT,
    /**
     * Tiles in a carousel.
     */
    CAROUSEL_CARD,

    /**
     *  No style.
     */
    NONE,
}
