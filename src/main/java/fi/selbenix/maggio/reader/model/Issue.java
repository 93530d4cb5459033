/*
 * Holds one publication issue's metadata and its tree of spreads, pages, articles and ad
 * descriptions, built either from a JSON document or in code. The JSON constructor reads spreads
 * first and derives the page list from each spread's left page and then its right page. It then
 * reads the articles, the table-of-contents subset and the ad descriptions keyed by identifier,
 * and jsonRepresentationInternal writes the same keys back. Setup in code goes through
 * setArticles, which numbers the pages, rebuilds the TOC list and, unless the issue came from
 * JSON, lays pages out into spreads. The grid-thumbnail geometry reads a display environment that
 * configure stores in a static field shared by all issues, so configure must run before any of
 * those methods.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue extends BaseModel {

    public String mID;
    public String mGUID;
    public int mMetadataVersion;
    public int mPackageVersion;
    public String mTitle;
    public String mLongDescription;
    public String mVariantName;
    public String mProductName;
    public String mProductTag;
    public Date mPublishDate;
    public boolean mSupportsPortrait;
    public boolean mSupportsLandscape;
    public boolean mSupportsZooming;
    public float mMaximumZoomFactor;
    /**
     * Starts at -1 and is reset to -1 by the JSON constructor; jsonRepresentationInternal does not
     * write it, so a value set through the setter is lost after a save and reload.
     */
    public float mCustomMaximumZoomFactor = -1;
    public boolean mUsesSpreadLayout;
    public int mFileFormatVersionNumber;
    public boolean mMandatoryPagesProcessed;
    public String mPortraitThumbnailPath;
    public String mLandscapeThumbnailPath;
    public String mCommonBitmapStorePath;
	public String mAdSlotName;

	/**
	 * Every article in document order; mArticlesForToc holds the subset whose isShownInToc() is
	 * true, in the same order.
	 */
	public ArrayList<Article> mArticles;
	public ArrayList<Article> mArticlesForToc;
	/**
	 * Flat page list. From JSON it is spread order with left before right; from setArticles it is
	 * article order, with each page's index set to its list position.
	 */
	public ArrayList<Page> mAllPages;
	public ArrayList<Spread> mSpreads;
    /**
     * Ad descriptions keyed by AdInfo identifier. It stays null when the JSON has no adInfos key
     * and nothing calls setAdInfos.
     */
    public HashMap<String, AdInfo> mAdInfos;

    public File mIssueBasePath;
    public File mAdsContainerPath;

	// Tracks whether spreads should be built from articles in setArticles().
	// When initialized from JSON the spreads come from the JSON itself.
	public boolean mNoSpreadsFromArticles = true; // When initializing with JSON, do NOT create spreads from articles

    private static final String JSON_FILE_FORMAT_VERSION_NUMBER_KEY = "fileFormatVersionNumber";
    private static final String JSON_ISSUE_ID_KEY = "ID";
    private static final String JSON_ISSUE_GUID_KEY = "guid";
    private static final String JSON_METADATA_VERSION_KEY = "metadataVersion";
    private static final String JSON_PACKAGE_VERSION_KEY = "packageVersion";
    private static final String JSON_TITLE_KEY = "title";
    private static final String JSON_LONG_DESCRIPTION_KEY = "longDescription";
    private static final String JSON_VARIANT_NAME_KEY = "variantName";
    private static final String JSON_PRODUCT_NAME_KEY = "productName";
    private static final String JSON_PRODUCT_TAG_KEY = "productTag";
    private static final String JSON_PUBLISH_DATE_KEY = "publishDate";
    private static final String JSON_SUPPORTS_PORTRAIT_KEY = "supportsPortrait";
    private static final String JSON_SUPPORTS_LANDSCAPE_KEY = "supportsLandscape";
    private static final String JSON_SUPPORTS_ZOOMING_KEY = "supportsZooming";
    private static final String JSON_MAXIMUM_ZOOM_FACTOR_KEY = "maximumZoomFactor";
    private static final String JSON_USES_SPREAD_LAYOUT_KEY = "usesSpreadLayout";
	private static final String JSON_MANDATORY_PAGES_PROCESSED_KEY = "mandatoryPagesProcessed";
	private static final String JSON_PORTRAIT_THUMBNAIL_PATH_KEY = "portraitThumbnailPath";
	private static final String JSON_LANDSCAPE_THUMBNAIL_PATH_KEY = "landscapeThumbnailPath";
    private static final String JSON_COMMON_BITMAP_STORE_PATH_KEY = "commonBitmapStorePath";
    private static final String JSON_AD_SLOT_NAME_KEY = "adSlotName";

    private static final String JSON_ARTICLES_KEY = "articles";

	private static final String JSON_SPREADS_KEY = "spreads";
	private static final String JSON_AD_INFO_KEY = "adInfos";


    public static int CURRENT_FILE_FORMAT_VERSION = 20;

    public static int ARCHIVE_VERSION_MINIMUM = 1;
    public static int METADATA_VERSION_MINIMUM = 1;

    public static int GRID_PORTRAIT_COLUMNS = 2;
    public static int GRID_CELL_SPACING = 10;

    /**
     * Static and shared by every Issue; configure assigns it, and all the screen-size and
     * thumbnail methods below dereference it.
     */
    public static DisplayEnvironment DISPLAY_ENVIRONMENT;

    /**
     * Clears mNoSpreadsFromArticles so that a later setArticles call also builds the spreads from
     * the pages.
     */
    public Issue() {
        super();
        mNoSpreadsFromArticles = false;
    }

    /**
     * Keys read with getInt, getString, getBoolean, getDouble or getJSONArray without a has()
     * check are mandatory: if one is missing, a JSONException is thrown and no Issue is produced.
     * mNoSpreadsFromArticles keeps its initializer value of true here, so a later setArticles
     * leaves the JSON spreads in place.
     */
    public Issue(final JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mFileFormatVersionNumber = json.getInt(JSON_FILE_FORMAT_VERSION_NUMBER_KEY);
        mID = json.getString(JSON_ISSUE_ID_KEY);
        mGUID = json.getString(JSON_ISSUE_GUID_KEY);
        mMetadataVersion = json.getInt(JSON_METADATA_VERSION_KEY);
        mPackageVersion = json.getInt(JSON_PACKAGE_VERSION_KEY);
        mTitle = json.getString(JSON_TITLE_KEY);
        if (json.has(JSON_LONG_DESCRIPTION_KEY)) {
            mLongDescription = json.getString(JSON_LONG_DESCRIPTION_KEY);
        }
        mVariantName = json.getString(JSON_VARIANT_NAME_KEY);
        mProductName = json.getString(JSON_PRODUCT_NAME_KEY);
        if (json.has(JSON_PRODUCT_TAG_KEY)) {
            mProductTag = json.getString(JSON_PRODUCT_TAG_KEY);
        }
        // The publish date is stored as a decimal string of epoch milliseconds, which is the form
        // jsonRepresentationInternal writes; a non-numeric string throws NumberFormatException
        // from Long.parseLong.
        if (json.has(JSON_PUBLISH_DATE_KEY)) {
            String publishDateStr = json.getString(JSON_PUBLISH_DATE_KEY);
            if (publishDateStr != null) {
                mPublishDate = new Date(Long.parseLong(publishDateStr));
            }
        }
        mSupportsPortrait = json.getBoolean(JSON_SUPPORTS_PORTRAIT_KEY);
        mSupportsLandscape = json.getBoolean(JSON_SUPPORTS_LANDSCAPE_KEY);
        mSupportsZooming = json.getBoolean(JSON_SUPPORTS_ZOOMING_KEY);

        mMaximumZoomFactor = (float)json.getDouble(JSON_MAXIMUM_ZOOM_FACTOR_KEY);
        mCustomMaximumZoomFactor = -1;
        mUsesSpreadLayout = json.getBoolean(JSON_USES_SPREAD_LAYOUT_KEY);
        mMandatoryPagesProcessed = json.getBoolean(JSON_MANDATORY_PAGES_PROCESSED_KEY);
        if (json.has(JSON_PORTRAIT_THUMBNAIL_PATH_KEY)) {
            mPortraitThumbnailPath = json.getString(JSON_PORTRAIT_THUMBNAIL_PATH_KEY);
        }
        if (json.has(JSON_LANDSCAPE_THUMBNAIL_PATH_KEY)) {
            mLandscapeThumbnailPath = json.getString(JSON_LANDSCAPE_THUMBNAIL_PATH_KEY);
        }
        // Spreads have to be built before the page list, because pages are taken from the spreads
        // and given back-references to their spread and to this issue.
        ArrayList<Spread> tmpSpreads = new ArrayList<>();
        List<JSONObject> spreadJsons = jsonObjectArray(json.getJSONArray(JSON_SPREADS_KEY));
        for (JSONObject spreadObj : spreadJsons) {
            Spread spread = new Spread(spreadObj);
            spread.setIssue(this);
            tmpSpreads.add(spread);
        }
        mSpreads = tmpSpreads;

        // For example, spreads [(-, p0), (p1, p2)] give the page list [p0, p1, p2]; a missing side
        // is skipped, not stored as null.
        ArrayList<Page> allPages = new ArrayList<>();
		for (Spread spread : mSpreads) {
			// Setup Pages
            if (spread.getLeftPage() != null) {
                spread.getLeftPage().setSpread(spread);
                spread.getLeftPage().setIssue(this);
                allPages.add(spread.getLeftPage());
            }

            if (spread.getRightPage() != null) {
                spread.getRightPage().setSpread(spread);
                spread.getRightPage().setIssue(this);
                allPages.add(spread.getRightPage());
            }
		}
		mAllPages = allPages;

        // inflate articles
        ArrayList<Article> articles = new ArrayList<>();
        // Each article is linked to this issue as it is created; articles flagged for the TOC also
        // go into a second list in the same order.
        ArrayList<Article> tocArticles = new ArrayList<>();
        List<JSONObject> articleJsons = jsonObjectArray(json.getJSONArray(JSON_ARTICLES_KEY));
        for (JSONObject articleJson : articleJsons) {
            Article article = new Article(articleJson);
            article.setIssue(this);
            articles.add(article);
            if (article.isShownInToc()) {
                tocArticles.add(article);
            }
        }
        mArticles = articles;
        mArticlesForToc = tocArticles;

        // inflate ad info objects
        if (json.has(JSON_AD_INFO_KEY)) {
            HashMap<String, AdInfo> tmpAdInfoMap = new HashMap<>();
            List<JSONObject> adInfoJsons = jsonObjectArray(json.getJSONArray(JSON_AD_INFO_KEY));
            for (JSONObject adInfoObj : adInfoJsons) {
                AdInfo adInfo = new AdInfo(adInfoObj);
                // A duplicate identifier replaces the earlier entry, so only the last AdInfo with
                // a given identifier is kept.
                tmpAdInfoMap.put(adInfo.getIdentifier(), adInfo);
            }
            mAdInfos = tmpAdInfoMap;
        }

        if (json.has(JSON_AD_SLOT_NAME_KEY)) {
            mAdSlotName = json.getString(JSON_AD_SLOT_NAME_KEY);
        }

        if (json.has(JSON_COMMON_BITMAP_STORE_PATH_KEY)) {
            mCommonBitmapStorePath = json.getString(JSON_COMMON_BITMAP_STORE_PATH_KEY);
        }
    }

    /**
     * Calls the superclass first, then wakes every spread and then every article; mSpreads and
     * mArticles must already be set, as they are after the JSON constructor.
     */
    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);
        for (Spread spread : mSpreads) {
            spread.awakeFromJSONRepresentation();
        }
        for (Article article : mArticles) {
            article.awakeFromJSONRepresentation();
        }
    }

    public String getID() {
        return mID;
    }

    public void setID(String iD) {
        mID = iD;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String gUID) {
        mGUID = gUID;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getVariantName() {
        return mVariantName;
    }

    /**
     * The constant is the receiver of equals, so a null variant name returns false instead of
     * throwing.
     */
    public boolean isM2017Variant() {
        return "m2017".equals(mVariantName);
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public void setProductTag(String productTag) {
        mProductTag = productTag;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    /**
     * PORTRAIT and LANDSCAPE map to their flags. Any other value that passes the assertion is
     * logged as an error and reported as unsupported.
     */
    public boolean supportsOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        if (orientation == Orientation.PORTRAIT)
            return supportsPortrait();
        if (orientation == Orientation.LANDSCAPE)
            return supportsLandscape();

        Log.error("Invalid orientation");
        return false;
    }

    public boolean isSupportsZooming() {
        return mSupportsZooming;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public int getFileFormatVersionNumber() {
        return mFileFormatVersionNumber;
    }

    public void setFileFormatVersionNumber(int fileFormatVersionNumber) {
        mFileFormatVersionNumber = fileFormatVersionNumber;
    }

    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) {
        mMandatoryPagesProcessed = areMandatoryPagesProcessed;
    }

    public String getPortraitThumbnailPath() {
        return mPortraitThumbnailPath;
    }

    public void setPortraitThumbnailPath(String portraitThumbnailPath) {
        mPortraitThumbnailPath = portraitThumbnailPath;
    }

    public String getLandscapeThumbnailPath() {
        return mLandscapeThumbnailPath;
    }

    public void setLandscapeThumbnailPath(String landscapeThumbnailPath) {
        mLandscapeThumbnailPath = landscapeThumbnailPath;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(String path) {
        mCommonBitmapStorePath = path;
    }

	public String getAdSlotName() {
		return mAdSlotName;
	}

	public void setAdSlotName(String adSlotName) {
		mAdSlotName = adSlotName;
	}

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    /**
     * Order matters: articles get their issue first, then pages are flattened and numbered, then
     * the TOC list is rebuilt, then spreads may be rebuilt from the fresh page list that
     * getPages() returns.
     */
    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;

        // set this issue on each article, then collect their pages and set their indexInIssue
        for (Article article : getArticles()) {
            article.setIssue(this);
        }
        // Pages are concatenated in article order, so an article's pages stay contiguous; for
        // example, articles with 3 and 2 pages give indexInIssue values 0 to 4.
        ArrayList<Page> pages = new ArrayList<Page>();
        for (Article article : getArticles()) {
            pages.addAll(article.getPages());
        }

        for (int i = 0; i < pages.size(); ++i) {
            Page page = pages.get(i);
            page.setIndexInIssue(i);
            page.setIssue(this);
        }


        mAllPages = pages;

        // TOC articles
        mArticlesForToc = null;

        // collect toc chapters
        ArrayList<Article> tocArticles = new ArrayList<>();
        // Unlike the JSON constructor, which always leaves a list that may be empty, this leaves
        // mArticlesForToc null when no article is shown in the TOC.
        for (Article article : getArticles()) {
            if (article.isShownInToc()) {
                tocArticles.add(article);
            }
        }
        // set them if we have any
        if (tocArticles.size() > 0) {
            mArticlesForToc = tocArticles;
        }

		// Collect spreads. This should be done only when spread data is not fetched from JSON.
		if (!mNoSpreadsFromArticles) {
			mNoSpreadsFromArticles = false;

			// Spread layout pairs pages left and right. The checks run in this order: ad pages go
			// alone on the left, page 0 goes alone on the right, an article's first page with
			// FIRST_PAGE_ON_RIGHT goes alone on the right, and any other page goes left and takes
			// the next page on the right unless that page is an ad. Example: [p0, p1, ad p2, p3
			// (first, on-right), p4, p5] gives (-,p0), (p1,-), (p2,-), (-,p3), (p4,p5).
			if (usesSpreadLayout()) {
				ArrayList<Spread> spreads = new ArrayList<>();
				for (int i = 0; i < getPages().size(); i++) {
					Page thisPage = getPages().get(i);
					Spread spread = new Spread();
					// The ad test comes first, so an ad page stays on the left even at index 0 or
					// as an article's first page.
					if (thisPage.getAdID() != null) {
						// Ads are always on the left.
						spread.setLeftPage(thisPage);
					}
					else if (i == 0) {
						// Lead article first page.
						spread.setRightPage(thisPage);
					}
					else if (thisPage.getArticle().getPages().get(0) == thisPage &&
							thisPage.getArticle().getSpreadLayoutMode() ==
									Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
						// First page of article is to be put on right side.
						spread.setRightPage(thisPage);
					}
					else {
						// Take the next one as well, if we still have a page left.
						if (i + 1 < getPages().size()) {
							// Use this page on the left.
							spread.setLeftPage(thisPage);

							// The next page is read only after the bounds check above, so the last
							// page never pairs past the end of the list.
							Page nextPage = getPages().get(i + 1);
							// An ad on the next page is left for the next spread, where it goes on the left side.
							if (nextPage.getAdID() == null) {
								// Skip the following page.
								spread.setRightPage(nextPage);
								// Consumes the paired page; together with the loop's own
								// increment, the next pass starts two pages further on.
								i++;
							}
						}
						else {
							// No more pages left. Put this page on the left side.
							spread.setLeftPage(thisPage);
						}
					}
					// Gives each placed page, one or two of them, a back-reference to its new
					// spread.
					for (Page page : spread.getPages()) {
						page.setSpread(spread);
					}

					// A spread's index equals its position in the new list, because it is set from
					// the list size just before the spread is added.
					spread.setIssue(this);
					spread.setIndexInIssue(spreads.size());
					spreads.add(spread);
				}
				mSpreads = spreads;
			} else {
				// Single-page mode; each page is its own separate spread
				ArrayList<Spread> spreads = new ArrayList<>();
				// Without spread layout, every page fills the left slot of its own spread, so
				// spread indexes match page positions.
				for (Page page : getPages()) {
					Spread spread = new Spread();
					spread.setLeftPage(page);
					spread.setIssue(this);
					spread.setIndexInIssue(spreads.size());
					page.setSpread(spread);
					spreads.add(spread);
				}
				mSpreads = spreads;
			}
		}
    }

    public ArrayList<Article> getArticlesForToc() {
        return mArticlesForToc;
    }

    public void setArticlesForToc(ArrayList<Article> articlesForToc) {
        mArticlesForToc = articlesForToc;
    }

    public ArrayList<Page> getPages() {
        return mAllPages;
    }

    public void setPages(ArrayList<Page> pages) {
		mAllPages = pages;
    }

    /**
     * Returns each distinct non-null ad ID in the order it first appears across the pages; repeats
     * of an ID on later pages are dropped.
     */
    public ArrayList<String> getAdIdentifiers() {
        List<Page> pages = getPages();
        ArrayList<String> pageAdIds = new ArrayList<>();
        for (Page page : pages) {
            String adId = page.getAdID();
            if (adId != null && !pageAdIds.contains(adId))
                pageAdIds.add(adId);
        }
        return pageAdIds;
    }

	public ArrayList<Spread> getSpreads() {
		return mSpreads;
	}

	public void setSpreads(ArrayList<Spread> spreads) {
		mSpreads = spreads;
	}

    /**
     * Plain lookup in mAdInfos; an unknown identifier returns null.
     */
    public AdInfo getAdInfo(String identifier) {
        return mAdInfos.get(identifier);
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    /**
     * List fields are reported only by their size, or as <null>, to keep the output short.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append('{');
        sb.append(" ID='" + mID + "'");
		sb.append(", GUID='" + mGUID + '\'');
		sb.append(", MetadataVersion=" + mMetadataVersion);
		sb.append(", PackageVersion=" + mPackageVersion);
		sb.append(", Title='" + mTitle + '\'');
		sb.append(", LongDescription='" + mLongDescription + '\'');
		sb.append(", VariantName='" + mVariantName + '\'');
		sb.append(", ProductName='" + mProductName + '\'');
		sb.append(", ProductTag='" + mProductTag + '\'');
		sb.append(", PublishDate=" + mPublishDate);
		sb.append(", SupportsPortrait=" + mSupportsPortrait);
		sb.append(", SupportsLandscape=" + mSupportsLandscape);
		sb.append(", SupportsZooming=" + mSupportsZooming);
		sb.append(", MaximumZoomFactor=" + mMaximumZoomFactor);
		sb.append(", UsesSpreadLayout=" + mUsesSpreadLayout);
		sb.append(", FileFormatVersionNumber=" + mFileFormatVersionNumber);
		sb.append(", Articles=" + ((mArticles != null) ? mArticles.size() : "<null>"));
		sb.append(", AllPages=" + ((mAllPages != null) ? mAllPages.size() : "<null>"));
		sb.append(", Spreads=" + ((mSpreads != null) ? mSpreads.size() : "<null>"));
        sb.append('}');
        return sb.toString();
    }

	/**
	 * Writes the same keys the JSON constructor reads. org.json's put with a null value removes
	 * the key, so null optional strings such as the long description are simply absent and the
	 * reader's has() checks skip them.
	 */
	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();

		json.put(JSON_FILE_FORMAT_VERSION_NUMBER_KEY, mFileFormatVersionNumber);
		json.put(JSON_ISSUE_ID_KEY, mID);
		json.put(JSON_ISSUE_GUID_KEY, mGUID);
		json.put(JSON_METADATA_VERSION_KEY, mMetadataVersion);
		json.put(JSON_PACKAGE_VERSION_KEY, mPackageVersion);
		json.put(JSON_TITLE_KEY, mTitle);
		json.put(JSON_LONG_DESCRIPTION_KEY, mLongDescription);
		json.put(JSON_VARIANT_NAME_KEY, mVariantName);
		json.put(JSON_PRODUCT_NAME_KEY, mProductName);
		json.put(JSON_PRODUCT_TAG_KEY, mProductTag);

		// Stored as a string of epoch milliseconds, matching the Long.parseLong in the JSON
		// constructor.
		if (mPublishDate != null) {
			json.put(JSON_PUBLISH_DATE_KEY, String.valueOf(mPublishDate.getTime()));
		}

		json.put(JSON_SUPPORTS_PORTRAIT_KEY, mSupportsPortrait);
		json.put(JSON_SUPPORTS_LANDSCAPE_KEY, mSupportsLandscape);
		json.put(JSON_SUPPORTS_ZOOMING_KEY, mSupportsZooming);
		json.put(JSON_USES_SPREAD_LAYOUT_KEY, mUsesSpreadLayout);
		json.put(JSON_MAXIMUM_ZOOM_FACTOR_KEY, mMaximumZoomFactor);
		json.put(JSON_MANDATORY_PAGES_PROCESSED_KEY, mMandatoryPagesProcessed);

		json.put(JSON_PORTRAIT_THUMBNAIL_PATH_KEY, mPortraitThumbnailPath);
		json.put(JSON_LANDSCAPE_THUMBNAIL_PATH_KEY, mLandscapeThumbnailPath);
        if (mCommonBitmapStorePath != null) {
            json.put(JSON_COMMON_BITMAP_STORE_PATH_KEY, mCommonBitmapStorePath);
        }
		json.put(JSON_AD_SLOT_NAME_KEY, mAdSlotName);

		// Spreads, articles and ad infos are each written only when non-null and non-empty.
		if (mSpreads != null && mSpreads.size() > 0) {
			JSONArray spreadsJsonArray = new JSONArray();
			for (Spread spread : mSpreads) {
				spreadsJsonArray.put(spread.jsonRepresentation());
			}
			json.put(JSON_SPREADS_KEY, spreadsJsonArray);
		}

        if (mArticles != null && mArticles.size() > 0) {
            JSONArray articlesJsonArray = new JSONArray();
            for (Article article : mArticles) {
                articlesJsonArray.put(article.jsonRepresentation());
            }
            json.put(JSON_ARTICLES_KEY, articlesJsonArray);
        }

        if (mAdInfos != null && mAdInfos.size() > 0) {
            JSONArray adInfosJsonArray = new JSONArray();
            // Ad infos come out in HashMap iteration order, not in the order they were read.
            for (AdInfo adInfo : mAdInfos.values()) {
                adInfosJsonArray.put(adInfo.jsonRepresentation());
            }
            json.put(JSON_AD_INFO_KEY, adInfosJsonArray);
        }

		return json;
	}

    /**
     * Extends the superclass list with this class's mandatory keys, which excludes optional ones
     * such as the long description, the product tag and the thumbnail paths.
     */
    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add(JSON_FILE_FORMAT_VERSION_NUMBER_KEY);
        keys.add(JSON_ISSUE_ID_KEY);
        keys.add(JSON_ISSUE_GUID_KEY);
        keys.add(JSON_METADATA_VERSION_KEY);
        keys.add(JSON_PACKAGE_VERSION_KEY);
        keys.add(JSON_TITLE_KEY);
        keys.add(JSON_SUPPORTS_PORTRAIT_KEY);
        keys.add(JSON_SUPPORTS_LANDSCAPE_KEY);
        keys.add(JSON_SUPPORTS_ZOOMING_KEY);
        keys.add(JSON_USES_SPREAD_LAYOUT_KEY);
        keys.add(JSON_MAXIMUM_ZOOM_FACTOR_KEY);
        keys.add(JSON_MANDATORY_PAGES_PROCESSED_KEY);
		keys.add(JSON_SPREADS_KEY);
        keys.add(JSON_ARTICLES_KEY);
        return keys;
    }

    /**
     * Must be called before any display-related method. It replaces the environment for every
     * Issue instance at once, since the field is static.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {

        Log.info("Issue configure: Screen portrait size  " + displayEnvironment.getScreenPortraitSize());

        Log.info("Issue configure: Screen landscape size " + displayEnvironment.getScreenLandscapeSize());

        DISPLAY_ENVIRONMENT = displayEnvironment;

    }

    /**
     * basePath names the issue JSON file itself. The whole file is read into a buffer sized by
     * available(), decoded with the platform default charset and parsed, and then the awake pass
     * runs on the new issue.
     */
    public static Issue loadIssue(File basePath) throws IOException, JSONException, JSONParsingException {
        InputStream is = new FileInputStream(basePath);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String issueJson = new String(buffer);
        JSONObject json = new JSONObject(issueJson);

        Issue loadedIssue = new Issue(json);
		// Runs the no-argument awake hook from the base class, so that parsed spreads and articles
		// get their post-parse step before the issue is returned.
		loadedIssue.awakeFromJSONRepresentation();

		return loadedIssue;
    }


    // Mark - display related

    public DisplayEnvironment getDisplayEnvironment() {
        return DISPLAY_ENVIRONMENT;
    }
    /**
     * Only PORTRAIT returns the portrait size; every other valid orientation falls through to the
     * landscape size.
     */
    public Size getScreenSizeForOrientation(Orientation orientation) {
        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        if (orientation == Orientation.PORTRAIT) {
            return getScreenPortraitSize();
        }
        else {
            return getScreenLandscapeSize();
        }
    }

    public Size getScreenPortraitSize() {
        return DISPLAY_ENVIRONMENT.getScreenPortraitSize();
    }

    public Size getScreenLandscapeSize() {
        return DISPLAY_ENVIRONMENT.getScreenLandscapeSize();
	}

    /**
     * Returns height divided by width for one grid cell. Example: a 800x1280 portrait screen gives
     * 1280/1600 = 0.8 in spread layout, where the cell holds two pages side by side, and 1280/800
     * = 1.6 otherwise; a 1280x800 landscape screen gives 800/1280 = 0.625.
     */
    public float gridThumbnailAspectRatioForOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getScreenPortraitSize().width > 0 && getScreenPortraitSize().height > 0);
        Assertions.assertTrue(getScreenLandscapeSize().width > 0 && getScreenLandscapeSize().height > 0);

        Size screenSize = getScreenSizeForOrientation(orientation);

        float spreadThumbnailAspectRatio = 0.0f;
        if (orientation == Orientation.PORTRAIT) {
            if (usesSpreadLayout()) {
                spreadThumbnailAspectRatio = screenSize.height / (screenSize.width * 2);
            }
            else {
                spreadThumbnailAspectRatio = screenSize.height / screenSize.width;
            }
        }
        else {
            // Landscape is treated as a single-page layout.
            spreadThumbnailAspectRatio = screenSize.height / screenSize.width;
        }
        return spreadThumbnailAspectRatio;
    }

    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Size screenSize = getScreenSizeForOrientation(orientation);
        Assertions.assertTrue(screenSize.width > 0 && screenSize.height > 0);

        int width = (int)screenSize.width;
        int gridCellSpacing = GRID_CELL_SPACING;
        // Subtracts the outer margins on both sides and the gaps between columns. With width 800,
        // spacing 10 and 2 columns: 800 - 10 - 10 - 10 = 770, which gives 385 per column.
        int availableWidth = width - gridCellSpacing - gridCellSpacing - (GRID_PORTRAIT_COLUMNS - 1) * gridCellSpacing;
        int maximumSpreadThumbnailWidth = availableWidth / GRID_PORTRAIT_COLUMNS;
        if (usesSpreadLayout()) {
            // Rounds the column width down to an even number so that the two pages of a spread can
            // share it equally: 385 becomes floor(192.5) * 2 = 384.
            maximumSpreadThumbnailWidth = (int)(Math.floor(maximumSpreadThumbnailWidth / 2.0) * 2);
        }
        float gridThumbnailAspectRatio = gridThumbnailAspectRatioForOrientation(orientation);
        Assertions.assertTrue(gridThumbnailAspectRatio > 0);
        // The height is truncated to whole pixels: 384 at a ratio of 0.8 gives 307.2, which
        // becomes 307, so the result is 384x307.
        return new Size((float) maximumSpreadThumbnailWidth, (int)(maximumSpreadThumbnailWidth * gridThumbnailAspectRatio));
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        Size boundingSize = boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
        return sizeOfSpreadThumbnailInOrientation(orientation, boundingSize);
    }

    /**
     * Keeps the bounding width and replaces the height with the tallest frame that any spread
     * reports for that bounding box. With no spreads, the height stays at -1.
     */
    public Size sizeOfSpreadThumbnailInOrientation(Orientation orientation, Size boundingSize) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(usesSpreadLayout() ||
                (orientation == Orientation.PORTRAIT && supportsPortrait()) ||
                (orientation == Orientation.LANDSCAPE && supportsLandscape()));
        Size renderSize = new Size(boundingSize);
        float largestHeight = -1;
        for (Spread spread : getSpreads()) {
            Rect spreadFrame = spread.frameForBoundingSize(boundingSize, orientation);
            if (spreadFrame.height() > largestHeight) {
                largestHeight = spreadFrame.height();
            }
        }
        renderSize.height = largestHeight;
        return renderSize;
    }

    public ArrayList<Spread> getVisibleSpreadsForTocGridWithCurrentPage(int currentPageIndex) {
        // Fetches four rows of spreads in spread layout and three otherwise: with 2 columns, that
        // is 8 or 6 spreads, cut down to the number of spreads that exist.
        int spreadsToFetch = GRID_PORTRAIT_COLUMNS * (usesSpreadLayout() ? 4 : 3);

        // Clamp the spreads to fetch to number of spreads that exist
        if (spreadsToFetch > getSpreads().size()) {
            spreadsToFetch = getSpreads().size();
        }

        // Out-of-range page indexes are clamped to the first or last page. With no pages the index
        // ends up at -1 and the page lookup below throws.
        if (currentPageIndex < 0) {
            currentPageIndex = 0;
        }

        if (currentPageIndex >= getPages().size()) {
            currentPageIndex = getPages().size() - 1;
        }

        // Fetch the current spread and add/remove surrounding spreads to fill out the spreadsToFetch count.
        int currentSpreadIndex = getPages().get(currentPageIndex).getSpread().getIndexInIssue();
        // Centers the window on the current spread, then shifts it to stay inside the list.
        // Example with 20 spreads and a window of 8: current spread 1 gives a step of -4, shifted
        // by 3 to -1, so spreads 0 to 7 are shown; current spread 18 gives -4, shifted by 2 to -6,
        // so spreads 12 to 19 are shown.
        int stepFromCurrentSpread = -spreadsToFetch / 2;

        // Make sure we start from 0
        if (currentSpreadIndex + stepFromCurrentSpread < 0)
            stepFromCurrentSpread += -(currentSpreadIndex + stepFromCurrentSpread);

        // Make sure we do not go overboard
        if (currentSpreadIndex + stepFromCurrentSpread + spreadsToFetch >= getSpreads().size())
            stepFromCurrentSpread -= (currentSpreadIndex + stepFromCurrentSpread + spreadsToFetch) - getSpreads().size();

        // At this point firstSpreadIndex + spreadsToFetch never exceeds the number of spreads, so
        // the subList bounds stay valid. The result is a new list holding those spreads.
        int firstSpreadIndex = currentSpreadIndex + stepFromCurrentSpread;
        // Just fetch the spreads by index.
        ArrayList<Spread> visibleSpreads = new ArrayList<>(getSpreads().subList(firstSpreadIndex, firstSpreadIndex + spreadsToFetch));

        return visibleSpreads;
    }
}
