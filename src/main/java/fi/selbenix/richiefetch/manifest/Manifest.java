/*
 * Holds the parsed list of manifest entries, stored and returned as given without copying.
 */
package fi.selbenix.richiefetch.manifest;

import java.util.List;

public class Manifest
{
    public final List<ManifestFile> mFiles;

    public Manifest(final List<ManifestFile> files)
    {
        mFiles = files;
    }

    public List<ManifestFile> getFiles()
    {
        return mFiles;
    }
}
