/*
 * Models one orientation of a page: its sizes, file reference, thumbnails, HTML overlays, links
 * and crosswords. These are converted to and from JSON by the nested models' own constructors and
 * jsonRepresentation, with the crosswords going through Gson. Processing code flips the two
 * processed flags through their setters. A flip from false to true posts one notification to the
 * main looper, which then calls every listener registered when the post runs. The flags are
 * volatile, so a worker thread's write is seen by readers on other threads. setContentData
 * replaces the links and crosswords once content data is available.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page in one orientation: its size, files, thumbnails, overlays and content data (links and
 * crosswords). Processing marks the large image and thumbnails processed, possibly on a worker
 * thread; listeners hear of it on the main thread.
 */
public class PageOrientation extends BaseModel {

    public interface Listener {
        void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation);
        void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation);
    }

    /**
     * INVALID until it is parsed or set.
     */
    public Orientation mOrientation = Orientation.INVALID;
    /**
     * Back-reference set by Page's orientation setters; it is not stored in JSON.
     */
    public Page mPage;
    public Size mPageSize;
    /**
     * Optional in JSON, unlike mPageSize; Page passes it to the zoom limit calculations.
     */
    public Size mOriginalPageSize;
    public PageFileReference mPageFileReference;
    public ArrayList<Thumbnail> mThumbnails;
    public volatile boolean mThumbnailsProcessed;
    public volatile boolean mLargeImageProcessed;
    public ArrayList<HtmlOverlay> mHtmlOverlays;
    public ArrayList<ContentDataLink> mLinks;
    public CrosswordsPageModel mCrosswords;
    /**
     * Read on the main thread when a notification runs; addListener keeps it free of duplicates.
     */
    public final ArrayList<Listener> mListeners = new ArrayList<>();

    public PageOrientation() {
    }

    public PageOrientation(JSONObject source) throws JSONParsingException, JSONException {
        super(source);
        // The orientation is stored as an int through fromInt and toInt.
        mOrientation = Orientation.fromInt(source.getInt("orientation"));
        mPageSize = new Size(source.getJSONObject("pageSize"));
        if (source.has("originalPageSize")) {
            mOriginalPageSize = new Size(source.getJSONObject("originalPageSize"));
        }
        mPageFileReference = new PageFileReference(source.getJSONObject("fileReference"));
        // The flags are assigned directly here, so parsing never notifies listeners, even when a
        // flag reads true.
        mThumbnailsProcessed = source.getBoolean("thumbnailsProcessed");
        mLargeImageProcessed = source.getBoolean("largeImageProcessed");
        if (source.has("thumbnails")) {
            mThumbnails = new ArrayList<>();
            for (JSONObject json : jsonObjectArray(source.getJSONArray("thumbnails"))) {
                mThumbnails.add(new Thumbnail(json));
            }
        }
        if (source.has("htmlOverlays")) {
            mHtmlOverlays = new ArrayList<>();
            for (JSONObject json : jsonObjectArray(source.getJSONArray("htmlOverlays"))) {
                mHtmlOverlays.add(new HtmlOverlay(json));
            }
        }
        if (source.has("links")) {
            mLinks = new ArrayList<>();
            for (JSONObject json : jsonObjectArray(source.getJSONArray("links"))) {
                mLinks.add(new ContentDataLink(json));
            }
        }
        if (source.has("crosswords")) {
            // Gson parses the object's text form rather than the org.json tree; the mapping
            // follows CrosswordsPageModel's SerializedName fields.
            mCrosswords = new Gson().fromJson(source.getJSONObject("crosswords").toString(), CrosswordsPageModel.class);
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("orientation");
        keys.add("pageSize");
        keys.add("fileReference");
        keys.add("thumbnailsProcessed");
        keys.add("largeImageProcessed");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("orientation", mOrientation.toInt());
        // Absent values are left out rather than written as null.
        if (mPageSize != null) {
            json.put("pageSize", mPageSize.jsonRepresentation());
        }
        if (mOriginalPageSize != null) {
            json.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        if (mPageFileReference != null) {
            json.put("fileReference", mPageFileReference.jsonRepresentation());
        }
        json.put("thumbnailsProcessed", mThumbnailsProcessed);
        json.put("largeImageProcessed", mLargeImageProcessed);
        if (mThumbnails != null) {
            JSONArray thumbnails = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                thumbnails.put(thumbnail.jsonRepresentation());
            }
            json.put("thumbnails", thumbnails);
        }
        if (mHtmlOverlays != null) {
            JSONArray overlays = new JSONArray();
            for (HtmlOverlay overlay : mHtmlOverlays) {
                overlays.put(overlay.jsonRepresentation());
            }
            json.put("htmlOverlays", overlays);
        }
        if (mLinks != null) {
            JSONArray links = new JSONArray();
            for (ContentDataLink link : mLinks) {
                links.put(link.jsonRepresentation());
            }
            json.put("links", links);
        }
        if (mCrosswords != null) {
            // Goes through Gson's text form again to produce an org.json object.
            json.put("crosswords", new JSONObject(new Gson().toJson(mCrosswords)));
        }
        return json;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    /**
     * Null until content data has been set; then a list, empty when the data had no links.
     */
    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public CrosswordsPageModel getCrosswords() {
        return mCrosswords;
    }

    public void setContentData(ContentData contentData) {
        // Both the links and the crosswords are replaced, so nothing from an earlier call survives
        // a second one.
        mLinks = contentData.getLinks() != null ? contentData.getLinks() : new ArrayList<ContentDataLink>();
        mCrosswords = contentData.getCrosswords();
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean processed) {
        // Only a change from false to true notifies: setting true twice notifies once, and setting
        // false is silent.
        boolean changed = processed && !mThumbnailsProcessed;
        mThumbnailsProcessed = processed;
        if (changed) {
            notifyListeners(true);
        }
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public void setLargeImageProcessed(boolean processed) {
        // Same rule as for thumbnails, reported through the large-image callback.
        boolean changed = processed && !mLargeImageProcessed;
        mLargeImageProcessed = processed;
        if (changed) {
            notifyListeners(false);
        }
    }

    /**
     * Main thread only, as are the callbacks.
     */
    public void addListener(Listener listener) {
        // contains uses equals, so a listener equal to a registered one is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        // Removing a listener that is not registered does nothing.
        mListeners.remove(listener);
    }

    private void notifyListeners(final boolean thumbnails) {
        // A Handler on the main looper lets the setters run on any thread; the callbacks run
        // later, not inside the setter.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a callback may remove listeners without a
                // ConcurrentModificationException; a listener removed during this round is still
                // called in it.
                for (Listener listener : new ArrayList<>(mListeners)) {
                    if (thumbnails) {
                        listener.onPageOrientationThumbnailsProcessed(PageOrientation.this);
                    } else {
                        listener.onPageOrientationLargeImageProcessed(PageOrientation.this);
                    }
                }
            }
        });
    }
}
