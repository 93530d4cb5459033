/*
 * Checks redirect responses without following them. For a 301, 302, 303, 307 or 308 it resolves
 * Location against the request URL and updates a tagged URLDownload. It returns the response only
 * when the scheme stays the same or goes from http to https, and otherwise fails with an
 * IOException. Non-redirect responses pass through.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.URL;

public class SslRedirectInterceptor implements Interceptor
{
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        Response response = chain.proceed(request);

        if (response == null)
        {
            throw new IOException();
        }

        int responseCode = response.code();
        URL oldUrl = request.url().url();
        if (isRedirectHttpStatusCode(responseCode))
        {
            String location = response.header("Location");
            Log.debug("HTTP Redirect (" + responseCode + ") from '" + oldUrl + "' to '" + location + "'");
            // Resolving against the old URL lets a relative Location such as /file.zip keep the
            // old scheme and host.
            URL url = new URL(oldUrl, location);
            if (request.tag() instanceof URLDownload)
            {
                URLDownload download = (URLDownload)request.tag();
                CallbackProcessor.updateDownloadWithResponse(download, response);
            }

            boolean sameProtocol = oldUrl.getProtocol().equals(url.getProtocol());
            // Allow http to https redirects
            boolean httpToHttps = oldUrl.getProtocol().equals("http") && url.getProtocol().equals("https");

            if (sameProtocol || httpToHttps)
            {
                return response;
            }
            else
            {
                // Reached for a downgrade such as https to http, or a switch to any other scheme.
                throw new IOException("HTTP scheme changed, not allowing redirect");
            }
        }
        return response;
    }

    public static boolean isRedirectHttpStatusCode(int statusCode)
    {
        return statusCode == 301 ||
               statusCode == 302 ||
               statusCode == 303 ||
               statusCode == 307 ||
               statusCode == 308;
    }
}
