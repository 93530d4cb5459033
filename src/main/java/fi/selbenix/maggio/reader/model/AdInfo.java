/*
 * Maps an advertisement JSON object with the keys identifier, packageURL and byteSize to fields,
 * and maps the fields back to JSON. The JSON constructor first lets BaseModel check that all three
 * keys exist and then reads them. jsonRepresentationInternal writes them back, and
 * BaseModel.jsonRepresentation checks that output against the same key list.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 'AdInfo' describes an advertisement package: its identifier, URL and byte size.
 */
public class AdInfo extends BaseModel {

    public String mIdentifier;
    public URL mPackageURL;
    public long mByteSize;

    public AdInfo() {
    }

    public long getByteSize() {
        return mByteSize;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public AdInfo(JSONObject source) throws JSONParsingException, JSONException {
        super(source);

        mIdentifier = source.getString("identifier");

        // A packageURL string that java.net.URL rejects is rethrown as JSONParsingException, so
        // callers handle one parse-failure type for both bad keys and bad URLs.
        try {
            mPackageURL = new URL(source.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Malformed URL", e);
        }

        mByteSize = source.getLong("byteSize");
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("identifier");
        keys.add("packageURL");
        keys.add("byteSize");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null identifier or URL is left out, and because both are required keys,
        // jsonRepresentation then fails with a JSONException.
        if (mIdentifier != null) {
            json.put("identifier", mIdentifier);
        }
        if (mPackageURL != null) {
            json.put("packageURL", mPackageURL.toString());
        }
        // byteSize is a primitive and is always written; an instance built with the no-argument
        // constructor writes 0.
        json.put("byteSize", mByteSize);
        return json;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    @Override
    public String toString() {
        // BaseModel does not override hashCode, so super.hashCode() gives Object's identity hash
        // and two equal-looking ads print different tags.
        return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ "
                + "identifier='" + mIdentifier + '\''
                + ", url='" + mPackageURL + '\''
                + ", size=" + mByteSize
                + " }";
    }
}
