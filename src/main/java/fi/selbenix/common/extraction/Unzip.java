/*
 * Zip flavour of Extractor. The input is buffered and read through java.util.zip.ZipInputStream,
 * and each entry is wrapped in UnzipCompressedEntry for the shared extraction loop. Entry names
 * are passed on unchanged as relative paths.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    public class UnzipCompressedEntry extends CompressedEntry {
        public ZipEntry mZipEntry;

        @Override
        public boolean isDirectory() {
            return this.mZipEntry.isDirectory();
        }

        @Override
        public long getSize() {
            // ZipEntry.getSize returns -1 when the size is not known, and that value reaches
            // Listener.shouldExtractFile as it is.
            return this.mZipEntry.getSize();
        }

        @Override
        public String getRelativePath() {
            return this.mZipEntry.getName();
        }

        private UnzipCompressedEntry(ZipEntry zipEntry) {
            this.mZipEntry = zipEntry;
        }
    }

    public class UnzipCompressedInputStream extends CompressedInputStream {
        public ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            this.mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        @Override
        public void close() throws IOException {
            this.mZipInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // getNextEntry closes the previous entry, skipping its unread data, and returns null
            // at the end of the archive.
            ZipEntry nextEntry = this.mZipInputStream.getNextEntry();
            if (nextEntry == null) {
                return null;
            }
            return new UnzipCompressedEntry(nextEntry);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 at the end of the current entry's data.
            return this.mZipInputStream.read(buffer, offset, length);
        }
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UnzipCompressedInputStream(inputStream);
    }
}
