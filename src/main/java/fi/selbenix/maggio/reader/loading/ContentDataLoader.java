/*
 * Reads a gzip-compressed JSON file and turns it into a ContentData holding clickable link areas
 * and an optional crosswords model. loadContentData drives the work: readGzippedFile decompresses
 * and parses the whole file into one JSONObject, each entry of the "links" array goes through
 * parseLink, which needs a rect array "r" checked by parseRect and a URL string "u", and the
 * "feat" object is handed to Gson by parseCrosswords. A failure at any level is logged and yields
 * null, so one bad link is dropped while the other links still load.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {
    @Nullable
    private CrosswordsPageModel parseCrosswords(@Nullable JSONObject featJSON) {
        if (featJSON == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<CrosswordsPageModel>(){}.getType();
        JsonObject tree = (JsonObject) new JsonParser().parse(featJSON.toString());

        // Any Gson mapping failure counts as no crosswords rather than failing the whole content
        // load.
        try {
            return gson.fromJson(tree, type);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Open and uncompress .gz file and return its content as JSONObject
     * @param file gzipped file
     * @return JSONObject, or null on failure
     */
    public static JSONObject readGzippedFile(@NonNull File file) {
        try
        {
            final int readSize = 1024 * 10;
            // The compressed length is only the writer's starting capacity; it grows as the
            // decompressed text gets longer.
            StringWriter target = new StringWriter((int)file.length());
            InputStreamReader decompress = new InputStreamReader(new GZIPInputStream(new FileInputStream(file)));

            char[] buffer = new char[readSize];
            int read;
            // Text is copied in 10 KB character blocks until the reader reports end of stream.
            while ((read = decompress.read(buffer)) > 0)
            {
                target.write(buffer, 0, read);
            }

            String s = target.toString();

            decompress.close();
            target.close();
            return new JSONObject(s);

        } catch (Exception e) {
            // A missing file, a corrupt gzip stream and invalid JSON all end here, so the caller
            // only sees null.
            Log.warn(e);

        }
        return null;
    }

    @Nullable
    public ContentData loadContentData(@NonNull File contentDataPath) {
        JSONObject object = readGzippedFile(contentDataPath);
        if (object == null) {
            return null;
        }

        // An empty "links" array still counts as present here, even though it leaves links null
        // below.
        boolean hasLinks = object.has("links");
        // optJSONObject returns null when "feat" is not an object, which counts as no crosswords.
        boolean hasCrosswords = object.optJSONObject("feat") != null && object.optJSONObject("feat").has("crosswords");
        if (!hasLinks && !hasCrosswords) {
            // Both values are missing.
            return null;
        }

        // Parse links.
        ArrayList<ContentDataLink> links = null;
        JSONArray linksJSON = object.optJSONArray("links");
        if (linksJSON != null && linksJSON.length() > 0) {
            links = new ArrayList<>();

            for (int i = 0; i < linksJSON.length(); i++) {
                JSONObject node = linksJSON.optJSONObject(i);
                ContentDataLink contentDataLink = parseLink(node);
                if (contentDataLink != null) {
                    links.add(contentDataLink);
                } else {
                    // There was some error.
                    Log.warn("Invalid link in JSON at path '"+ contentDataPath +"', JSON: '"+ linksJSON +"', index "+ i +".");
                }
            }
        }

        // Parse crosswords.
        CrosswordsPageModel crosswords = parseCrosswords(object.optJSONObject("feat"));

        // links is null when the array is missing, empty or every entry was rejected; crosswords
        // is null when "feat" is missing or fails to map.
        return new ContentData(links, crosswords);
    }

    @Nullable
    public ContentDataLink parseLink(JSONObject jsonObject) {
        JSONArray rect = jsonObject.optJSONArray("r");
        if (rect == null) {
            // Links without any rect are ignored.
            Log.warn("Link JSON is missing rect '" + jsonObject + "'.");
            return null;
        }

        String url = jsonObject.optString("u");
        // A link must carry both a rect and a URL; otherwise it is logged and dropped.
        if (url == null) {
            Log.warn("Link JSON is missing URL '" + jsonObject + "'.");
            return null;
        }

        // Parse rect to RectF.
        RectF rectF = parseRect(rect);
        if (rectF == null) {
            return null;
        }

        URL urlObj;
        try {
            // A string with no known protocol is rejected here and the link is dropped.
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.warn("Malformed URL '" + url + "'.");
            return null;
        }

        ContentDataLink link = new ContentDataLink();
        link.setArea(rectF);
        link.setURL(urlObj);
        return link;
    }

    @Nullable
    public RectF parseRect(JSONArray array) {
        if (array == null) {
            return null;
        }

        if (array.length() != 4) {
            Log.warn("Expected 4 values, array is: '" + array + "'.");
            return null;
        }

        // Note that below we expect all values are set - parse does not accept missing values.
        for (int i = 0; i < 4; i++) {
            // Missing or non-numeric entries read as -1 and are rejected; left and top may be
            // zero, but width and height must be above zero.
            double d = array.optDouble(i, -1.0f);
            if (d == -1.0f || d < 0 || (i >= 2 && d <= 0)) {
                // Invalid value detected.
                Log.warn("Invalid value at index " + i + ", array is: '" + array + "'.");
                return null;
            }
        }

        // All values OK.
        // Parse rect and add it.
        float left = (float) array.optDouble(0);
        float top = (float) array.optDouble(1);
        float width = (float) array.optDouble(2);
        float height = (float) array.optDouble(3);
        // The JSON holds x, y, width, height, so [10, 20, 100, 50] becomes RectF(10, 20, 110, 70).
        return new RectF(left, top, left + width, top + height);
    }

}
