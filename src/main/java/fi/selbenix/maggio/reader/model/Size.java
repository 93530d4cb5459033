/*
 * Float width and height pair that also round-trips through JSON via BaseModel, with conversions
 * from an Android Rect and to a truncated IntSize.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and height in floats, used for page, screen and thumbnail geometry; stored in JSON as
 * "width" and "height".
 */
public class Size extends BaseModel {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the two numbers, so later changes to either size leave the other unchanged.
     */
    public Size(Size other) {
        this(other.width, other.height);
    }

    public Size(JSONObject source) throws JSONParsingException, JSONException {
        super(source);
        // JSON numbers are read as doubles and narrowed to float.
        width = (float) source.getDouble("width");
        height = (float) source.getDouble("height");
    }

    /**
     * Rect width and height are right minus left and bottom minus top, so an empty Rect gives 0x0.
     */
    public static Size sizeFromRect(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    public IntSize getIntSize() {
        // Casting truncates toward zero: 12.9 x 7.5 gives 12 x 7.
        return new IntSize((int) width, (int) height);
    }

    public Size copy() {
        return new Size(this);
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("width");
        keys.add("height");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("width", width);
        json.put("height", height);
        return json;
    }

    @Override
    public String toString() {
        return "Size{width=" + width + ", height=" + height + "}";
    }
}
