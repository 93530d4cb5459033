/*
 * Stateless helpers that turn an ad's request into an Intent or a CommonIntentLauncher call, which
 * starts the other app.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;

/**
 * Hands the system actions that ads ask for (open a link, dial, play a video) to other apps.
 */
public class MraidSystemEvents {

    /**
     * Web links open in a Custom Tab, or in the external browser when the ad's target is
     * "browser"; other schemes, such as mailto: and sms:, go to the app that handles them.
     */
    public static void openUrl(String url, String target, Context context) {
        Log.debug(url + ", target: " + target);
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // Comparing from the literal means a null target takes the openUrl path.
            if ("browser".equals(target)) {
                CommonIntentLauncher.openUrlInExternalBrowser(url, context);
            } else {
                CommonIntentLauncher.openUrl(url, context);
            }
        } else {
            CommonIntentLauncher.launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
        }
    }

    /**
     * Opens the dialer with the number of a tel: or voicemail: URL, without calling it.
     */
    public static void openPhoneDialer(String url, Context context) {
        // ACTION_DIAL only fills in the dialer, so the user still has to start the call.
        CommonIntentLauncher.launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    /**
     * Plays the video at the URL given as the ad's data in a video player app.
     */
    public static void playVideo(String videoUrl, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set in one call because setType alone clears the data, and setData
        // alone clears the type.
        intent.setDataAndType(Uri.parse(videoUrl), "video/*");
        CommonIntentLauncher.launchIntent(intent, context);
    }
}
