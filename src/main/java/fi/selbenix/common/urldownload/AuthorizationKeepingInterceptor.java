package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;

/**
 * Adds the authorization header of the related {@link URLDownload} to a request
 * that has no authorization header of its own.
 */
public class AuthorizationKeepingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Object tag = request.tag();
        if (tag instanceof URLDownload) {
            URLDownload download = (URLDownload)tag;
            String authorization = download.getRequestHeader("Authorization");
            // A header already on the request, for example after a redirect, is kept and not
            // replaced.
            String authorizationFallback = request.header("Authorization");

            if (authorization != null && authorizationFallback == null) {
                request = request.newBuilder()
                        .addHeader("Authorization", authorization)
                        .build();
            }
        }

        return chain.proceed(request);
    }
}
