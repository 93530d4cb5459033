/*
 * Brings the app up the way the host does, checks the library's five tab titles, and saves a
 * picture of the start screen. The other start tests share startLibrary. It grants the manifest's
 * permissions, creates its content providers, sets the canvas texture limit, and runs
 * LaunchActivity until it starts another activity. It then sets up LibraryActivity with that
 * intent until the tab bar shows. It keeps that activity's controller in the static
 * libraryController for tests that pause and restart the library, and each call replaces the one
 * before.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * The start as the host runs it: the manifest's LibraryApplication, LaunchActivity, then the
 * LibraryActivity that it starts, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartChainTest {

    @Test
    public void launchOpensLibraryWithOneTabPerTabGroup() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = startLibrary();
            Menu tabs = ((BottomNavigationView) library.findViewById(R.id.m_bottom_navigation_bar)).getMenu();
            // The bar must hold exactly five items, with these titles in this order.
            assertEquals(5, tabs.size());
            assertEquals("Etusivu", tabs.getItem(0).getTitle().toString());
            assertEquals("Näköislehti", tabs.getItem(1).getTitle().toString());
            assertEquals("Uutiset", tabs.getItem(2).getTitle().toString());
            assertEquals("Palvelut", tabs.getItem(3).getTitle().toString());
            assertEquals("Omat uutiset", tabs.getItem(4).getTitle().toString());
            // The PNG goes under target for a person to look at after the run; the folder must
            // already exist.
            saveScreenshot(library, new java.io.File("target/start-screen.png"));
        } finally {
            server.stop();
        }
    }

    /** The controller of the LibraryActivity that startLibrary started, for tests that pause and resume it. */
    public static ActivityController<LibraryActivity> libraryController;

    /** Runs LaunchActivity as the host starts it, until it starts LibraryActivity, then that until it shows its tab bar. */
    public static LibraryActivity startLibrary() throws Exception {
        // The installer grants the normal permissions that the manifest asks for.
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions lists every permission the manifest asks for, and all of them are
        // granted.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // and the host creates the manifest's content providers (Robolectric leaves them out).
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider class is loaded by the name the manifest gives and created with its
            // ProviderInfo, so it gets the authority the manifest declares.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // Robolectric has no EGL: the texture limit that the device's GPU would report.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
        // setup takes LaunchActivity through create, start and resume, as a launch would.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // The clock runs on as on a device, so the code's timeouts (the Firebase ID's) fire.
        MainLooper.runUntil(() -> {
            // Each round moves the main looper's clock 100 ms forward, so work posted with a delay
            // comes due as the rounds go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The first started intent, whatever it targets, ends the wait and is used to build
            // the library.
            return (started[0] = shadowOf(launch).getNextStartedActivity()) != null;
        }, 40_000);
        // The library is built from the intent that LaunchActivity started, so it receives what a
        // device would deliver.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, started[0]).setup();
        LibraryActivity library = controller.get();
        libraryController = controller;
        // A shown bar with at least one item marks the end of the start; the limit here is 60_000.
        MainLooper.runUntil(() -> {
            BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
            return bar != null && bar.isShown() && bar.getMenu().size() > 0;
        }, 60_000);
        return library;
    }

    /** Draws the activity's window as the screen shows it, into a PNG a person can look at. */
    public static void saveScreenshot(LibraryActivity activity, java.io.File file) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already have been laid
        // out; createBitmap throws at a width or height of zero.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
