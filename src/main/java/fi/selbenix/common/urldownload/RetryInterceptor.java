/*
 * Retries a request when an attempt yields no usable response, either because it threw or because
 * the server answered 416. For URLDownload requests it also resumes: after a failure it takes the
 * received length from the download and sends the next attempt with a Range from there. After a
 * 416 it asks for one byte earlier to check the local data. Any other status code is returned at
 * once, and the waits between attempts block the calling thread.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class RetryInterceptor implements Interceptor
{
    public static final int MAX_RETRY_COUNT = 3;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Request request = chain.request();

        int tryCount = 0;
        Long receivedTotalLength = null;

        int maxRetryCount = MAX_RETRY_COUNT;
        Response response;
        do
        {
            if (tryCount > 0)
            {
                Log.debug("Retry count: " + tryCount);
                // Waits grow as 1, 3 and 5 seconds for tries 1, 2 and 3; with the default limit of
                // 3 the loop makes four attempts in all.
                int timeout = (tryCount * 2) - 1;
                try
                {
                    Log.debug("Waiting " + timeout + " seconds.");
                    Thread.sleep(timeout * 1000);
                }
                catch (InterruptedException e1)
                {
                    Log.error(e1);
                }
            }

            tryCount++;

            long rangeBegin = receivedTotalLength != null ? receivedTotalLength : 0;
            response = doRequest(chain, request, rangeBegin);

            // In case of connection error or a 416 status code response is null
            if (response == null && request.tag() instanceof URLDownload)
            {
                URLDownload download = (URLDownload)request.tag();

                if (download.isCanceled())
                {
                    // Do not retry a canceled download.
                    throw new IOException("download canceled");
                }

                if (download.getDestinationFile() != null)
                {
                    // The first failure takes the resume point from the download; later ones
                    // update it only when the last answer was 206 partial content.
                    if (receivedTotalLength == null)
                    {
                        receivedTotalLength = download.getReceivedTotalLength();
                    }
                    else if (download.getHttpStatusCode() == 206) /*partial data*/
                    {
                        receivedTotalLength = download.getReceivedTotalLength();

                        // Reset the retry count when the resumed request received data.
                        if (download.getReceivedResponseLength() > 0)
                        {
                            // A resumed attempt that made progress gets a fresh retry budget, and
                            // the next attempt starts without a wait, so a slow but advancing
                            // download is not cut off by the limit.
                            tryCount = 0;
                        }
                    }

                    download.resetResponseLengthForResume();
                }

                // In case URLDownload specifies its own max retry count
                if (download.getMaxRetryCount() >= 0)
                {
                    // Read after each failure, so it takes effect at the next loop check; 0 stops
                    // after the failed attempt, and a negative value keeps the default.
                    maxRetryCount = download.getMaxRetryCount();
                }

            }
            // In case response is 'interesting' don't retry

        } while (response == null && tryCount <= maxRetryCount);

        if (response == null)
        {
            // Reached once the retry limit is used up without a usable response.
            throw new IOException();
        }
        else
        {
            return response;
        }
    }

    public static Response doRequest(Chain chain, Request request, long rangeBegin)
    {
        if (request.tag() instanceof URLDownload)
        {
            URLDownload download = (URLDownload)request.tag();
            if (download.checkForFullFileInNextRetry())
            {
                request = modifyRequestForRetryCheck(request, download);
            }
            else if (rangeBegin > 0 && download.getDestinationFile() != null)
            {
                request = modifyRequestForResume(request, download, rangeBegin);
            }


            Response response = getResponse(chain, request);

            // Updated before the 416 test, so the download records this attempt's response even
            // when null is returned for it.
            CallbackProcessor.updateDownloadWithResponse(download, response);

            if (response != null && response.code() == 416)
            {
                download.setCheckForFullFileInNextRetry(true);
                // Null makes intercept retry, and the flag makes the next doRequest send the
                // one-byte-earlier range check.
                return null;
            }
            return response;
        } else
        {
            return getResponse(chain, request);
        }
    }

    public static Response getResponse(Chain chain, Request request)
    {
        Response response;
        try
        {
            response = chain.proceed(request);
            return response;
        }

        catch (SocketTimeoutException ste)
        {
            Log.error("SocketTimeoutException timeout " + request.url());
            return null;
        }
        catch (IOException ioe)
        {
            // Exceptions become null so the loop retries; a cancel is logged by URL only, and for
            // a URLDownload intercept then stops if the download reports itself canceled.
            if ("Canceled".equals(ioe.getMessage()))
            {
                Log.error("Canceled " + request.url());
            }
            else
            {
                Log.error(ioe);
            }
            return null;
        }
        catch (Exception e)
        {
            Log.error(e);
            return null;
        }
    }

    public static Request modifyRequestForResume(Request request, URLDownload download, long receivedTotalLength)
    {
        Request.Builder b = request.newBuilder();
        RequestFactory.setRangeBegin(download, b, receivedTotalLength);

        return b.build();
    }

    public static Request modifyRequestForRetryCheck(Request request, URLDownload download)
    {
        /* Decrement the Range header's minimum value by 1 to check whether the amount of data
           we already have (stored in the rangeBegin variable) matches the amount of data the
           server is able to serve (i.e. the destination file's existing data isn't corrupted)
         */
        Request.Builder b = request.newBuilder();
        // E.g. a stored start of 5000 sends bytes=4999- and stores 4999 as the new start.
        RequestFactory.setRangeBegin(download, b, download.getRangeBeginValue() - 1);
        return b.build();
    }
}
