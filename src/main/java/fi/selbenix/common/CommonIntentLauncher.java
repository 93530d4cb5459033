/*
 * Opens URLs in a Custom Tab, falling back to a plain ACTION_VIEW browser intent, and starts
 * intents only when some activity resolves them. Both URL paths first pass the URL through the
 * analytics decorator when one is registered. The toolbar tint is static state set through
 * configureCommonIntentLauncher and read on every openUrl.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import fi.selbenix.common.analytics.UrlAnalyticsDecorator;
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder;

public class CommonIntentLauncher {

    /**
     * 0 means no tint is applied, and the Custom Tab keeps its default toolbar colour.
     */
    public static int customTabsTintColor = 0;

    public static void configureCommonIntentLauncher(int customTabsTintColor) {
        CommonIntentLauncher.customTabsTintColor = customTabsTintColor;
    }

    public static void launchIntent(Intent intent, Context context) {
        try {
            // An intent with no matching activity is silently dropped, and launch exceptions are
            // logged, never thrown.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static void openUrl(String url, Context context) {
        Log.debug(url);
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
        if (decorator != null) {
            url = decorator.decorateUrl(url);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        if (customTabsTintColor != 0) {
            builder.setToolbarColor(customTabsTintColor);
        }

        CustomTabsIntent intent = builder.build();

        try {
            intent.intent.setData(Uri.parse(url));
            ContextCompat.startActivity(context, intent.intent, intent.startAnimationBundle);
        } catch (Exception e) {
            // Any failure to start the Custom Tab falls back to the external browser path.
            openUrlInExternalBrowser(url, context);
        }
    }

    public static void openUrlInExternalBrowser(String url, Context context) {
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
        if (decorator != null) {
            url = decorator.decorateUrl(url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        launchIntent(intent, context);
    }
}
