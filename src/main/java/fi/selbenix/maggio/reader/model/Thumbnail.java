/*
 * Models a page thumbnail image as a file reference plus a pixel size, read from and written to
 * JSON.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail extends BaseModel {
    public PageFileReference mFileReference;
    public Size mSize;

    public Thumbnail() {
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    /**
     * Throws instead of returning null, so a non-null result is guaranteed.
     */
    public Size getSize() {
        if (mSize == null) {
            throw new IllegalStateException("Size is null");
        }

        return mSize;
    }

    public void setFileReference(PageFileReference theFileReference) {
        mFileReference = theFileReference;
    }

    public void setSize(Size theSize) {
        mSize = theSize;
    }

    /**
     * The JSON constructor reads both keys with getJSONObject, which throws JSONException when
     * either is missing.
     */
    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> array = super.requiredJSONKeys();
        array.add("fileReference");
        array.add("size");
        return array;
    }

    /**
     * Null fields are left out rather than written as JSON nulls.
     */
    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject object = super.jsonRepresentationInternal();

        if (mFileReference != null) {
            object.put("fileReference", mFileReference.jsonRepresentation());
        }

        if (mSize != null) {
            object.put("size", mSize.jsonRepresentation());
        }

        return object;
    }

    public Thumbnail(JSONObject theJSONRepresentation) throws JSONParsingException, JSONException {
        super(theJSONRepresentation);
        mFileReference = new PageFileReference(theJSONRepresentation.getJSONObject("fileReference"));
        mSize = new Size(theJSONRepresentation.getJSONObject("size"));
    }

    /**
     * Prints null for the path when there is no file reference.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Thumbnail@").append(Integer.toHexString(hashCode())).append("{ ");
        builder.append("path='").append(mFileReference != null ? mFileReference.getFilePath() : null).append("', ");
        builder.append("size=").append(mSize).append(" ");
        builder.append("}");
        return builder.toString();
    }
}
