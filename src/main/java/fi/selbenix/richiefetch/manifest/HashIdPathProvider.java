/*
 * Maps a content hash to a list of candidate local paths, possibly several.
 */
package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * Local paths that may already hold the content with a given hash.
 */
public interface HashIdPathProvider
{
    List<String> potentialPathsForHashId(String hashId);
}
