/*
 * Sends a debug-mode deep link through LaunchActivity and checks that a correctly formed token
 * with the wrong signature never turns alpha mode on. The test builds a token carrying every claim
 * the check reads but signs it with a freshly generated key. It resolves the link through the
 * manifest and lets LaunchActivity store the token and show its restart alert. Pressing the
 * alert's positive button must exit. The start-up check, run directly on the stored token, must
 * then leave alpha mode off.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Date;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;
import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.testing.MainLooper;

/**
 * The debug-mode deep link from the start: the manifest hands it to LaunchActivity, which keeps the
 * token and asks for a restart instead of starting the library; at the next start the token's
 * signature is checked against the key in the code, so a token signed by any other key leaves debug
 * (alpha) mode off.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDebugModeTest {

    @Test
    public void tokenNotSignedByTheCodesKeyIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new P-256 key pair made for this run, used only to sign the token below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // Every claim as the check wants it, but signed by a key of our own.
        String token = Jwts.builder().claim("debug_mode", true).claim("application_id", app.getPackageName())
                .setExpiration(new Date(System.currentTimeMillis() + 86_400_000L))
                .signWith(SignatureAlgorithm.ES256, generator.generateKeyPair().getPrivate()).compact();
        ContentServer server = ContentServer.startDefault();
        try {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fi.keskisuomalainen.areader://set?token=" + token))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // As the system does: the manifest's filter picks the activity for the link.
            ResolveInfo target = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(LaunchActivity.class.getName(), target.activityInfo.name);
            // Setting the resolved class makes the intent explicit, as the system's intent would
            // be when delivered.
            link.setClassName(app, target.activityInfo.name);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, link).setup().get();
            MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10_000);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            // Five seconds pass with no activity started, which shows LaunchActivity waits on the
            // alert instead of opening the library.
            shadowOf(launch.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(shadowOf(launch).getNextStartedActivity());
            // The positive button ends the process. StartSupport.exits reports whether the wrapped
            // steps did that.
            assertTrue(StartSupport.exits(() -> {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(launch.getMainLooper()).idle();
            }));
            // The token is stored before its signature is checked at all, so even this one is
            // kept.
            assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("DebugMode.jwt", null));

            // The next start reads the kept token.
            DebugMode.INSTANCE.setDebugModeIfNeeded(app, PreferenceManager.getDefaultSharedPreferences(app));
            assertFalse(AlphaBuildSettings.INSTANCE.isAlphaBuild());
        } finally {
            server.stop();
        }
    }
}
