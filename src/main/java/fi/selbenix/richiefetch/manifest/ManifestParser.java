/*
 * Turns manifest JSON into a Manifest whose entries carry absolute download URLs, resolved against
 * the manifest's root URL. Entries with a bad size, path or hash are skipped. A missing or unknown
 * encryption type, a repeated path, a URL failure or an empty result rejects the whole manifest
 * with null. Any other exception, such as a missing "files" array, is also caught and turned into
 * null.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestParser
{
    public static Manifest parseManifest(final String jsonString, final String manifestRootURL)
    {
        try
        {
            final JSONObject rootJSON = new JSONObject(jsonString);
            final List<ManifestFile> manifestFiles = new ArrayList<>();

            final JSONArray filesJSON = rootJSON.getJSONArray("files");

            Set<String> seenFiles =  new HashSet<>();

            for (int i = 0; i < filesJSON.length(); i++)
            {
                final JSONObject fileJSON = filesJSON.getJSONObject(i);

                // A missing "bytes" key gives -1, which the size check below rejects; a missing
                // "file" or "sha256" gives an empty string, which is rejected the same way.
                long size = fileJSON.optLong("bytes", -1);
                String relativePath = fileJSON.optString("file", "");
                String hashId = fileJSON.optString("sha256", "");
                @ManifestFile.FetchEncryptionType int encryptionType;
                // Encryption is checked before the skip checks, so a bad encryption value rejects
                // the manifest even for an entry that would otherwise only be skipped.
                if (!fileJSON.has("encryption"))
                {
                    Log.error("Manifest file entry does not contain encryption type - " + fileJSON);
                    return null;
                }
                else if (fileJSON.isNull("encryption"))
                {
                    encryptionType = ManifestFile.NONE;
                }
                else if ("v1".equals(fileJSON.getString("encryption")))
                {
                    encryptionType = ManifestFile.V1;
                }
                else
                {
                    Log.error("Manifest file entry contains invalid encryption type - " + fileJSON);
                    return null;
                }


                if (size < 0)
                {
                    Log.warn("Manifest file entry contains invalid byte size - " + fileJSON);
                    continue;
                }
                else if (relativePath.isEmpty() || containsParentSegment(relativePath))
                {
                    Log.warn("Manifest file entry contains invalid relative path - " + fileJSON);
                    continue;
                }
                else if (hashId.isEmpty())
                {
                    Log.warn("Manifest file entry contains invalid sha256 - " + fileJSON);
                    continue;
                }

                // Duplicates are matched by the exact path string among the entries kept so far;
                // skipped entries are not recorded.
                if (seenFiles.contains(relativePath))
                {
                    Log.error("Manifest contains same file multiple times - " + fileJSON);
                    return null;
                }
                seenFiles.add(relativePath);

                String url;
                try
                {
                    url = resolveRelativePath(manifestRootURL, relativePath);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                if (url == null)
                {
                    return null;
                }

                final ManifestFile file = new ManifestFile(url, relativePath, hashId, size, encryptionType);

                manifestFiles.add(file);
            }
            // A manifest in which every entry was skipped also ends up here.
            if (manifestFiles.isEmpty())
            {
                Log.error("Manifest is empty");
                return null;
            }

            return new Manifest(manifestFiles);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits on both forward and back slashes, so "a/../b" and "a\..\b" are caught while a name
     * such as "a..b" is allowed.
     */
    private static boolean containsParentSegment(final String relativePath)
    {
        for (String segment : relativePath.split("[/\\\\]"))
        {
            if ("..".equals(segment))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the path with java.net.URI rules, so it replaces the last segment of the base: a
     * base ending in /m/manifest.json with "x/y" gives a URL ending in /m/x/y. Exceptions from
     * parsing, encoding or conversion propagate to the caller.
     */
    public static String resolveRelativePath(final String baseUrl, final String relativePath) throws Exception
    {
        URI root = new URI(baseUrl);
        // Each segment is form-encoded on its own so slashes stay separators; spaces are written
        // as "%20", e.g. "a b/c" becomes "a%20b/c".
        String[] arr = relativePath.split("/");
        List<String> encoded = new ArrayList<>(arr.length);
        for (String path : arr)
        {
            encoded.add(URLEncoder.encode(path, "utf-8").replace("+", "%20"));
        }
        Iterator<String> iterator = encoded.iterator();
        StringBuilder builder = new StringBuilder(iterator.next());
        while (iterator.hasNext())
        {
            builder.append("/");
            builder.append(iterator.next());
        }
        // A leading slash leaves an empty first segment, so "/x" stays "/x" and resolves from the
        // host root instead of the base directory.
        URI resolved = root.resolve(builder.toString());
        URL url = resolved.toURL();
        return url.toString();
    }
}
