/*
 * Adapts a Spread and the view models of its pages, and represents an inserted slot ad as a
 * one-page spread. When built from a Spread, it creates one PageViewModel per page, each pointing
 * back to this spread. The slot ad constructor instead builds a new Spread whose left page is the
 * ad page. Lookups such as getFirstPage map the Spread's Page objects to their view models by
 * identity, and invalidateSlotAdFlight reaches the ads library through AdsPrivateApi.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    public final Spread mSpread;
    public final List<PageViewModel> mPageViewModels;
    public final SlotAdInfo mSlotAdInfo;
    /**
     * Changes after construction only through incrementIndexInIssue, so it moves ahead of
     * mSpread's own index as ad spreads are inserted before this one.
     */
    public int mIndexInIssue;

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        // Passes this before construction finishes; PageViewModel only stores the reference.
        mPageViewModels = createPageViewModels(mSpread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = mSpread.getIndexInIssue();
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> result = new ArrayList<>();
        for (Page page : pages) {
            result.add(new PageViewModel(page, this, issueViewModel));
        }
        return result;
    }

    public Rect frameForPage(PageViewModel pageViewModel, Size target, Orientation pageOrientation, boolean removeShadowsFromSpinePosition, boolean removeShadowsFromOutsidePosition, boolean removeShadowsFromTopPosition, boolean removeShadowsFromBottomPosition) {
        return mSpread.frameForPage(pageViewModel.getPage(), target, pageOrientation, removeShadowsFromSpinePosition, removeShadowsFromOutsidePosition, removeShadowsFromTopPosition, removeShadowsFromBottomPosition);
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    /**
     * Compares by reference, so only the exact Page instances held in this spread match; a null
     * page, or a page from another spread, gives null.
     */
    public PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        }
        for (PageViewModel pageViewModel : mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    /**
     * Does nothing for ordinary spreads; for a slot ad spread, any reflection failure is only
     * logged by AdsPrivateApi.
     */
    public void invalidateSlotAdFlight() {
        if (mSlotAdInfo == null) {
            return;
        }

        SlotAdFlight adFlight = mSlotAdInfo.getSlotAdFlight();
        AdsPrivateApi.invalidateSlotAdFlight(adFlight);
    }

    public boolean isSlotAdSpread() {
        return (mSlotAdInfo != null);
    }

    public boolean noAdsAfter() {
        // Reads the flag from the last page; getLastPage returns null when no view model matches,
        // and this call then throws NullPointerException.
        return getLastPage().getPage().isNoAdsAfter();
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }

    /**
     * Slot ad spread holding a single page view model. The page is created first so the new Spread
     * can use its Page as the left page; the forced orientation is set to INVALID and the index to
     * slotSpreadIndex.
     */
    public SpreadViewModel(SlotAdInfo info, int slotSpreadIndex, int slotPageIndex, IssueViewModel issueVM) {
        mPageViewModels = new ArrayList<>();

        PageViewModel pageViewModel = new PageViewModel(info, slotPageIndex, this, issueVM);
        mPageViewModels.add(pageViewModel);

        mSpread = new Spread();
        mSpread.setIndexInIssue(slotSpreadIndex);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueVM.getIssue());

        mSlotAdInfo = info;
        mIndexInIssue = slotSpreadIndex;
    }
}
