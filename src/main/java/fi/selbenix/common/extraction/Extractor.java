/*
 * Streams an archive into a destination entry by entry. Subclasses supply the archive format
 * through getCompressedStream, and a FileReceiver takes the output. extract calls onStart, runs
 * extractInternal and reports its boolean through onComplete. extractInternal sends directory
 * entries to foundDirectory. It sends file entries the Listener accepts through
 * beginReceivingFile, repeated takeEphemeralFileData and endReceivingFile. The first false or
 * IOException ends the whole extraction with false. FileSystemFileReceiver writes each file to a
 * temp file beside its target and renames it into place, and it refuses paths that resolve outside
 * its base directory.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * Chunk size for copying file data; extractInternal allocates a new buffer of this size for
     * each file.
     */
    public static final int BUFFER_MAX = 8192;
    /**
     * Optional; when it is null, every file entry is extracted and no callbacks fire.
     */
    public Listener mListener;

    public static abstract class CompressedEntry {
        public abstract String getRelativePath();

        public abstract long getSize();

        public abstract boolean isDirectory();

        /**
         * Takes the text after the last File.separatorChar. With '/' as separator, "docs/a.txt"
         * has it at index 4, so the name starts at 5 and is "a.txt". A path with no separator is
         * returned whole.
         */
        public String getFileName() {
            String relativePath = getRelativePath();
            int lastIndexOf = relativePath.lastIndexOf(File.separatorChar);
            if (lastIndexOf == -1) {
                return relativePath;
            }
            int nameStart = lastIndexOf + 1;
            return relativePath.substring(nameStart);
        }
    }

    /**
     * extractInternal expects read to return only the current entry's bytes, with -1 at its end,
     * and getNextEntry to return null once no entries remain.
     */
    public static abstract class CompressedInputStream implements Closeable {
        @Override
        public abstract void close() throws IOException;

        public abstract CompressedEntry getNextEntry() throws IOException;

        public abstract int read(byte[] buffer, int offset, int length) throws IOException;

        /**
         * The argument is not kept here; subclasses wrap it in their own reader.
         */
        public CompressedInputStream(InputStream inputStream) {
        }
    }

    /**
     * Each method returns false to stop the whole extraction. prepareReceiving is called once.
     * Then each entry gets either foundDirectory, or beginReceivingFile followed by any number of
     * takeEphemeralFileData calls and endReceivingFile.
     */
    public interface FileReceiver {
        boolean beginReceivingFile(String relativePath);

        boolean endReceivingFile();

        boolean foundDirectory(String relativePath);

        boolean prepareReceiving();

        /**
         * The caller reuses data for the next chunk, so the bytes from offset to offset + length
         * must be consumed before this returns.
         */
        boolean takeEphemeralFileData(byte[] data, int offset, int length);
    }

    /**
     * The three nullable fields describe the file in progress: beginReceivingFile sets them and
     * endReceivingFile clears them. The assertions check that calls follow that order, with one
     * file at a time.
     */
    public static class FileSystemFileReceiver implements FileReceiver {
        private static final int BUFFER_SIZE = 8192;
        public final File mDestinationBaseDir;
        public File mDestinationFile = null;
        public BufferedOutputStream mFileOutputStream = null;
        public File mTempFile = null;

        public FileSystemFileReceiver(File file) {
            this.mDestinationBaseDir = file;
        }

        // Rejects archive entries whose path resolves outside the destination directory
        private boolean isInsideDestination(File file) {
            try {
                String basePath = this.mDestinationBaseDir.getCanonicalPath();
                String path = file.getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links first. With base /out, entry
                // "../etc/x" becomes /etc/x and fails, and the added separator stops a sibling
                // such as /outside from matching /out.
                return path.equals(basePath) || path.startsWith(basePath + File.separator);
            } catch (IOException e) {
                // A path that cannot be resolved counts as outside.
                Log.error(e);
                return false;
            }
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            File file = new File(this.mDestinationBaseDir, relativePath);
            if (!isInsideDestination(file)) {
                Log.error("Entry is outside destination directory: " + relativePath);
                return false;
            }
            // An existing path is accepted; mkdirs also creates any missing parents.
            if (file.exists() || file.mkdirs()) {
                return true;
            }
            Log.error("Couldn't create destination directory for file: " + file);
            return false;
        }

        @Override
        public boolean prepareReceiving() {
            // The base must be a directory that exists or can be created; a regular file at that
            // path fails before any entry is read.
            if (this.mDestinationBaseDir.exists() && this.mDestinationBaseDir.isFile()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Cannot extract to destination - path exists and is a file: ");
                sb.append(this.mDestinationBaseDir);
                Log.error(sb.toString());
                return false;
            } else if (this.mDestinationBaseDir.exists() || this.mDestinationBaseDir.mkdirs()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Extracting to ");
                sb.append(this.mDestinationBaseDir);
                Log.debug(sb.toString());
                return true;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Couldn't create destination directory at ");
                sb.append(this.mDestinationBaseDir);
                Log.error(sb.toString());
                return false;
            }
        }

        @Override
        public boolean beginReceivingFile(String relativePath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            File file = new File(this.mDestinationBaseDir, relativePath);
            if (!isInsideDestination(file)) {
                Log.error("Entry is outside destination directory: " + relativePath);
                return false;
            }
            this.mDestinationFile = file;
            File parentFile = file.getParentFile();
            if (!createDirectoriesIfNeeded(parentFile)) {
                Log.error("Could not create directory: " + parentFile.getAbsolutePath());
                return false;
            }
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(this.mDestinationFile.getName());
                sb.append('-');
                // The temp file sits in the target's directory so the final rename stays on one
                // file system. With a null suffix, createTempFile appends ".tmp", as in
                // "page.html-123.tmp".
                this.mTempFile = File.createTempFile(sb.toString(), null, parentFile);
                this.mFileOutputStream = new BufferedOutputStream(new FileOutputStream(this.mTempFile), BUFFER_SIZE);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
        }

        @Override
        public boolean takeEphemeralFileData(byte[] data, int offset, int length) {
            Assertions.assertTrue(this.mFileOutputStream != null);
            try {
                this.mFileOutputStream.write(data, offset, length);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(this.mFileOutputStream != null);
            Assertions.assertTrue(this.mDestinationFile != null);
            try {
                // Closing flushes the buffered bytes; on failure the in-progress state is cleared
                // and false stops the extraction.
                this.mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't finish writing temp file", e);
                this.mTempFile = null;
                this.mDestinationFile = null;
                this.mFileOutputStream = null;
                return false;
            }
            // The existing target goes first because File.renameTo need not overwrite an existing
            // file on every platform.
            this.mDestinationFile.delete();
            File tempFile = this.mTempFile;
            File destinationFile = this.mDestinationFile;
            // State is cleared before the rename so the receiver accepts the next entry whatever
            // the rename outcome.
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
            // The finished temp file replaces the destination file
            if (tempFile == null || tempFile.renameTo(destinationFile)) {
                return true;
            }
            Log.error(String.format("failed to rename %s -> %s, exiting extractInternal", tempFile, destinationFile));
            return false;
        }

        public static boolean createDirectoriesIfNeeded(File file) {
            return file.exists() || file.mkdirs();
        }
    }

    /**
     * Every callback defaults to a no-op and shouldExtractFile accepts everything, so subclasses
     * override only what they need.
     */
    public static abstract class Listener {
        public void onComplete(Extractor extractor, boolean success) {
        }

        public void onExtractedFile(String filePath) {
        }

        public void onStart() {
        }

        /**
         * Asked only for file entries, with the entry's path and reported size.
         */
        public boolean shouldExtractFile(String filePath, long size) {
            return true;
        }
    }

    private final void notifyListenerOnComplete(Extractor extractor, boolean success) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onComplete(extractor, success);
        }
    }

    private final void notifyListenerOnExtractedFile(String filePath) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onExtractedFile(filePath);
        }
    }

    private final void notifyListenerOnStart() {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private final boolean shouldExtractFileEntry(CompressedEntry compressedEntry) {
        Listener listener = this.mListener;
        if (listener == null) {
            return true;
        }
        return listener.shouldExtractFile(compressedEntry.getRelativePath(), compressedEntry.getSize());
    }

    /**
     * A missing or unreadable file is logged and returns false before any listener callback.
     */
    public boolean extract(File file, File destinationDirectory) {
        try {
            return extract(new FileInputStream(file), destinationDirectory);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
    }

    public boolean extract(InputStream inputStream, File file) {
        return extract(inputStream, new FileSystemFileReceiver(file));
    }

    /**
     * onComplete receives the same result this method returns, including when preparing the
     * destination fails.
     */
    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();
        boolean extractInternal = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, extractInternal);
        return extractInternal;
    }

    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    private final boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
        // The destination is prepared before the archive is wrapped; if that fails, nothing is
        // read.
        if (!fileReceiver.prepareReceiving()) {
            return false;
        }
        CompressedInputStream compressedStream = getCompressedStream(inputStream);
        try {
            while (true) {
                CompressedEntry nextEntry = compressedStream.getNextEntry();
                // A null entry ends the archive and is the only successful exit.
                if (nextEntry == null) {
                    Log.verbose("no more entries in stream");
                    return true;
                }
                String relativePath = nextEntry.getRelativePath();
                if (!nextEntry.isDirectory()) {
                    // A declined file's data is left unread; getNextEntry is relied on to move
                    // past it.
                    if (!shouldExtractFileEntry(nextEntry)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Skipping file '");
                        sb.append(nextEntry.getRelativePath());
                        sb.append("'.");
                        Log.debug(sb.toString());
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Extracting file '");
                        sb.append(nextEntry.getRelativePath());
                        sb.append("'.");
                        Log.debug(sb.toString());
                        if (!fileReceiver.beginReceivingFile(relativePath)) {
                            return false;
                        }
                        byte[] buffer = new byte[BUFFER_MAX];
                        while (true) {
                            int read = compressedStream.read(buffer, 0, BUFFER_MAX);
                            if (read == -1) {
                                break;
                            } else if (!fileReceiver.takeEphemeralFileData(buffer, 0, read)) {
                                return false;
                            }
                        }
                        if (!fileReceiver.endReceivingFile()) {
                            return false;
                        }
                        // The listener hears of a file only after endReceivingFile has put it in
                        // place.
                        notifyListenerOnExtractedFile(relativePath);
                    }
                } else if (!fileReceiver.foundDirectory(relativePath)) {
                    // Directory entries skip the listener filter; a rejected directory stops the
                    // extraction.
                    return false;
                }
            }
        } catch (IOException e) {
            // Any IOException while reading entries or data gives false.
            Log.error("Extract failed: " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit from the loop. Closing the Untar or Unzip reader also closes the
            // wrapped input, and any close error is ignored.
            IOUtils.closeQuietly(compressedStream);
        }
    }
}
