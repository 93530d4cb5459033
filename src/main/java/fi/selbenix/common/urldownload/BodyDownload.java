/*
 * Streams an HTTP response body either to the download's destination file or into memory, then
 * stores the bytes on the download. downloadBody picks the target from whether a destination file
 * is set. The file path first creates missing parent directories and decides whether to append.
 * Both paths end in performDownload, which copies the body in 8192-byte chunks and then flushes
 * and closes the output, the input and the body.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;

public class BodyDownload {

    public static final int BUFFER_SIZE = 8192;

    public static boolean downloadBody(URLDownload download, ResponseBody body) throws IOException {
        File destinationFile = download.getDestinationFile();
        return (destinationFile != null) ? downloadToFile(download, body, destinationFile)
                : downloadToMemory(download, body);
    }

    public static boolean downloadToFile(URLDownload download, ResponseBody body, File destFile) throws IOException {
        File parentDir = destFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                Log.error("Couldn't create parent directory for file at " + parentDir);
                body.close();
                return false;
            }
        }

        FileOutputStream fos = null;
        try {
            // Appends only when the download can try to resume. The file is still emptied unless
            // the server answered 206 Partial Content: if a resume was attempted but the server
            // sent 200 with the whole body, the old bytes are dropped instead of having the full
            // body appended to them.
            boolean append = download.canTryResume();
            fos = new FileOutputStream(destFile, append);
            if (!append || download.getHttpStatusCode() != HttpURLConnection.HTTP_PARTIAL) {
                FileChannel fileChannel = fos.getChannel();
                fileChannel.truncate(0);
            }
        } catch (IOException e) {
            Log.error(e);
            if (fos != null) fos.close();
            body.close();
            return false;
        }

        return performDownload(download, body, fos);
    }

    public static boolean downloadToMemory(URLDownload download, ResponseBody body) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean success = performDownload(download, body, bos);
        // Bytes reach the download only when performDownload returned true.
        if (success) download.setDownloadedBytes(bos.toByteArray());
        return success;
    }

    /**
     * Returns false if reading or writing throws or closing fails, and true after a full copy.
     */
    public static boolean performDownload(URLDownload download, ResponseBody body, OutputStream os) {
        boolean success = false;
        boolean completed = false;

        InputStream in = body.byteStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        try {
            while ((count = in.read(data)) != -1) {
                // Cancellation stops the copy and returns true. The finally block still runs, so
                // the streams and the body are closed.
                if (download.isCanceled()) {
                    return true;
                }
                os.write(data, 0, count);
            }
            completed = true;
        } catch (Exception e) {
            Log.error("Failed to download " + download.getURL(), e);
        } finally {
            try {
                os.flush();
                os.close();
                in.close();
                // A completed download counts as successful only once the streams are closed.
                success = completed;
            } catch (IOException e) {
                Log.error(e);
            }
            // Closes the body even when closing the streams threw.
            body.close();
        }

        return success;
    }
}
