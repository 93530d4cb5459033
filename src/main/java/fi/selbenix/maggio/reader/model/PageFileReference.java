/*
 * Describes the files of one page orientation and round-trips them through JSON, with the type
 * telling which paths apply. Only type is required. valueOf throws IllegalArgumentException for a
 * name not in the enum, while each absent path reads back as null.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of a page orientation, as paths relative to the issue base path: the image (or
 * preview) file, and for VP9 pages the mdf, bitmap store and text store files; also the content
 * data file.
 */
public class PageFileReference extends BaseModel {

    public enum PageFileReferenceType {
        /**
         * Only JPEG carries a file extension; UNKNOWN and VP9 return null from getFileExtension.
         */
        UNKNOWN(null),
        JPEG("jpg"),
        VP9(null);

        public final String mFileExtension;

        PageFileReferenceType(String fileExtension) {
            mFileExtension = fileExtension;
        }

        public String getFileExtension() {
            return mFileExtension;
        }
    }

    /**
     * Starts as UNKNOWN rather than null, which jsonRepresentationInternal relies on since it
     * calls mType.name().
     */
    public PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;
    public String mFilePath;
    public String mMdfPath;
    public String mBitmapStorePath;
    public String mTextStorePath;
    public String mContentDataPath;

    public PageFileReference() {
    }

    public PageFileReference(JSONObject source) throws JSONParsingException, JSONException {
        super(source);
        mType = PageFileReferenceType.valueOf(source.getString("type"));
        mFilePath = source.optString("filePath", null);
        mMdfPath = source.optString("mdfPath", null);
        mBitmapStorePath = source.optString("bitmapStorePath", null);
        mTextStorePath = source.optString("textStorePath", null);
        mContentDataPath = source.optString("contentDataPath", null);
    }

    /**
     * jpg and jpeg, in any case, are JPEG; any other extension is UNKNOWN.
     */
    public static PageFileReferenceType typeFromFileExtension(String extension) {
        // VP9 is never inferred from an extension. "JPG" and "Jpeg" give JPEG, while null or "png"
        // give UNKNOWN.
        if (extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {
            return PageFileReferenceType.JPEG;
        }
        return PageFileReferenceType.UNKNOWN;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("type");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // Stored by enum name to match valueOf on read, so renaming a constant makes earlier
        // stored data unreadable.
        json.put("type", mType.name());
        // A null path is removed by put rather than stored, so it stays absent and reads back as
        // null.
        json.put("filePath", mFilePath);
        json.put("mdfPath", mMdfPath);
        json.put("bitmapStorePath", mBitmapStorePath);
        json.put("textStorePath", mTextStorePath);
        json.put("contentDataPath", mContentDataPath);
        return json;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }
}
