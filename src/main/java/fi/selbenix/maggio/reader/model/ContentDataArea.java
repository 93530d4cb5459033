/*
 * Holds a rectangular page area read from JSON as left, top, width and height. It is stored as
 * RectF corner coordinates and written back as left, top, width and height. Subclasses such as
 * links add their own keys on top of these four.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {
    public RectF mArea;

    public ContentDataArea() {
        super();
    }

    public ContentDataArea(JSONObject source) throws JSONParsingException, JSONException {
        super(source);

        float left = (float)source.getDouble("left");
        float top = (float)source.getDouble("top");
        float width = (float)source.getDouble("width");
        float height = (float)source.getDouble("height");
        // RectF keeps corners, not a size. For example, left 10, top 20, width 100 and height 50
        // give RectF(10, 20, 110, 70), and width() and height() give back 100 and 50 on save.
        mArea = new RectF(left, top, left + width, top + height);
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("left");
        keys.add("top");
        keys.add("width");
        keys.add("height");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null area leaves out all four required keys, which makes jsonRepresentation throw
        // JSONException.
        if (mArea != null) {
            json.put("left", mArea.left);
            json.put("top", mArea.top);
            json.put("width", mArea.width());
            json.put("height", mArea.height());
        }
        return json;
    }

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }

    @Override
    public String toString() {
        // hashCode is not overridden in the shown models, so the tag is the identity hash.
        return "ContentDataArea@" + Integer.toHexString(hashCode()) + "{ "
                + "area='" + mArea + '\''
                + " }";
    }
}
