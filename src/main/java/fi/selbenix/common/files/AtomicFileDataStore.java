package fi.selbenix.common.files;

import fi.selbenix.common.Helpers;

import java.io.File;

/**
 * DataStore implementation that persists data to a file while maintaining atomicity.
 *
 */
public class AtomicFileDataStore implements DataStore {

    /** File where data gets persisted */
    public final File mFile;

    /**
     * Constructor with an argument that allows specifying the file where data will be persisted
     * to disk.
     *
     * @param file Where data is going to be persisted.
     */
    public AtomicFileDataStore(final File file) {
        // The file may not exist yet; it is only touched by read and write.
        mFile = file;
    }

    /**
     * DataStore implementation for loading data from disk.
     *
     * @return A byte array containing the raw data loaded from the file.
     */
    @Override
    public byte[] read() {
        // Whether this returns null or throws for a missing file depends on
        // Helpers.loadBytesFromDisk.
        return Helpers.loadBytesFromDisk(mFile);
    }

    /**
     * DataStore implementation for saving data to disk.
     *
     * @param data The raw data that needs to be saved to disk.
     *
     * @return Boolean value that indicates if the data was successfully saved to disk.
     */
    @Override
    public boolean write(final byte[] data) {
        // Any atomicity comes from Helpers.saveBytesToDisk, not from this class.
        return Helpers.saveBytesToDisk(mFile, data);
    }
}
