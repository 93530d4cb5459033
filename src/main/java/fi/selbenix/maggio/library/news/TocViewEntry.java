package fi.selbenix.maggio.library.news;

/**
 * The TocViewEntry class represents a single table of contents entry
 */
public class TocViewEntry {
    // region Fields
    public final String mTitle;
    public final int mIndentationLevel;
    /**
     * Boxed so entries without a page can hold null.
     */
    public final Integer mPageNumber;
    // endregion

    // region Constructor
    /**
     * Constructor.
     *
     * @param title The toc entry title.
     * @param indentationLevel The indentation level depth.
     * @param pageNumber The page number, or null.
     **/
    public TocViewEntry(String title, int indentationLevel, Integer pageNumber) {
        mTitle = title;
        mIndentationLevel = indentationLevel;
        mPageNumber = pageNumber;
    }
    // endregion

    // region Properties getter public
    /**
     * Gets the indentation level depth.
     *
     * @return The indentation level depth.
     **/
    public int getIndentationLevel() {
        return mIndentationLevel;
    }

    /**
     * Gets the page number.
     *
     * @return The page number, if the page number is no activated for this document, null will
     * returned.
     **/
    public Integer getPageNumber() {
        return mPageNumber;
    }

    /**
     * Gets the toc entry title.
     *
     * @return The toc entry title.
     **/
    public String getTitle() {
        return mTitle;
    }
    // endregion

    @Override
    public String toString() {
        return "TocViewEntry{" +
                "title='" + mTitle + '\'' +
                ", indentationLevel=" + mIndentationLevel +
                ", pageNumber=" + mPageNumber +
                '}';
    }
}
