/*
 * Tar flavour of Extractor. getCompressedStream wraps the input in a Commons Compress
 * TarArchiveInputStream. UntarCompressedInputStream forwards entry iteration and reads to that
 * stream, and UntarCompressedEntry exposes each tar header's name, size and directory flag. Entry
 * names pass through unchanged as relative paths, so path checking is left to the FileReceiver.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {

    public class UntarCompressedEntry extends CompressedEntry {
        public TarArchiveEntry mTarEntry;

        @Override
        public boolean isDirectory() {
            return this.mTarEntry.isDirectory();
        }

        @Override
        public long getSize() {
            return this.mTarEntry.getSize();
        }

        @Override
        public String getRelativePath() {
            return this.mTarEntry.getName();
        }

        private UntarCompressedEntry(TarArchiveEntry tarArchiveEntry) {
            this.mTarEntry = tarArchiveEntry;
        }
    }

    public class UntarCompressedInputStream extends CompressedInputStream {
        public TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            this.mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        @Override
        public void close() throws IOException {
            // Closing the tar stream closes the underlying input too.
            this.mTarInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // The tar reader returns null after the last entry and moves past any unread data of
            // the previous one, which skipped files rely on.
            TarArchiveEntry nextEntry = this.mTarInputStream.getNextEntry();
            if (nextEntry == null) {
                return null;
            }
            return new UntarCompressedEntry(nextEntry);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 at the end of the current entry's data, which ends the copy loop for that
            // file.
            return this.mTarInputStream.read(buffer, offset, length);
        }
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }
}
