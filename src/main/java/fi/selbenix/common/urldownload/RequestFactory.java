/*
 * Turns a URLDownload into a request. It carries the download's URL, the download itself as tag,
 * and its headers. It adds a Range header when resuming into an existing file, and a POST or
 * DELETE body built from the upload bytes, with GET otherwise.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.MediaType;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.RequestBody;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class RequestFactory
{
    public static Request createRequest(final URLDownload download)
    {
        Request.Builder b = new Request.Builder()
                            .url(download.getURL())
                            .tag(download);

        Map<String, String> requestHeaders = download.getRequestHeaders();
        if (requestHeaders != null)
        {
            Iterator it = requestHeaders.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();

                String headername = HeaderUtils.lossyConvertToAscii((String) entry.getKey());
                String headerValue = HeaderUtils.lossyConvertToAscii((String) entry.getValue());
                b = b.addHeader(headername, headerValue);
            }
        }

        File destinationFile = download.getDestinationFile();
        if (destinationFile != null)
        {
            if (destinationFile.exists() && download.canTryResume())
            {
                // Resumes after the bytes already on disk, e.g. a 5000-byte file gives Range:
                // bytes=5000-.
                setRangeBegin(download, b, destinationFile.length());
            }
        }

        if (download.getRequestMethod() == URLDownload.RequestMethod.POST)
        {
            b = b.post(getRequestBody(download));
        }
        else if (download.getRequestMethod() == URLDownload.RequestMethod.DELETE)
        {
            b = b.delete(getRequestBody(download));
        }
        // else GET

        return b.build();
    }

    public static RequestBody getRequestBody(final URLDownload download)
    {
        byte[] requestBytes = download.getBytesToUpload();
        if (requestBytes == null)
        {
            // A missing upload becomes an empty body, so POST and DELETE still get a non-null
            // body.
            requestBytes = new byte[0];
        }

        MediaType type = null;
        if (download.getContentType() != null)
        {
            type = MediaType.parse(download.getContentType());
        }

        return RequestBody.create(requestBytes, type);
    }

    public static void setRangeBegin(URLDownload download, Request.Builder b, long rangeBegin)
    {
        // Stores the offset on the download so a later retry check can derive its start from it;
        // header() replaces an existing Range rather than adding a second one.
        download.setRangeBeginValue(rangeBegin);
        b.header("Range", "bytes=" + rangeBegin + "-");
    }
}
