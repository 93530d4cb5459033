/*
 * Tracks which local files hold content with a given sha256 hash id by reading registered
 * manifests and mapping each hash id to absolute paths under their content directories. Each
 * persistent registration pairs a manifest path with its content directory. Registrations are
 * saved through the DataStore as pairs of bookmark maps made by the RelativePathFactory and are
 * reloaded by the constructor. Ephemeral manifests only add to the in-memory index, and nothing
 * here removes a path once it has been indexed.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.files.DataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ManifestRegistry implements HashIdPathProvider
{
    /**
     * Maps a manifest path to its content directory path; this is exactly what persistRegistry
     * writes out.
     */
    public final HashMap<String, String> mRegisteredManifests = new HashMap<>();
    /**
     * Maps a sha256 hash id to the absolute paths of every file added with that hash, across all
     * manifests.
     */
    public final HashMap<String, HashSet<String>> mHashIds = new HashMap<>();
    public final DataStore mRegistryFile;
    public final RelativePathFactory mRelativePathFactory;

    public ManifestRegistry(final DataStore registryFile, final RelativePathFactory relativePathFactory)
    {
        mRegistryFile = registryFile;
        mRelativePathFactory = relativePathFactory;

        loadRegistry();
    }

    /**
     * Indexes the manifest again, then records and persists the pairing if it added a new path or
     * was not yet registered. A new manifest that fails to parse is therefore still registered,
     * and a known manifest that brings new files has its content directory replaced.
     */
    public void registerManifestFromPath(final String manifestPath, final String contentDirPath)
    {
        boolean isManifestRegisteredAlready = mRegisteredManifests.containsKey(manifestPath);
        if (addFilesFromManifestPath(manifestPath, contentDirPath) || !isManifestRegisteredAlready)
        {
            register(manifestPath, contentDirPath);
        }
    }

    /**
     * The manifest never enters mRegisteredManifests, so its files are neither persisted nor
     * restored on the next load.
     */
    public void registerEphemeralManifest (final Manifest manifest, final String contentDirPath)
    {
        addFilesFromManifest(manifest, contentDirPath);
    }

    private synchronized void loadRegistry()
    {
        byte[] serializedData = mRegistryFile.read();
        if (serializedData == null)
        {
            Log.debug("Reading persisted registry failed.");
            return;
        }

        List<List<HashMap<String, String>>> rawArray = (List<List<HashMap<String, String>>>) Helpers.deserialize(serializedData);
        if (rawArray == null)
        {
            Log.error("Deserializing persisted registry data failed.");
            return;
        }

        boolean shouldSave = false;

        for (List<HashMap<String, String>> entry : rawArray)
        {
            // A structurally bad entry stops loading altogether: entries read before it stay
            // indexed, and nothing is saved.
            if (entry == null || entry.size() != 2)
            {
                Log.error("Parsed registry entry is not valid.");
                return;
            }

            HashMap<String, String> manifestBookmark = entry.get(0);
            if (manifestBookmark == null)
            {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            HashMap<String, String> contentBookmark = entry.get(1);
            if (contentBookmark == null)
            {
                Log.error("Parsed registry entry is not valid.");
                return;
            }

            // An unresolvable bookmark skips the entry without marking a save; it stays on disk
            // only until the next save, which writes mRegisteredManifests without it.
            String manifestPath = pathFromBookmark(manifestBookmark);
            if (manifestPath == null)
            {
                Log.info("Cannot parse path from bookmark data: " + manifestBookmark);
                continue;
            }

            String contentDirPath = pathFromBookmark(contentBookmark);
            if (contentDirPath == null)
            {
                Log.info("Cannot parse path from bookmark data: " + contentBookmark);
                continue;
            }

            {
                File file = new File(manifestPath);
                if (!file.exists() || file.isDirectory())
                {
                    Log.info("Invalid manifest file path: " + manifestPath);
                    shouldSave = true;
                    continue;
                }
            }
            {
                File file = new File(contentDirPath);
                if (!file.exists() || !file.isDirectory())
                {
                    Log.info("Invalid content dir path: " + contentDirPath);
                    shouldSave = true;
                    continue;
                }
            }

            // An entry that adds no new path is dropped too, for example a second stored manifest
            // whose files are all already indexed at the same absolute paths.
            if (addFilesFromManifestPath(manifestPath, contentDirPath))
            {
                mRegisteredManifests.put(manifestPath, contentDirPath);
            }
            else
            {
                Log.info("Couldn't add manifest at path" + manifestPath);
                shouldSave = true;
            }
        }

        // Saving rebuilds the registry from mRegisteredManifests, so every entry skipped above is
        // left out.
        if (shouldSave)
        {
            persistRegistry();
        }
    }

    private synchronized void persistRegistry()
    {
        // Each pair is stored as a two-element list, the shape loadRegistry requires; pairs whose
        // paths cannot be bookmarked are left out.
        List<List<HashMap<String, String>>> registry = new ArrayList<>();

        for (String manifestPath : mRegisteredManifests.keySet())
        {
            String contentPath = mRegisteredManifests.get(manifestPath);

            HashMap<String, String> manifestBookmark = bookmarkFromPath(manifestPath);
            HashMap<String, String> contentBookmark = bookmarkFromPath(contentPath);

            if (manifestBookmark == null || contentBookmark == null)
            {
                continue;
            }

            registry.add(new ArrayList<>(Arrays.asList(manifestBookmark, contentBookmark)));
        }

        byte[] serializedRegistry  = Helpers.serialize(registry);
        if (serializedRegistry == null)
        {
            Log.error("Creating persistable registry failed.");
            return;
        }

        boolean writingSuccess = mRegistryFile.write(serializedRegistry);
        if (!writingSuccess)
        {
            Log.error("Persisting registry failed with error.");
        }
    }

    // returns true if any of the manifest's files was not yet known at its path
    private synchronized boolean addFilesFromManifest(final Manifest manifest, final String contentDirPath)
    {
        boolean isNew = false;
        for (ManifestFile file : manifest.getFiles())
        {
            HashSet<String> pathsForHash = mHashIds.get(file.getHashId());
            if (pathsForHash == null)
            {
                pathsForHash = new HashSet<>();
                mHashIds.put(file.getHashId(), pathsForHash);
            }

            // Joining to the content directory and making the path absolute means the same file
            // named by two manifests in one directory is kept once in the set.
            String fullPath = new File(contentDirPath, file.getRelativePath()).getAbsolutePath();
            if (isNew || !pathsForHash.contains(fullPath))
            {
                isNew = true;
            }
            else
            {
                isNew = false;
            }
            pathsForHash.add(fullPath);
        }
        return isNew;
    }

    private boolean addFilesFromManifestPath(final String manifestPath, final String contentDirPath)
    {
        // Returns false both when the manifest cannot be read and when it adds nothing new, so
        // callers cannot tell the two apart.
        Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
        if (manifest == null)
        {
            return false;
        }
        return addFilesFromManifest(manifest, contentDirPath);
    }

    private HashMap<String, String> bookmarkFromPath(final String path)
    {
        RelativePath relativePath = mRelativePathFactory.relativePath(path);
        if (relativePath == null)
        {
            Log.error("Creating bookmark from path failed: " + path);
            return null;
        }

        return relativePath.dictionaryRepresentation();
    }

    private String pathFromBookmark(final HashMap<String, String> bookmark)
    {
        RelativePath relativePath = mRelativePathFactory.relativePath(bookmark);
        if (relativePath == null)
        {
            Log.error("Creating bookmark from bookmark failed: " + bookmark);
            return null;
        }

        return relativePath.absolutePath();
    }

    private synchronized void register(final String manifestPath, final String contentDirPath)
    {
        mRegisteredManifests.put(manifestPath, contentDirPath);
        persistRegistry();
    }

    @Override
    public synchronized List<String> potentialPathsForHashId (final String hashId)
    {
        // Returns a new list, so callers cannot change the index, and an empty one for an unknown
        // hash; the paths are not checked for existence here.
        HashSet<String> paths = mHashIds.get(hashId);
        if (paths == null)
        {
            return new ArrayList<>();
        }
        return new ArrayList<>(paths);
    }
}
