/*
 * Gson-mapped model of one news feed item, holding content, display styling, paywall and analytics
 * data, and optional nested child articles. Raw strings are converted on demand by accessors:
 * colour strings become ARGB ints, and the image position, list layout, type and paywall strings
 * become enums, each with a default for null or unknown input. uuid() lazily assigns or repairs
 * the id, and shallowCompare combines it with the two dates and the children to tell whether two
 * items hold the same unchanged content. The HTML body is kept as UTF-8 bytes and can be dropped
 * with clearContentHTMLDocument.
 */
package fi.selbenix.maggio.library.news;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.model.NewsArticleType;
import fi.selbenix.maggio.library.news.model.NewsAsset;
import fi.selbenix.maggio.library.news.model.NewsPhoto;
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop;
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle;
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("unused")
public class NewsArticle implements NewsItem {

    public enum ImagePosition {
        TOP,
        LEFT,
        RIGHT,
        NONE
    }

    public enum MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        /**
         * Lower-case names give "metered", "no_access" and "free", the same strings
         * getMeteredPaywallAccess accepts.
         */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @SerializedName("id")
    public String id;
    @SerializedName("date")
    public Date date;
    /**
     * getContentHTMLDocument decodes these bytes as UTF-8 on each call. Null means the article has
     * no inline HTML.
     */
    @SerializedName("content_html_document")
    public byte[] contentHtmlDocument;
    @SerializedName("image_crop")
     public NewsImageCrop imageCrop;

    @SerializedName("thumbnail_crop")
    public NewsThumbnailCrop thumbnailCrop;

    /**
     * Raw JSON value. Read it through getImagePosition, which maps it to an ImagePosition.
     */
    @SerializedName("image_position")
    private String imagePosition;

    @SerializedName("content_external_url")
    public String contentExternalUrl;
    public boolean requiredImagesForHtmlTriedToDownload;

    @SerializedName("title")
    public String title;

    @SerializedName("kicker")
    public String kicker;

    @SerializedName("byline")
    public String byline;

    @SerializedName("summary")
    public String summary;

    @SerializedName("publisher_id")
    public String publisherId;

    @SerializedName("analytics_id")
    public String analytics_id;

    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("analytics_data")
    public String analyticsData;

    @SerializedName("section_id")
    public String sectionId;

    @SerializedName("section_title")
    public String sectionTitle;

    @SerializedName("share_link_url")
    public String shareLinkUrl;

    @SerializedName("external_browser_url")
    public URL externalBrowserUrl;

    @SerializedName("status_label")
    public String statusLabel;

    /**
     * These colour strings carry no leading "#". The colour accessors prepend one before parsing,
     * so "FF0000" is parsed as "#FF0000".
     */
    @SerializedName("background_color")
    public String backgroundColorString;

    @SerializedName("kicker_color")
    public String kickerColorString;

    @SerializedName("status_label_color")
    public String statusLabelColorString;

    @SerializedName("list_group_title")
    public String listGroupTitle;

    /**
     * A non-null collection title is what makes getCollectionIconAsset and getCollectionSubtitle
     * return their fields.
     */
    @SerializedName("collection_header_title")
    public String collectionTitle;
    @SerializedName("collection_header_icon_asset")
    public String _collectionIconAsset;
    @SerializedName("collection_header_subtitle")
    public String _collectionSubtitle;

    @SerializedName("list_layout_style")
    public String listLayoutStyle;

    @SerializedName("image_width")
    public int imageWidth;

    @SerializedName("image_height")
    public int imageHeight;

    @SerializedName("assets")
    public List<NewsAsset> assets;

    @SerializedName("photos")
    public List<List<NewsPhoto>> photoGalleries;

    @SerializedName("use_raw_list_image_url")
    public Boolean useRawListImageUrl;

    @SerializedName("list_image_url")
    public String listImageUrl;

    @SerializedName("impression_beacons")
    public List<URL> impressionBeacons;

    /**
     * Raw JSON value. Read it through getMeteredPaywallAccess, which maps it to an enum.
     */
    @SerializedName("metered_paywall")
    private String meteredPaywallAccess;

    @SerializedName("swipe_disabled")
    public boolean swipeDisabled;

    public boolean assetsTriedToDownload = false;

    @SerializedName("type")
    public String type;

    @SerializedName("children")
    public List<NewsArticle> children;

    @SerializedName("updated_date")
    public Date updatedDate;

    public NewsFeedAccessConfig newsFeedAccessConfig;

    public Map<String, Object> rawValues;

    /**
     * Two articles match when their UUIDs, dates and updated dates are equal and their children
     * match pairwise in the same order. A null child list counts as empty. uuid() may write a new
     * random id into either article, so an article with a missing or malformed id will not match a
     * different instance.
     */
    @Override
    public boolean shallowCompare(NewsItem other) {
        if (!(other instanceof  NewsArticle)) {
            return false;
        }

        NewsArticle o = (NewsArticle)other;
        if (!uuid().equals(o.uuid())) {
            return false;
        }

        if (!Objects.equals(date, o.date)) {
            return false;
        }

        if (!Objects.equals(updatedDate, o.updatedDate)) {
            return false;
        }

        // Counts are compared first, so the loop below can index both lists at the same positions.
        int myChildrenCount = (children != null ? children.size() : 0);
        int otherChildrenCount = (o.children != null ? o.children.size() : 0);

        if (myChildrenCount != otherChildrenCount) {
            return false;
        }

        // Empty lists stand in for null. With a count of zero the loop never reads them.
        List<NewsArticle> myChildren = children != null ? children : new ArrayList<>();
        List<NewsArticle> otherChildren = o.children != null ? o.children : new ArrayList<>();
        for (int i = 0; i < myChildrenCount; i++) {
            // The recursive call also compares grandchildren, so a change anywhere in the tree
            // makes the items differ.
            if (!myChildren.get(i).shallowCompare(otherChildren.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public NewsItemType getItemType() {
        return NewsItemType.ARTICLE;
    }

    public void clearContentHTMLDocument() {
        contentHtmlDocument = null;
    }

    /**
     * Builds a new String on each call, so cache the result when it is used repeatedly.
     */
    public String getContentHTMLDocument() {
        if (contentHtmlDocument != null) {
            return new String(contentHtmlDocument, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    public String getHeadlineSummary() {
        return summary;
    }

    /**
     * Returns 0, which is fully transparent, when the string is null or not a colour. A null field
     * yields "#null", which Color.parseColor rejects.
     */
    public int backgroundColor() {
        try {
            return Color.parseColor("#" + backgroundColorString);
        } catch (Exception e) {
            return 0;
        }
    }
    public int kickerColor() {
        try {
            return Color.parseColor("#" + kickerColorString);
        } catch (Exception e) {
            return 0;
        }
    }
    public int statusLabelColor() {
        try {
            return Color.parseColor("#" + statusLabelColorString);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same parse as statusLabelColor, but a failure returns the caller's default instead of
     * transparent 0.
     */
    public int nonTransparentStatusLabelColor(int defaultColor) {
        try {
            return Color.parseColor("#" + statusLabelColorString);
        } catch (Exception e) {
            return defaultColor;
        }
    }
    /**
     * publisherId takes precedence over analytics_id. The result is null when both are null.
     */
    public String publisherAnalyticsId() {
        if (this.publisherId != null) {
            return this.publisherId;
        }
        return this.analytics_id;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike.
     */
    public boolean shouldBeLoadedFromExternalUrl() {
        return !TextUtils.isEmpty(contentExternalUrl);
    }

    /**
     * True only when the decoded inline HTML and the external URL are both null or empty.
     */
    public boolean isContentless() {
        return TextUtils.isEmpty(getContentHTMLDocument()) && TextUtils.isEmpty(contentExternalUrl);
    }

    /**
     * The icon and subtitle are only exposed for items that have a collection title.
     */
    public String getCollectionIconAsset() {
        if (collectionTitle == null) {
            return null;
        }
        return _collectionIconAsset;
    }

    public String getCollectionSubtitle() {
        if (collectionTitle == null) {
            return null;
        }
        return _collectionSubtitle;
    }

    /**
     * Null and unrecognised values both map to TOP. Matching is case-sensitive, so "Left" also
     * gives TOP.
     */
    public ImagePosition getImagePosition() {
        String imagePosition = this.imagePosition;
        if (imagePosition == null || "top".equals(imagePosition)) {
            return ImagePosition.TOP;
        } else if ("left".equals(imagePosition)) {
            return ImagePosition.LEFT;
        } else if ("right".equals(imagePosition)) {
            return ImagePosition.RIGHT;
        } else if ("none".equals(imagePosition)) {
            return ImagePosition.NONE;
        } else {
            return ImagePosition.TOP;
        }
    }

    /**
     * A FEATURE article type overrides any list_layout_style. Otherwise the string is upper-cased
     * and matched to a constant, so "featured" gives FEATURED, and unknown names fall back to
     * NONE.
     */
    public NewsListCellLayoutStyle getListLayoutStyleType() {
        if (this.getType() == NewsArticleType.FEATURE) {
            return NewsListCellLayoutStyle.FEATURED;
        }

        if (listLayoutStyle != null) {
            try {
                return NewsListCellLayoutStyle.valueOf(listLayoutStyle.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                // no-op
            }
        }
        return NewsListCellLayoutStyle.NONE;
    }

    /**
     * Null means metered. Unknown values log a warning and also give METERED. Matching is
     * case-sensitive.
     */
    public MeteredPaywallAccess getMeteredPaywallAccess() {
        if (meteredPaywallAccess == null || "metered".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.METERED;
        } else if ("no_access".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.NO_ACCESS;
        } else if ("free".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.FREE;
        } else {
            Log.warn("Unknown metered paywall access type, defaulting to metered: " + meteredPaywallAccess);
            return MeteredPaywallAccess.METERED;
        }
    }


    /**
     * Uses the same upper-case valueOf lookup. Null gives NORMAL without logging, and an unknown
     * value logs an error and gives NORMAL.
     */
    public NewsArticleType getType() {
        NewsArticleType type = NewsArticleType.NORMAL;
        if (this.type != null) {
            try {
                type = NewsArticleType.valueOf(this.type.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsupported article type  " + this.type);
            }
        }
        return type;
    }

    public String getListImageUrl() {
        return listImageUrl;
    }

    /**
     * Photo galleries are scanned first. The result is true as soon as any photo has a local name,
     * otherwise true only for a non-empty assets list.
     */
    public boolean hasDownloadableAssets() {
        if (photoGalleries != null) {
            for (List<NewsPhoto> gallery : photoGalleries) {
                for (NewsPhoto photo : gallery) {
                    if (photo.getLocalName() != null) {
                        return true;
                    }
                }
            }
        }

        return assets != null && assets.size() > 0;
    }

    /**
     * Writes a random UUID string into id when id is null, and replaces an id that does not parse
     * as a UUID with a new random one. The returned UUID is always the one parsed from id, so
     * later calls return the same value unless id is changed.
     */
    public UUID uuid() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        try {
            return UUID.fromString(id);
        } catch (Exception e) {
            // invalid id, replaced with a random one below
        }

        UUID uuid = UUID.randomUUID();
        id = uuid.toString();
        return uuid;
    }

    public List<NewsArticle> getChildren() {
        return children;
    }
}
