/*
 * Wraps an Issue with view models for its spreads and pages and lets slot ads be spliced in as
 * extra one-page spreads. The constructor builds the spreads first, each creating its own
 * PageViewModels. It then fills the page list by finding each issue page's view model among those
 * spreads, so both lists share the same page objects. addSlotInfos later inserts into both lists
 * and shifts the stored index of everything after each insertion; most other methods simply
 * delegate to the Issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    public final Issue mIssue;
    public final List<SpreadViewModel> mSpreads;
    public final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Must run before createPageViewModels, which searches mSpreads; passing this lets every
        // page view model refer back to this issue view model.
        mSpreads = createSpreadViewModels(mIssue.getSpreads(), this);
        mPages = createPageViewModels(mIssue.getPages());
    }

    /**
     * Matches pages by object identity through getPageViewModelForPage. A page that belongs to no
     * spread throws IllegalStateException and aborts construction.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> result = new ArrayList<>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw  new IllegalStateException("No page view model found for page.");
            }
            result.add(pageViewModel);
        }

        return result;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> allSpreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();
        for (Spread spread : allSpreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    /**
     * Each info's spread index counts spreads as they were before any slot was added, so the
     * number already inserted is added to it. Example: infos at spreads 2 and 5 are inserted at 2
     * and then at 6, because the first insertion pushed the old spread 5 to position 6. The
     * adjusted index must be below spreadCount(), or mSpreads.get throws.
     */
    public void addSlotInfos(List<SlotAdInfo> slotInfos) {

        // IMPORTANT: indices need to be added one-by-one for them to be right, we cannot just add all indices right away
        int addedItems = 0;
        for (SlotAdInfo info : slotInfos) {

            int slotSpreadIndex = info.getSpreadIndex() + addedItems;
            // The ad page takes the issue index of the first page of the spread it displaces, and
            // is inserted into mPages at that position.
            int infoIndexInIssue = mSpreads.get(slotSpreadIndex).getFirstPage().getIndexInIssue();

            SpreadViewModel spreadViewModel = new SpreadViewModel(info, slotSpreadIndex, infoIndexInIssue, this);
            mPages.add(infoIndexInIssue, spreadViewModel.getLeftPage());
            mSpreads.add(slotSpreadIndex, spreadViewModel);

            // Adjust indices of any SpreadViewModels and PageViewModels after the inserted one
            for (int i = slotSpreadIndex + 1; i < mSpreads.size(); i++) {
                SpreadViewModel nextSpreadViewModel = mSpreads.get(i);
                // Only the view models' own indices change; the underlying Spread and Page objects
                // keep theirs.
                nextSpreadViewModel.incrementIndexInIssue();

                List<PageViewModel> nextPages = nextSpreadViewModel.getPages();
                for (PageViewModel nextPageViewModel : nextPages) {
                    nextPageViewModel.incrementIndexInIssue();
                }
            }

            addedItems++;
        }
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    /**
     * Returns an empty list instead of null when the issue has no table-of-contents articles.
     */
    public List<Article> getArticlesForToc() {
        List<Article> articlesForToc = mIssue.getArticlesForToc();
        if (articlesForToc == null) {
            articlesForToc = new ArrayList<>();
        }
        return articlesForToc;
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() {
        return mIssue.getID();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public PageViewModel getPage(int index) {
        return mPages.get(index);
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    /**
     * Returns a new array, so slot ads inserted later do not appear in it.
     */
    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    /**
     * Only spreads created from a SlotAdInfo are touched; each one goes through reflection in
     * AdsPrivateApi.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadVM : mSpreads) {
            if (spreadVM.isSlotAdSpread()) {
                spreadVM.invalidateSlotAdFlight();
            }
        }
    }

    public int pageCount() {
        return mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    /**
     * Linear search by GUID rather than by object identity; returns null when no page matches.
     */
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel: mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }

        return null;
    }
}
