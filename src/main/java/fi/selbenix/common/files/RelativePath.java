/*
 * Holds a path as a root identifier plus a path relative to that root, with an optional resolved
 * absolute path, and converts the pair to and from a string map. The absolute path is only a
 * resolved extra: it is left out of the map form and ignored by equality and hashing.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

public class RelativePath {

    public final String ROOT_ID_KEY = "rootIdentifier";
    public final String RELATIVE_PATH_KEY = "relativePath";

    public final String mRootIdentifier;
    public final String mRelativePath;
    public String mAbsolutePath;

    public RelativePath(
            String rootIdentifier, String relativePath,
            String absolutePath) {
        mRootIdentifier = rootIdentifier;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    /**
     * Missing map keys leave the fields null; equals and hashCode call methods on both fields, so
     * they need non-null values. The absolute path stays null until setAbsolutePath is called, as
     * RelativePathFactory does.
     */
    public RelativePath(HashMap<String, String> dictionary) {
        mRootIdentifier = dictionary.get(ROOT_ID_KEY);
        mRelativePath = dictionary.get(RELATIVE_PATH_KEY);
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    public String relativePath() {
        return mRelativePath;
    }

    public String absolutePath() {
        return mAbsolutePath;
    }

    /**
     * Only the root identifier and relative path are written, so a round trip through the factory
     * rebuilds the absolute path from the factory's root.
     */
    public HashMap<String, String> dictionaryRepresentation() {
        HashMap<String, String> dictionary = new HashMap<>();
        dictionary.put(ROOT_ID_KEY, mRootIdentifier);
        dictionary.put(RELATIVE_PATH_KEY, mRelativePath);
        return dictionary;
    }

    // region Object

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || RelativePath.class != o.getClass()) {
            return false;
        }
        RelativePath that = (RelativePath)o;
        return that.mRootIdentifier.equals(mRootIdentifier) &&
                that.mRelativePath.equals(mRelativePath);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal paths always get equal hashes.
        return mRootIdentifier.hashCode() ^ mRelativePath.hashCode();
    }

    // endregion
}
