/*
 * Turns an HttpAnalyticsEvent into request body bytes by filling its templates from an attribute
 * map through HttpEventMustacheBodyRenderer. The event's output mode picks a text template, a JSON
 * template, or a form body built from the event's body parameters. The rendered string is then
 * encoded as UTF-8.
 */
package fi.selbenix.common.analytics.http;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;

public class HttpEventBodyRenderer {

    /**
     * Each body parameter becomes key=value, with '&' before every pair except the first. The
     * value is rendered as a template and URI-encoded only when the event asks for it; keys are
     * never encoded. Pairs follow the HashMap's iteration order, and an empty parameter map gives
     * "". For example, {a: "x y"} with encoding on gives "a=x%20y".
     */
    public static String renderBody(HttpAnalyticsEvent event,
                                     HashMap<String, Object> attributes) {

        boolean first = true;
        String contents = "";

        for (String key : event.getBodyParameters().keySet()) {
            String value = renderValue(event.getBodyParameters(), attributes, key);

            if (event.isBodyUrlEncoded()) {
                value = Uri.encode(value);
            }
            contents = new StringBuilder()
                    .append(contents)
                    .append(first ? "" : "&")
                    .append(key)
                    .append("=")
                    .append(value)
                    .toString();

            first = false;
        }

        return contents;
    }

    public static byte[] renderEventBody(HttpAnalyticsEvent httpEvent, HashMap<String, Object> attributes) {
        String output = null;
        if (httpEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.TEXT) {
            output = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpEvent.getBody(), attributes, false);
        } else if (httpEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
            output = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpEvent.getBodyJson(), attributes, true);
        } else if (httpEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
            output = renderBody(httpEvent, attributes);
        }

        // Null when the mode is none of the three handled modes or the template renderer returned
        // null.
        return output != null ? output.getBytes(Charset.forName("UTF-8")) : null;
    }

    /**
     * The parameter's raw value is itself a template, rendered without JSON handling.
     */
    public static String renderValue(HashMap<String, String> params, HashMap<String, Object> attributes, String key) {

        String template = params.get(key);
        return HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(template, attributes, false);
    }
}
