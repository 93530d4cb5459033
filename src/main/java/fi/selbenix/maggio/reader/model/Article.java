/*
 * Models one article of an issue, built in two phases. The JSON constructor reads id, the optional
 * text fields, showInTOC and spreadLayoutMode. Pages need the owning Issue, so setIssue must be
 * called before awakeFromJSONRepresentation. That method turns "pageIndexes" into entries of the
 * issue's page list and points each page back at this article. Serialization reverses this by
 * writing each page's index in the issue, so getPages, getFirstPage and jsonRepresentationInternal
 * all need mPages set by awake or setPages.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {

    /**
     * JSON stores the layout as an integer from 1 to 3. fromInt maps any other number to INVALID
     * and toInt maps INVALID to 0, so a read value of 7 is written back as 0.
     */
    public enum SpreadLayoutMode {
        INVALID,
        DEFAULT,
        FIRST_PAGE_ON_LEFT, // Article's first page goes on the left
        FIRST_PAGE_ON_RIGHT; // Article's first page goes on the right

        public static SpreadLayoutMode fromInt(int mode) {
            switch (mode) {
                case 1: return DEFAULT;
                case 2: return FIRST_PAGE_ON_LEFT;
                case 3: return FIRST_PAGE_ON_RIGHT;
                default: return INVALID;
            }
        }

        public int toInt() {
            if (this == DEFAULT) {
                return 1;
            }
            if (this == FIRST_PAGE_ON_LEFT) {
                return 2;
            }
            if (this == FIRST_PAGE_ON_RIGHT) {
                return 3;
            }
            return 0;
        }
    }

    /**
     * Never read from JSON; it must be set through setIssue before the awake step, which throws
     * IllegalStateException while it is null.
     */
    public Issue mIssue;
    public String mID;
    public String mGuid;
    public String mTitle;
    public String mAuthor;
    public String mKicker;
    public String mShortDescription;
    public boolean mShowInToc;
    public SpreadLayoutMode mSpreadLayoutMode;

    /**
     * Null until awakeFromJSONRepresentation or setPages runs; each page in it holds a
     * back-reference to this article.
     */
    public ArrayList<Page> mPages;

    public Article() {
        super();
    }

    public Article(JSONObject source) throws JSONParsingException, JSONException {
        super(source);

        // Only pageIndexes is checked by BaseModel, but id and showInTOC are read with throwing
        // getters, so a source without them fails here with JSONException; the other text fields
        // are optional and stay null.
        mID = source.getString("id");
        if (source.has("guid")) {
            mGuid = source.getString("guid");
        }
        if (source.has("title")) {
            mTitle = source.getString("title");
        }
        if (source.has("author")) {
            mAuthor = source.getString("author");
        }
        if (source.has("kicker")) {
            mKicker = source.getString("kicker");
        }
        if (source.has("shortDescription")) {
            mShortDescription = source.getString("shortDescription");
        }
        mShowInToc = source.getBoolean("showInTOC");
        // A missing key leaves the mode null, which differs from INVALID: a null mode is left out
        // of the JSON on save, while INVALID is saved as 0.
        if (source.has("spreadLayoutMode")) {
            mSpreadLayoutMode = SpreadLayoutMode.fromInt(source.getInt("spreadLayoutMode"));
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("pageIndexes");
        return keys;
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject source) {
        super.awakeFromJSONRepresentation(source);

        // Page indexes are positions in the issue's page list, so the issue must already be
        // linked.
        Issue issue = getIssue();
        if (issue == null) {
            throw new IllegalStateException("Issue is null");
        }

        try {
            // Pages are collected in a local list and mPages is replaced only after every index
            // resolves, so a JSONException leaves the previous list in place. For example,
            // pageIndexes [4, 5] gives the issue's pages at positions 4 and 5, in that order.
            ArrayList<Page> newPages = new ArrayList<Page>();

            // Array to retain the order of pages for this article
            JSONArray pageIndexes = source.getJSONArray("pageIndexes");

            for (int i = 0, n = pageIndexes.length(); i < n; ++i) {
                int pageIndex = pageIndexes.getInt(i);
                Page page = issue.getPages().get(pageIndex);

                page.setArticle(this);
                newPages.add(page);
            }

            mPages = newPages;

        } catch (JSONException e) {
            // A missing array or a non-integer entry becomes an unchecked
            // IllegalArgumentException, because this override cannot throw JSONException.
            throw new IllegalArgumentException("Invalid pageIndexes", e);
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject ourJSON = super.jsonRepresentationInternal();
        if (mID != null) {
            ourJSON.put("id", mID);
        }
        if (mGuid != null) {
            ourJSON.put("guid", mGuid);
        }
        if (mTitle != null) {
            ourJSON.put("title", mTitle);
        }
        if (mAuthor != null) {
            ourJSON.put("author", mAuthor);
        }
        if (mKicker != null) {
            ourJSON.put("kicker", mKicker);
        }
        if (mShortDescription != null) {
            ourJSON.put("shortDescription", mShortDescription);
        }
        ourJSON.put("showInTOC", mShowInToc);
        if (mSpreadLayoutMode != null) {
            ourJSON.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
        }
        // This mirrors the awake step: each page is saved as its index in the issue, so loading
        // the output against the same issue rebuilds the same page order.
        JSONArray pageIndexes = new JSONArray();
        for (Page page : mPages) {
            pageIndexes.put(page.getIndexInIssue());
        }
        ourJSON.put("pageIndexes", pageIndexes);
        return ourJSON;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Relies on mPages being set and non-empty; an empty page list makes get(0) throw.
     */
    public Page getFirstPage() {
        return getPages().get(0);
    }

    public String getGuid() {
        return mGuid;
    }

    public String getID() {
        return mID;
    }

    /**
     * Get index of the article's first page; Index in issue
     */
    public int getIndexOfFirstPage() {
        return getPages().get(0).getIndexInIssue();
    }

    /**
     * Converts the zero-based index to a one-based number, so a first page at index 4 is shown as
     * 5.
     */
    public int getIndexOfFirstPageForDisplay() {
        return getIndexOfFirstPage() + 1;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public String getKicker() {
        return mKicker;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    /**
     * Sets the same back-references as the awake step, so pages passed in here report this
     * article.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        for (Page page : mPages) {
            page.setArticle(this);
        }
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
