/*
 * Stores a manifest on disk as a JSON wrapper holding the raw manifest JSON string and its root
 * URL. Reading parses that string again against the stored URL. Both methods report failure as
 * null or false instead of throwing.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestPersistence
{
    public static final String MANIFEST_JSON_KEY = "json";
    public static final String MANIFEST_ROOT_URL_KEY = "root_url";
    /**
     * Returns null when the file is missing, cannot be loaded as JSON, lacks either key, or the
     * manifest fails ManifestParser's checks.
     */
    public static Manifest parseManifestFromPath(final String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return null;
        }

        final JSONObject manifestJSON = Helpers.loadJsonObject(file);
        if (manifestJSON == null)
        {
            return null;
        }

        try
        {
            String manifestData = manifestJSON.getString(MANIFEST_JSON_KEY);
            String rootURL = manifestJSON.getString(MANIFEST_ROOT_URL_KEY);
            return ManifestParser.parseManifest(manifestData, rootURL);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeManifestData(final String json, final String manifestURL, final String localPath)
    {
        JSONObject wrapper = new JSONObject();
        try {
            // The manifest is kept as a string value, not a nested object, so it is parsed again
            // exactly as first received.
            wrapper.put(MANIFEST_JSON_KEY, json);
            wrapper.put(MANIFEST_ROOT_URL_KEY, manifestURL);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        File file = new File(localPath);
        try {
            FileUtils.writeStringToFile(file, wrapper.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
