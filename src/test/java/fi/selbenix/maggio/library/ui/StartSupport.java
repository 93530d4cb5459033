/*
 * Helpers shared by the start tests. openSettings walks the UI from the tab-list button to the
 * settings page. copyOfData and serve let a test edit its own copy of the content data and serve
 * it. exits turns a System.exit into a boolean return. Every UI step waits through
 * MainLooper.runUntil, polling state that the app fills in only after later looper work.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.maggio.library.news.StartNewsSearchTest;
import fi.selbenix.testing.MainLooper;

/** Helpers of the start tests. openSettings opens the settings tab of the first tab group as a user does: the menu button, then its entry in the tab list. */
public final class StartSupport {
    /**
     * Static helpers only; never instantiated.
     */
    private StartSupport() {
    }

    public static SettingsPageFragment openSettings(LibraryActivity library) {
        // The title comes from the locale context, so the match follows the app's language
        // setting.
        String title = LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_menu_title_settings);
        // Waits until the tab-list button exists before looking for its word.
        MainLooper.runUntil(() -> library.findViewById(R.id.m_tabs_toc_button) != null, 20_000);
        // The menu button's word shows, and a tap on it opens the tab list.
        TextView menu = StartNewsListTest.findText(library.getWindow().getDecorView(), "Menu");
        // getGlobalVisibleRect returns true only when part of the view is visible on screen.
        org.junit.Assert.assertTrue(menu != null && menu.getGlobalVisibleRect(new android.graphics.Rect()));
        StartNewsSearchTest.tap(menu);
        DrawerLayout drawer = library.findViewById(R.id.m_tabs_menu_drawer);
        MainLooper.runUntil(() -> {
            // The drawer slides in as it is drawn (computeScroll), which Robolectric doesn't do.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            // Each poll advances the clock by 16 ms and lets the drawer settle one step, until it
            // reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 10_000);
        View[] entry = new View[1];
        // The list may be null or unbound at first; the loop keeps the last matching row and polls
        // until one is found.
        MainLooper.runUntil(() -> {
            RecyclerView list = library.findViewById(R.id.m_tabs_toc_list_view);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                TextView label = item.findViewById(R.id.m_tab_entry_title_label);
                if (label != null && title.contentEquals(label.getText())) {
                    entry[0] = item;
                }
            }
            return entry[0] != null;
        }, 20_000);
        entry[0].performClick();
        SettingsPageFragment[] settings = new SettingsPageFragment[1];
        // Settings may sit inside a child fragment, so find searches nested managers; the page
        // also has to be shown, not just added.
        MainLooper.runUntil(() -> (settings[0] = find(library.getSupportFragmentManager().getFragments())) != null
                && settings[0].getView() != null && settings[0].getView().isShown(), 20_000);
        return settings[0];
    }

    /** A copy of the stand-in's data folder, for a test that changes what it serves. */
    public static java.nio.file.Path copyOfData() throws java.io.IOException {
        // A new temporary directory for each call; nothing here deletes it.
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("contentserver-data");
        // The source comes from the contentserver.data property, or a path relative to the working
        // directory when the property is unset.
        java.nio.file.Path source = new java.io.File(System.getProperty("contentserver.data", "stubs/server/data")).toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(source)) {
            // The cast lets for-each iterate the stream; walk visits a directory before its
            // entries, so every parent is created before its files are copied.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                // The source root relativizes to an empty path and resolves to data itself, which
                // createDirectories accepts because it already exists.
                java.nio.file.Path target = data.resolve(source.relativize(file).toString());
                if (java.nio.file.Files.isDirectory(file)) {
                    java.nio.file.Files.createDirectories(target);
                } else {
                    // Files.copy without options fails on an existing target, which cannot happen
                    // in the fresh directory.
                    java.nio.file.Files.copy(file, target);
                }
            }
        }
        return data;
    }

    /** Serves the data folder as the stand-in content server. */
    public static contentserver.ContentServer serve(java.nio.file.Path data) throws Exception {
        // The keystore path comes from the contentserver.keystore property or a build path; the
        // server listens on 443 and 80.
        return new contentserver.ContentServer(data.toFile(), new java.io.File(System.getProperty("contentserver.keystore",
                "build/app/target/contentserver-keystore.p12"))).start(443, 80);
    }

    /** Runs the action; a System.exit it makes (the app's restart) ends the action instead of the JVM. Returns whether it exited. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        // A local class, so only the exit thrown by this manager is caught, while any other
        // SecurityException still propagates.
        class Exit extends SecurityException {
        }
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so installing the manager blocks nothing but exits.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM ends and unwinds to the catch
                // below.
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            // The previous manager is restored on every path, including exceptions other than
            // Exit.
            System.setSecurityManager(previous);
        }
    }

    /**
     * Depth-first search for the first SettingsPageFragment; child managers are read only for
     * added fragments, because getChildFragmentManager throws on a fragment that is not attached.
     */
    private static SettingsPageFragment find(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof SettingsPageFragment) {
                return (SettingsPageFragment) fragment;
            }
            if (fragment.isAdded()) {
                SettingsPageFragment inner = find(fragment.getChildFragmentManager().getFragments());
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
