/*
 * Converts between absolute paths under one root directory and RelativePath objects, in both
 * directions, always against the same normalized root.
 */
package fi.selbenix.common.files;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory {

    public final String mRootPath;

    public RelativePathFactory(String rootPath) {
        // Forces a trailing slash, e.g. "/data" becomes "/data/", so the prefix test below cannot
        // match a sibling such as "/database/x".
        if (!rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }
        mRootPath = rootPath;
    }

    public RelativePath relativePath(String absolutePath) {
        if (!absolutePath.startsWith(mRootPath)) {
            return null;
        }
        // For root "/data/" and input "/data/a/b", this gives "a/b", tagged with the fixed root
        // identifier "Default".
        String relativePath = absolutePath.replace(mRootPath, "");
        return new RelativePath("Default", relativePath, absolutePath);
    }

    public RelativePath relativePath(HashMap<String, String> encodedRelativePath) {
        RelativePath path = new RelativePath(encodedRelativePath);
        String relativePath = path.relativePath();
        if (relativePath == null) {
            return null;
        }
        String absolutePath = new File(mRootPath, relativePath).getAbsolutePath();
        path.setAbsolutePath(absolutePath);
        return path;
    }
}
