/*
 * Adapts one Page for display inside a SpreadViewModel and keeps its own index in the issue, so it
 * can be shifted when slot ads are inserted. It is built either from an existing Page or, for a
 * slot ad, around a new Page. That new Page is flagged as a slot ad page and given placeholder
 * unit-size orientations and a thumbnail. Most getters delegate to the Page; getSlotAdFlight and
 * isAdPage also check the slot ad info.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;

public class PageViewModel {
    public final Page mPage;
    public final SpreadViewModel mSpreadViewModel;
    public final IssueViewModel mIssueViewModel;

    public final SlotAdInfo mSlotAdInfo;
    /**
     * Starts from the page's own index and afterwards changes only through incrementIndexInIssue,
     * so after ad insertion it can differ from the Page's index.
     */
    public int mIndexInIssue;

    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = mPage.getIndexInIssue();
        mSlotAdInfo = null;
    }

    /**
     * Placeholder orientation: both the page size and the single thumbnail are 1x1.
     */
    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));

        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);

        return pageOrientation;
    }

    /**
     * Sets both orientations on mPage; the page argument is only stored in the orientations, and
     * the one caller passes mPage itself.
     */
    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * Gives a 1-based position that counts the non-ad pages before this one, plus this page.
     * Example: for pages at issue indices 0, 1 (ad) and 2, the page at index 2 counts index 0,
     * skips the ad, then adds 1 for itself and returns 2. If no page in the Issue has a matching
     * index, the result is the number of all non-ad pages.
     */
    public int getIndexForExternalUse() {
        int index = 0;
        for (Page page: mPage.getIssue().getPages()) {
            if (page.getIndexInIssue() == mPage.getIndexInIssue()) {
                index++;
                break;
            }

            if (!page.isAdPage()) {
                index++;
            }
        }
        return index;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getKicker();
    }

    public Page getPage() {
        return mPage;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public SlotAdFlight getSlotAdFlight() {
        // Null for the issue's own pages, which carry no slot ad info.
        return (mSlotAdInfo == null ? null : mSlotAdInfo.getSlotAdFlight());
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getTitle();
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    public boolean isAdPage() {
        // True both for pages the issue marks as ads and for inserted slot ad pages.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation spreadOrientation) {
        return mPage.thumbnailSizeForSpreadOrientation(spreadOrientation);
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }

    /**
     * Slot ad constructor: mPage is a fresh Page linked to the issue and flagged as a slot ad
     * page. Its index is set to slotPageIndex in both the Page and this view model.
     */
    public PageViewModel(SlotAdInfo info, int slotPageIndex, SpreadViewModel spreadVM, IssueViewModel issueVM) {
        mPage = new Page();
        mPage.setIssue(issueVM.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(slotPageIndex);
        mSpreadViewModel = spreadVM;
        mIssueViewModel = issueVM;

        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = info;
        mIndexInIssue = slotPageIndex;
    }
}
