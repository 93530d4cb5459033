/*
 * Holds one issue page's ids, ad flags and its portrait and landscape PageOrientations, and
 * converts itself to and from JSON through the BaseModel hooks. Setting an orientation also points
 * that orientation back at this page, so both the constructor and the setters keep the two sides
 * linked. The layout methods size the page from whichever orientation exists. The thumbnail and
 * zoom methods also read the spread and the issue, so setSpread and setIssue must be called before
 * them. The scaling and zoom methods need at least one orientation, or layoutPageOrientation
 * throws.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue with its portrait and landscape forms. The article, spread and issue are
 * back-references set by their owners and are not part of the JSON form.
 */
public class Page extends BaseModel {
    public String mGuid;
    public String mAnalyticsID;
    public String mAdID;
    public boolean mAdLoaded;
    public boolean mNoAdsAfter;
    /**
     * Marks ad pages that were inserted from slot ads. It is neither read from nor written to
     * JSON, so it is false after parsing.
     */
    public boolean mSlotAdPage;
    public int mIndexInIssue;
    public PageOrientation mPortraitPageOrientation;
    public PageOrientation mLandscapePageOrientation;

    public Article mArticle;
    public Spread mSpread;
    public Issue mIssue;

    public Page() {
    }

    /**
     * Only indexInIssue must be present. optString with a null fallback leaves absent ids null,
     * and optBoolean makes absent flags false.
     */
    public Page(JSONObject source) throws JSONParsingException, JSONException {
        super(source);
        mIndexInIssue = source.getInt("indexInIssue");
        mGuid = source.optString("guid", null);
        mAnalyticsID = source.optString("analyticsID", null);
        mAdID = source.optString("adID", null);
        mAdLoaded = source.optBoolean("adLoaded");
        mNoAdsAfter = source.optBoolean("noAdsAfter");
        if (source.has("portraitPageOrientation")) {
            // Uses the setter rather than the field so that the parsed orientation gets its page
            // back-reference.
            setPortraitPageOrientation(new PageOrientation(source.getJSONObject("portraitPageOrientation")));
        }
        if (source.has("landscapePageOrientation")) {
            setLandscapePageOrientation(new PageOrientation(source.getJSONObject("landscapePageOrientation")));
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Adds to the keys the base class requires; of this class's own keys, only indexInIssue is
        // mandatory on read.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("indexInIssue");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("indexInIssue", mIndexInIssue);
        // org.json's put with a null value removes the key, so null ids stay absent and read back
        // as null.
        json.put("guid", mGuid);
        json.put("analyticsID", mAnalyticsID);
        json.put("adID", mAdID);
        json.put("adLoaded", mAdLoaded);
        json.put("noAdsAfter", mNoAdsAfter);
        if (mPortraitPageOrientation != null) {
            json.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            json.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }
        return json;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mSlotAdPage = slotAdPage;
    }

    /**
     * Both an ad from the issue data and an inserted slot ad make an ad page.
     */
    public boolean isAdPage() {
        return mAdID != null || mSlotAdPage;
    }

    /**
     * Ad pages fill the whole screen instead of keeping the aspect of a page image.
     */
    public boolean wantsFullscreenLayout() {
        return isAdPage();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * A null argument clears the slot but leaves the old orientation's back-reference untouched.
     */
    public void setPortraitPageOrientation(PageOrientation pageOrientation) {
        mPortraitPageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    public void setLandscapePageOrientation(PageOrientation pageOrientation) {
        mLandscapePageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    /**
     * Returns null for an orientation the page does not have.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        }
        if (orientation == Orientation.LANDSCAPE) {
            return mLandscapePageOrientation;
        }
        return null;
    }

    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        return getPageOrientation(orientation) != null;
    }

    /**
     * The orientations the page has, portrait first.
     */
    public ArrayList<PageOrientation> getPageOrientations() {
        // Returns an empty list when the page has neither form.
        ArrayList<PageOrientation> result = new ArrayList<>();
        if (mPortraitPageOrientation != null) {
            result.add(mPortraitPageOrientation);
        }
        if (mLandscapePageOrientation != null) {
            result.add(mLandscapePageOrientation);
        }
        return result;
    }

    /**
     * The page orientation whose size lays the page out: the asked one, or the other one when the
     * page lacks it.
     */
    private PageOrientation layoutPageOrientation(Orientation orientation) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        // The other orientation is tried only for a valid one. Example: asking for LANDSCAPE on a
        // portrait-only page yields the portrait form.
        if (pageOrientation == null && orientation.isValid()) {
            pageOrientation = getPageOrientation(orientation.getOtherOrientation());
        }
        if (pageOrientation == null) {
            // A page with neither form cannot be laid out; the message names the page through
            // toString.
            throw new IllegalStateException("Page has no page orientation '" + this + "'");
        }
        return pageOrientation;
    }

    /**
     * Scales the page size, keeping its aspect, to the bounding width. With fitOnScreen it is
     * also kept within the bounding height. Example: a 100x200 page in 50x50 bounds gives 25x50
     * when fitted on screen and 50x100 otherwise.
     */
    public Size scaledImageSize(Size boundingSize, Orientation orientation, boolean fitOnScreen) {
        Size pageSize = layoutPageOrientation(orientation).getPageSize();
        float widthScale = boundingSize.width / pageSize.width;
        float heightScale = boundingSize.height / pageSize.height;
        // The limiting side takes the bounds' size as is, so rounding cannot lose a pixel there.
        if (!fitOnScreen || widthScale <= heightScale) {
            // Flooring keeps the derived side within the exact scaled size; for example, 33.7
            // becomes 33.
            return new Size(boundingSize.width, (float) Math.floor(pageSize.height * widthScale));
        }
        return new Size((float) Math.floor(pageSize.width * heightScale), boundingSize.height);
    }

    /**
     * The size of the page's grid thumbnail when its spread is shown in the given orientation.
     */
    public Size thumbnailSizeForSpreadOrientation(Orientation spreadOrientation) {
        // A spread that wants landscape thumbnail layout overrides the given orientation;
        // otherwise the given one passes through unchanged.
        Orientation orientation = getSpread().getShouldUseLandscapeLayoutForThumbnails() ? Orientation.LANDSCAPE : spreadOrientation;
        return getSpread().gridThumbnailSizeForPage(this, orientation);
    }

    /**
     * How far the page may be zoomed in the reader: its unzoomed reader size times the issue's
     * zoom factor, adjusted to the page's physical size.
     */
    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        // The first of the spread's image sizes for this page serves as its unzoomed reader size.
        Size readerSize = getSpread().allImageSizes(this, orientation).get(0);
        DisplayEnvironment environment = getIssue().getDisplayEnvironment();
        // mDeviceDpi / 160 gives the density scale that Android uses for dp; for example, 320 dpi
        // gives 2.
        float factor = environment.getMaxZoomedViewScaleFactor(zoomFactorHint(), layoutPageOrientation(orientation).getOriginalPageSize(), readerSize, environment.mDeviceDpi / 160f);
        return new Size(readerSize.width * factor, readerSize.height * factor);
    }

    /**
     * The largest image rendered for the zoomed page; memory may cap it below the view size.
     */
    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        Size readerSize = getSpread().allImageSizes(this, orientation).get(0);
        DisplayEnvironment environment = getIssue().getDisplayEnvironment();
        float factor = environment.getMaxZoomedRenderScaleFactor(zoomFactorHint(), layoutPageOrientation(orientation).getOriginalPageSize(), readerSize, environment.mDeviceDpi / 160f);
        // Rounded to whole pixels, unlike the float view size: 1000.5 x 1414.2 becomes 1001 x
        // 1414.
        return new IntSize(Math.round(readerSize.width * factor), Math.round(readerSize.height * factor));
    }

    private float zoomFactorHint() {
        Issue issue = getIssue();
        // A custom factor above zero overrides the issue's default; zero or less falls back to
        // getMaximumZoomFactor.
        return issue.getCustomMaximumZoomFactor() > 0 ? issue.getCustomMaximumZoomFactor() : issue.getMaximumZoomFactor();
    }

    @Override
    public String toString() {
        // The hash code keeps apart pages with equal indexes in logs; adID appears only for pages
        // whose ad comes from the issue data.
        return "Page@" + Integer.toHexString(hashCode()) + "{ indexInIssue=" + mIndexInIssue + ", guid='" + mGuid + "'"
                + (mAdID != null ? ", adID='" + mAdID + "'" : "") + " }";
    }
}
