/*
 * Adds a target URL to a rectangular area. The constructor lets ContentDataArea read the rectangle
 * and then reads "url". The key list appends url to the four area keys, so both parsing and
 * serialization require all five keys.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {
    public URL mURL;

    public ContentDataLink() {
        super();
    }

    public ContentDataLink(JSONObject source) throws JSONParsingException, JSONException {
        super(source);
        // Reached only after the base constructor has checked that the key exists, so a failure
        // here comes from URL parsing.
        String urlString = source.getString("url");
        try {
            mURL = new URL(urlString);
        } catch (MalformedURLException e) {
            // A string that java.net.URL rejects is reported as JSONParsingException, like the
            // other model parse errors.
            throw new JSONParsingException("Invalid URL", e);
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("url");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null URL leaves out a required key, so jsonRepresentation on such a link throws
        // JSONException.
        if (mURL != null) {
            json.put("url", mURL.toString());
        }
        return json;
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL url) {
        mURL = url;
    }

    @Override
    public String toString() {
        return "ContentDataLink@" + Integer.toHexString(hashCode()) + "{ "
                + "url='" + mURL + '\''
                + ", area='" + getArea() + '\''
                + " }";
    }
}
