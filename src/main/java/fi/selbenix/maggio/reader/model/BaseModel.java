/*
 * Base class for the JSON-backed reader models. A subclass constructor calls super(source), which
 * checks the keys from requiredJSONKeys and keeps the source object. Subclasses build that key
 * list by calling super and appending their own keys. Once cross-links are set,
 * awakeFromJSONRepresentation() passes the kept source to the subclass hook and then drops it.
 * jsonRepresentation builds output through jsonRepresentationInternal and checks it against the
 * same required keys.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseModel {

    public JSONObject mSourceJSONRepresentation;


    public BaseModel() {
    }

    public BaseModel(JSONObject source) throws JSONParsingException, JSONException {
        // This runs before the subclass constructor body, so the overridden requiredJSONKeys and
        // toString see the subclass with its fields still unset.
        if (!isValidJSON(source)) {
            throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" + source + "'");
        }
        mSourceJSONRepresentation = source;
    }

    /**
     * A null array gives an empty list; entries that are not JSON objects are skipped after their
     * stack trace is printed, so the result can be shorter than the array.
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray array) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0, n = array.length(); i < n; ++i) {
            try {
                JSONObject object = array.getJSONObject(i);
                result.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void awakeFromJSONRepresentation(JSONObject source) {
        // Subclasses override this to finish setting up from the source representation,
        // which is released afterwards.
    }

    /**
     * Final, so the hook always receives the kept source, which is then set to null; a second call
     * passes null to the hook.
     */
    public final void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        mSourceJSONRepresentation = null;
    }

    public ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }

    /**
     * org.json's get throws JSONException for an absent key, and each missing key becomes
     * JSONParsingException, so the method either returns true or throws.
     */
    public boolean isValidJSON(JSONObject o) throws JSONParsingException {
        ArrayList<String> keys = requiredJSONKeys();
        for (String key : keys) {
            try {
                if (o.get(key) == null) {
                    throw new JSONParsingException("Invalid JSON for " + this + ": '" + o + "' is missing key '" + key + "'");
                }
            } catch (JSONException e) {
                throw new JSONParsingException("Invalid JSON for " + this + ": '" + o + "' is missing key '" + key + "'", e);
            }
        }
        return true;
    }

    /**
     * A failed key check reaches the catch as JSONParsingException; it is logged with the required
     * keys and rethrown as a plain JSONException.
     */
    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject o = jsonRepresentationInternal();
        try {
            if (!isValidJSON(o)) {
                Log.warn("Invalid JSON for '" + this + "', json: '" + o + "'. Required keys '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + o + "'. Required keys '" + requiredJSONKeys() + "'.", e);
            throw new JSONException("Invalid internal JSON representation");
        }
        return o;
    }

    /**
     * An empty object that each subclass extends by calling super and adding its own keys.
     */
    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }
}
