/*
 * Models one spread of an issue: up to two pages shown side by side, with its index in the issue,
 * an optional forced page orientation and a link back to its Issue. combinedFrameOfPages places
 * two pages in the halves of a bounding size, frameForPage picks one page's rectangle either alone
 * or out of that pair, and frameForBoundingSize sizes the whole spread. allImageSizes and
 * gridThumbnailSizeForPage feed these with screen and grid-thumbnail boxes from the Issue to list
 * the pixel sizes a page image is shown at. The layout methods need the issue set and at least one
 * page, since getPageCount throws otherwise; the rest reads and writes the spread as JSON.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static fi.selbenix.common.Assertions.assertTrue;

/**
 * The page fields are public, but only setLeftPage and setRightPage also back-link the page to
 * this spread.
 */
public class Spread extends BaseModel {
    /**
     * Either slot may be null; one filled slot makes a single-page spread, and two empty slots
     * make getPageCount throw.
     */
    public Page mLeftPage;
    public Page mRightPage;
    public int mIndexInIssue;
    /**
     * INVALID means not forced; any other value replaces the orientation passed to the layout
     * methods.
     */
    public Orientation mForcedPageOrientation = Orientation.INVALID;

    public Issue mIssue;

    public Spread() {

    }

    /**
     * Returns one page's rectangle inside boundingSize. For a one-page spread, or with
     * forceSingleFrame, the page is scaled alone into the full width or, with splitLandscapeWidth
     * under spread layout, into half of it; otherwise both pages go through combinedFrameOfPages
     * and the matching frame is returned. Every result is centered vertically at the end.
     */
    public Rect frameForPage(final Page page, final Size boundingSize, final Orientation orientation, final boolean splitLandscapeWidth, final boolean forceSingleFrame, final boolean fitOnScreen, boolean allowSingleLandscapePage) {
        Orientation pageOrientation = hasForcedPageOrientation() ? getForcedPageOrientation() : orientation;
        Rect frame = new Rect();
        if (getPageCount() == 1 || forceSingleFrame) {
            float halfScreenWidth = getIssue().getScreenSizeForOrientation(orientation).width / 2.0f;
            // The landscape split applies only to a single fullscreen page with a landscape image,
            // when the caller allows it and the box is narrower than half the screen width for the
            // passed orientation; the page is then laid out as landscape.
            boolean singlePageLandscapeSplit = allowSingleLandscapePage && boundingSize.width < halfScreenWidth && getShouldUseLandscapeLayoutForThumbnails();

            if (singlePageLandscapeSplit) {
                pageOrientation = Orientation.LANDSCAPE;
            }

            // A copy, so halving it leaves boundingSize intact for the centering steps below.
            Size boundsSize = boundingSize.copy();

            // Not halved for the landscape split or when the spread's first page wants fullscreen
            // layout.
            if (splitLandscapeWidth && getIssue().usesSpreadLayout() && !singlePageLandscapeSplit && !getFirstPage().wantsFullscreenLayout()) {
                boundsSize.width = (int)(boundsSize.width / 2.0);
            }

            final Size scaledSize;

            // Fullscreen pages fill the box instead of keeping their image's aspect ratio, one
            // pixel short of its height.
            if (page.wantsFullscreenLayout()) {
                scaledSize = new Size(boundsSize.width, boundsSize.height - 1f);
            } else {
                scaledSize = page.scaledImageSize(boundsSize, pageOrientation, fitOnScreen);
            }

            // position in the middle of the bounding rect
            frame.left = 0;
            frame.top = 0;
            frame.right = (int)scaledSize.width;
            frame.bottom = (int)scaledSize.height;

            // Example with a 2000x1500 box halved to 1000 and a left page scaled to 900x1400: it
            // is placed at x = 1000 - 900 = 100 so it ends at the middle, while a right page
            // starts at x = 1000.
            if (getIssue().usesSpreadLayout()) {
                if (singlePageLandscapeSplit || page.wantsFullscreenLayout()) {
                    frame.offsetTo((int)((boundingSize.width - scaledSize.width) / 2.0f), 0);
                } else {
                    if (forceSingleFrame) {
                        frame.offsetTo((int)((boundingSize.width - scaledSize.width) / 2.0f), 0);
                    } else {
                        if (page == getLeftPage()) {
                            // align left page right
                            frame.offsetTo((int)(boundsSize.width - scaledSize.width), 0);
                        } else {
                            frame.offsetTo((int)boundsSize.width, 0);
                        }
                    }
                }
            } else {
                frame.offsetTo((int)((boundingSize.width - scaledSize.width) / 2.0f), 0);
            }
        } else {
            // A page of a two-page spread can only be laid out in one half, so callers must pass
            // splitLandscapeWidth here.
            assertTrue(splitLandscapeWidth);
            Rect leftPageFrame = new Rect();
            Rect rightPageFrame = new Rect();
            combinedFrameOfPages(boundingSize, pageOrientation, fitOnScreen, getLeftPage(), getRightPage(), leftPageFrame, rightPageFrame);
            frame = page == getLeftPage() ? leftPageFrame : rightPageFrame;
        }

        // center the rectangle inside the bounding rect
        frame.offsetTo(frame.left, (int)((boundingSize.height - frame.height()) / 2.0f));

        return frame;
    }

    /**
     * Scales each page into half the width, right-aligns the left page against the middle, starts
     * the right page at the middle, and centers each in the full height. Returns their union and
     * copies each frame into the non-null output rects. Example: a 2000x1500 box with pages scaled
     * to 900x1400 and 950x1300 gives (100,50,1000,1450) and (1000,100,1950,1400), union
     * (100,50,1950,1450).
     */
    private Rect combinedFrameOfPages(final Size boundingSize, final Orientation screenOrientation, final boolean fitOnScreen, final Page leftPage, final Page rightPage, Rect computedLeftPageFrame, Rect computedRightPageFrame) {
        Size pageBoundingSize = boundingSize.copy();
        pageBoundingSize.width = (int)(pageBoundingSize.width / 2.0);

        Rect leftPageFrame = new Rect();
        Rect rightPageFrame = new Rect();

        Size leftScaledSize = leftPage.scaledImageSize(pageBoundingSize, screenOrientation, fitOnScreen);

        leftPageFrame.right = (int)leftScaledSize.width;
        leftPageFrame.bottom = (int)leftScaledSize.height;

        // align left page frame right
        leftPageFrame.offsetTo((int)(pageBoundingSize.width - leftPageFrame.width()), (int)((boundingSize.height - leftPageFrame.height()) / 2.0f));

        Size rightScaledSize = rightPage.scaledImageSize(pageBoundingSize, screenOrientation, fitOnScreen);

        rightPageFrame.right = (int)rightScaledSize.width;
        rightPageFrame.bottom = (int)rightScaledSize.height;

        // right page frame is always placed on right side
        rightPageFrame.offsetTo(leftPageFrame.right, (int)((boundingSize.height - rightPageFrame.height()) / 2.0f));

        Rect totalFrame = new Rect(leftPageFrame);
        totalFrame.union(rightPageFrame);

        if (computedLeftPageFrame != null) {
            computedLeftPageFrame.set(leftPageFrame);
        }

        if (computedRightPageFrame != null) {
            computedRightPageFrame.set(rightPageFrame);
        }

        return totalFrame;
    }

    /**
     * Returns the rectangle the whole spread takes inside size. A single page with a forced
     * orientation under spread layout is passed twice to combinedFrameOfPages, so it gets a
     * double-page frame; other single pages go through frameForPage with the landscape split
     * allowed.
     */
    public Rect frameForBoundingSize(Size size, Orientation orientation) {
        assertTrue(size.width > 0 && size.height > 0);
        assertTrue(orientation.isValid());
        assertTrue(getIssue() != null);

        Rect rect;
        if (getPageCount() == 1) {
            Page page = getFirstPage();
            Orientation thePageOrientation = hasForcedPageOrientation() ? getForcedPageOrientation() : orientation;
            if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
                rect = combinedFrameOfPages(size, thePageOrientation, true, page, page, null, null);
            } else {
                rect = frameForPage(page, size, thePageOrientation, false, false, true, true);
            }
        } else {
            assertTrue(getIssue().usesSpreadLayout());
            assertTrue(getLeftPage() != null);
            assertTrue(getRightPage() != null);

            Orientation theDoublePageOrientation = hasForcedPageOrientation() ? getForcedPageOrientation() : orientation;

            rect = combinedFrameOfPages(size, theDoublePageOrientation, true, getLeftPage(), getRightPage(), null, null);
        }

        assertTrue(rect.width() > 0 && rect.width() <= size.width);
        assertTrue(rect.height() > 0 && rect.height() <= size.height);

        // Makes a two-page width even: 1851 becomes 1852, extended from left, when size is that
        // wide; otherwise right is set to the width rounded down to an even number.
        if (getPageCount() == 2) {
            double bothWidth = Math.ceil(rect.width() / 2.0) * 2.0;
            if (size.width >= bothWidth) {
                rect.right = (int)(rect.left + bothWidth);
            } else {
                rect.right = (int)(Math.floor(rect.width() / 2.0) * 2.0);
            }
        }

        return rect;
    }

    /**
     * Lists the sizes at which this page's image is shown in the given orientation, or returns
     * null with a warning when no issue is set. Order: reader size, then the other-orientation
     * grid size when inserted at index 1, then the grid size, then for a landscape-only thumbnail
     * layout a single landscape reader size.
     */
    public ArrayList<Size> allImageSizes(Page page, Orientation theOrientation) {
        Issue issue = getIssue();
        assertTrue(theOrientation.isValid());
        assertTrue(getPages().contains(page));

        if (issue == null) {
            Log.warn("Issue is null.");
            return null;
        }

        assertTrue(issue.supportsPortrait() || issue.supportsLandscape());

        Size screenSize = issue.getScreenSizeForOrientation(theOrientation);

        // A supported orientation under spread layout shows two pages across, so a 1024x768
        // landscape screen gives a 2048x768 box.
        float layoutWidth = screenSize.width;

        if (issue.usesSpreadLayout() && issue.supportsOrientation(theOrientation)) {
            layoutWidth *= 2;
        }

        Size containingSize = new Size(layoutWidth, screenSize.height);

        Rect layoutBounds = frameForBoundingSize(containingSize, theOrientation);

        // The page is laid out in the full box width but only the spread's height, with split
        // width on and the landscape split off.
        Rect readerFrame = frameForPage(page, new Size(containingSize.width, layoutBounds.height()), theOrientation, true, false, true, false);

        Size readerSize = Size.sizeFromRect(readerFrame);

        Size gridSize = gridThumbnailSizeForPage(page, theOrientation);

        ArrayList<Size> sizes = new ArrayList<>();
        sizes.add(readerSize);
        sizes.add(gridSize);

        if (issue.usesSpreadLayout()) {
            if (issue.supportsOrientation(theOrientation)) {
                Orientation otherOrientation = theOrientation.getOtherOrientation();

                // Added only when the page reports no orientation of its own for the other
                // orientation.
                if (!page.hasPageOrientationForOrientation(otherOrientation)) {
                    Size gridSizeOtherOrientation = gridThumbnailSizeForPage(page, otherOrientation);

                    sizes.add(1, gridSizeOtherOrientation);
                }
            } else {
                // The asserts below require this orientation to be landscape, so the box comes
                // from the portrait grid thumbnail bounds.
                if (getShouldUseLandscapeLayoutForThumbnails()) {
                    Orientation otherOrientation = theOrientation.getOtherOrientation();

                    assertTrue(otherOrientation == Orientation.PORTRAIT);
                    assertTrue(theOrientation == Orientation.LANDSCAPE);

                    Size containingSizeOtherOrientation = issue.boundingSizeForSpreadGridThumbnailsInOrientation(otherOrientation);
                    Size readerSizeForceSingleLandscape = Size.sizeFromRect(frameForBoundingSize(containingSizeOtherOrientation, theOrientation));

                    Size containingSizeDoublePage = new Size(containingSizeOtherOrientation.width, readerSizeForceSingleLandscape.height);
                    Rect readerFrameForceSingleLandscape = frameForPage(page, containingSizeDoublePage, theOrientation, true, false, false, false);
                    Size readerSizeForceSingleLandscape2 = Size.sizeFromRect(readerFrameForceSingleLandscape);

                    sizes.add(readerSizeForceSingleLandscape2);
                }
            }
        }

        return sizes;
    }

    /**
     * Left page first; empty slots are skipped, so the list holds zero to two pages.
     */
    public ArrayList<Page> getPages() {
        ArrayList<Page> pages = new ArrayList<>();

        if (getLeftPage() != null) {
            pages.add(getLeftPage());
        }

        if (getRightPage() != null) {
            pages.add(getRightPage());
        }

        return pages;
    }

    /**
     * Prefers the left page, so for a one-page spread this and getLastPage return the same page;
     * null with both slots empty.
     */
    public Page getFirstPage() {
        if (getLeftPage() != null) {
            return getLeftPage();
        } else if (getRightPage() != null) {
            return getRightPage();
        }
        return null;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public Page getLastPage() {
        if (getRightPage() != null) {
            return getRightPage();
        } else if (getLeftPage() != null) {
            return getLeftPage();
        }
        return null;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    /**
     * Throws instead of returning 0 when both slots are empty.
     */
    public int getPageCount() {
        if (getLeftPage() != null && getRightPage() != null) {
            return 2;
        } else if (getLeftPage() != null) {
            return 1;
        } else if (getRightPage() != null) {
            return 1;
        }

        throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
    }

    public Page getRightPage() {
        return mRightPage;
    }

    /**
     * Logs an error and returns false when no issue is set.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        if (mIssue == null) {
            Log.error("Issue is missing");
            return false;
        }

        return getPageCount() == 1 && getIssue().usesSpreadLayout() && getFirstPage().wantsFullscreenLayout() && getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE);
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != Orientation.INVALID;
    }

    public void setForcedPageOrientation(Orientation theForcedPageOrientation) {
        mForcedPageOrientation = theForcedPageOrientation;
    }

    public void setIndexInIssue(int theIndexInIssue) {
        mIndexInIssue = theIndexInIssue;
    }

    public void setIssue(Issue theIssue) {
        mIssue = theIssue;
    }

    /**
     * thePage must be non-null since setSpread is called on it; setRightPage works the same way.
     */
    public void setLeftPage(Page thePage) {
        mLeftPage = thePage;
        mLeftPage.setSpread(this);
    }

    public void setRightPage(Page thePage) {
        mRightPage = thePage;
        mRightPage.setSpread(this);
    }

    /**
     * Lets the base class read the dictionary first, then each present page finish its own setup.
     */
    @Override
    public void awakeFromJSONRepresentation(JSONObject theDictionary) {
        super.awakeFromJSONRepresentation(theDictionary);

        if (getLeftPage() != null) {
            getLeftPage().awakeFromJSONRepresentation();
        }

        if (getRightPage() != null) {
            getRightPage().awakeFromJSONRepresentation();
        }
    }

    /**
     * Rejects only when both page keys are missing or JSON null, since isNull treats both alike;
     * one page suffices.
     */
    @Override
    public boolean isValidJSON(JSONObject theDictionary) throws JSONParsingException {
        if (!super.isValidJSON(theDictionary)) {
            return false;
        }

        if (theDictionary.isNull("leftPage") && theDictionary.isNull("rightPage")) {
            Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + theDictionary + "'.");
            return false;
        }

        return true;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> array = super.requiredJSONKeys();
        array.add("indexInIssue");
        return array;
    }

    /**
     * Writes only set pages and a set forced orientation, matching the has() checks in the JSON
     * constructor.
     */
    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject object = super.jsonRepresentationInternal();

        if (getLeftPage() != null) {
            object.put("leftPage", getLeftPage().jsonRepresentation());
        }

        if (getRightPage() != null) {
            object.put("rightPage", getRightPage().jsonRepresentation());
        }

        if (hasForcedPageOrientation()) {
            object.put("forcedPageOrientation", getForcedPageOrientation().toInt());
        }

        object.put("indexInIssue", mIndexInIssue);

        return object;
    }

    /**
     * Pages go through the setters so each gets its back-link; getInt throws JSONException when
     * indexInIssue is missing.
     */
    public Spread(JSONObject theJSONRepresentation) throws JSONParsingException, JSONException {
        super(theJSONRepresentation);

        if (theJSONRepresentation.has("leftPage")) {
            setLeftPage(new Page(theJSONRepresentation.getJSONObject("leftPage")));
        }

        if (theJSONRepresentation.has("rightPage")) {
            setRightPage(new Page(theJSONRepresentation.getJSONObject("rightPage")));
        }

        if (theJSONRepresentation.has("forcedPageOrientation")) {
            mForcedPageOrientation = Orientation.fromInt(theJSONRepresentation.getInt("forcedPageOrientation"));
        }

        mIndexInIssue = theJSONRepresentation.getInt("indexInIssue");
    }

    /**
     * Fits the whole spread into the issue's grid thumbnail box, then lays out only this page in a
     * box of that width and the spread's height, and returns that page's size.
     */
    public Size gridThumbnailSizeForPage(Page page, Orientation theOrientation) {
        assertTrue(getIssue() != null);
        assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

        Size containingSize = getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(theOrientation);

        Rect rect = frameForBoundingSize(containingSize, theOrientation);

        Size thumbnailSize = Size.sizeFromRect(rect);

        assertTrue(thumbnailSize.width <= containingSize.width);
        assertTrue(thumbnailSize.height <= containingSize.height);

        Size containingSize2 = new Size(containingSize.width, thumbnailSize.height);

        Rect thumbnailFrame = frameForPage(page, containingSize2, theOrientation, true, false, true, false);

        return Size.sizeFromRect(thumbnailFrame);
    }

    /**
     * Shows each page by its index in the issue, or none, and the forced orientation only when
     * set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Spread@").append(Integer.toHexString(super.hashCode())).append("{ ");
        builder.append("indexInIssue=").append(mIndexInIssue).append(", ");
        builder.append("leftPage=").append((getLeftPage() != null ? getLeftPage().getIndexInIssue() : "none")).append(", ");
        builder.append("rightPage=").append((getRightPage() != null ? getRightPage().getIndexInIssue() : "none"));
        builder.append(hasForcedPageOrientation() ? ", forcedPageOrientation=" + mForcedPageOrientation : "");
        builder.append(" }");
        return builder.toString();
    }
}
