package fi.selbenix.maggio.library;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.testing.MainLooper;

/**
 * Coming back to the foreground refreshes the app config from the stand-in
 * (MaggioStandaloneApp.onAppToForeground), and the tabs show what changed there meanwhile; the
 * unchanged issue list is synced again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartForegroundRefreshTest {

    @Test
    public void foregroundShowsTheChangedConfig() throws Exception {
        Path data = StartSupport.copyOfData();
        ContentServer server = StartSupport.serve(data);
        try {
            Application app = RuntimeEnvironment.getApplication();
            LibraryActivity library = StartChainTest.startLibrary();
            assertTrue(tabTitles(library).contains("Etusivu"));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            MainLooper.runUntil(() -> prefs.getLong(LibrarySync.KEY_LAST_SYNC_TIMESTAMP, 0) > 0, 30_000);
            long synced = prefs.getLong(LibrarySync.KEY_LAST_SYNC_TIMESTAMP, 0);

            // The user leaves the app; the stand-in's front tab is renamed meanwhile.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(library);
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            Path config = data.resolve("appdata.example/dist/appconfig/fi.keskisuomalainen.areader.json");
            Files.writeString(config, Files.readString(config).replace("\"name\": \"Etusivu\", \"url_content\"", "\"name\": \"Pääuutiset\", \"url_content\""));

            InstrumentationRegistry.getInstrumentation().callActivityOnResume(library);
            MainLooper.runUntil(() -> tabTitles(library).contains("Pääuutiset"), 30_000);
            // The issue list is unchanged: the stand-in answers 304, which still counts as a sync.
            MainLooper.runUntil(() -> prefs.getLong(LibrarySync.KEY_LAST_SYNC_TIMESTAMP, 0) > synced, 30_000);
        } finally {
            server.stop();
        }
    }

    /** The tab titles of the shown tab group, as its pager gives them to the tab navigator. */
    private static List<String> tabTitles(LibraryActivity library) {
        List<String> titles = new ArrayList<>();
        androidx.viewpager.widget.PagerAdapter pages = ((androidx.viewpager.widget.ViewPager) library.findViewById(R.id.m_viewpager)).getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(String.valueOf(pages.getPageTitle(i)));
        }
        return titles;
    }
}
