/*
 * Points to one file, named prefix plus suffix, inside a base directory. It writes text to that
 * file and deletes other files in the directory that share the same suffix. saveMraid writes the
 * current file, and removeOldMraidFiles clears the rest.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.FilenameFilter;

public class MraidFiles {

    public final File mBaseDirectory;
    public final String mFilenameSuffix;
    public final File mMraidFile;

    public MraidFiles(File baseDirectory, String filenamePrefix, String filenameSuffix) {
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, filenamePrefix + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    public File getMraidFile() {
        return mMraidFile;
    }

    public void removeOldMraidFiles() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(mFilenameSuffix);
            }
        };
        // listFiles returns null if the directory is missing or unreadable, and then nothing is
        // deleted.
        File[] oldFiles = mBaseDirectory.listFiles(filter);
        if (oldFiles != null && oldFiles.length > 0) {
            for (File file : oldFiles) {
                // Files are compared by name only. For example, with suffix "_mraid.js" and
                // current file "b_mraid.js", the file "a_mraid.js" is deleted and the current file
                // is kept.
                if (!file.getName().equals(mMraidFile.getName())) {
                    Log.debug("Deleting old MRAID file: " + file.getName());
                    // A failed delete is logged, and the loop moves on to the remaining files.
                    if (!file.delete()) {
                        Log.error("Could not delete file: " + file.getName());
                    }
                }
            }
        }
    }

    public void saveMraid(String mraidString) {
        Helpers.saveStringToDisk(mMraidFile, mraidString);
    }
}
