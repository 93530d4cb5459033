package fi.selbenix.maggio.reader.loading.pipeline;

/**
 * Keeper of current total file size, -1 while unknown.
 */
public class FileStatus {

    /**
     * Shared between a writer and ArchiveReadStage; updates should be made while holding this
     * object's monitor followed by notify so waiting readers wake.
     */
    public long totalFileSize = -1;

    @Override
    public String toString() {
        return "FileStatus{" +
               "totalFileSize=" + totalFileSize +
               '}';
    }
}
