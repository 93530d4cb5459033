/*
 * Fills placeholder query values in a URL with values from an analytics context map. decorateUrl
 * parses the URL, strips its query with java.net.URI, and re-adds each parameter in order,
 * replacing a value written as __name__ with the context entry for name. The original string is
 * returned when parsing fails, the query is empty, building fails, or no value changed.
 */
package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.okhttp3.HttpUrl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class UrlAnalyticsDecorator {

    public AnalyticsContextProvider mContextProvider;

    public UrlAnalyticsDecorator(AnalyticsContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    /**
     * The whole value must match the pattern: __SessionId__ looks up SessionId, while ab__x__ is
     * kept as is. A placeholder with no context entry becomes an empty string, and a null value
     * stays null.
     */
    private String replaceValueIfItIsAPlaceholder(String value, Map<String, Object> analyticsContext) {
        if (value == null) {
            return null;
        }

        if (value.isEmpty()) {
            return "";
        }

        if (value.matches("__.+__")) {
            String placeHolder = value.substring(2, value.length() - 2);
            Object placedValue = analyticsContext.get(placeHolder);

            if (placedValue != null) {
                return placedValue.toString();
            } else {
                return "";
            }
        }

        return value;
    }

    public String decorateUrl(String urlString) {
        HttpUrl httpUrl = HttpUrl.parse(urlString);
        if (httpUrl == null) {
            return urlString;
        }

        String queryString = httpUrl.query();
        if (queryString != null && !queryString.isEmpty()) {
            // Rebuild the URL without its query so the parameters can be added back one by one
            String strippedUrl = null;
            try {
                URI realUri = new URI(urlString);
                // Passing null as the query keeps the scheme, authority, path and fragment and
                // drops only the query.
                URI uri = new URI(realUri.getScheme(), realUri.getAuthority(), realUri.getPath(), null, realUri.getFragment());
                strippedUrl = uri.toString();
            } catch (URISyntaxException ignored) {
                // Returned urlString untouched
            }

            if (strippedUrl == null) {
                return urlString;
            }

            // Resolves the stripped string against the parsed URL. A null result means it could
            // not be read as an http or https URL.
            HttpUrl.Builder strippedUrlBuilder = httpUrl.newBuilder(strippedUrl);

            if (strippedUrlBuilder == null) {
                return urlString;
            }

            // The context is fetched once per call and only when a query exists, so
            // mContextProvider must be set by then.
            Map<String, Object> analyticsContext = mContextProvider.analyticsContext();

            int querySize = httpUrl.querySize();
            boolean haveMatches = false;

            for (int i = 0; i < querySize; i++) {
                String queryParameterName = httpUrl.queryParameterName(i);
                String beforeReplacement = httpUrl.queryParameterValue(i);
                String afterReplacement = replaceValueIfItIsAPlaceholder(httpUrl.queryParameterValue(i), analyticsContext);
                // Only an actual change counts as a match. A null value, as for a parameter
                // written without =, is re-added as a name with no value.
                if (beforeReplacement != null && afterReplacement != null && !beforeReplacement.equals(afterReplacement)) {
                    haveMatches = true;
                }
                strippedUrlBuilder.addQueryParameter(queryParameterName, afterReplacement);
            }

            if (!haveMatches) {
                return urlString;
            }

            try {
                return strippedUrlBuilder.build().toString();
            } catch (Exception e) {
                return urlString;
            }
        } else {
            return urlString;
        }
    }
}
