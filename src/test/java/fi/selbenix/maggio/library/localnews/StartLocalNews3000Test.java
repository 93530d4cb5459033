/*
 * Serves the data set from StartNewsSearchTest.n3kData in place of the default one. It then reruns
 * StartLocalNewsTest's full feed-choosing flow and checks that the returned tab contains
 * m_n3k_content_view. The server stops in finally even when the flow fails.
 */
package fi.selbenix.maggio.library.localnews;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.news.StartNewsSearchTest;
import fi.selbenix.maggio.library.ui.StartSupport;

/** StartLocalNewsTest's steps with the n3k layouts on: "my news" is LocalNews3000Fragment, its list laid out by the asset pack's layout. */
@RunWith(RobolectricTestRunner.class)
public class StartLocalNews3000Test {

    @Test
    public void chosenFeedsShowMergedAndStay() throws Exception {
        ContentServer server = StartSupport.serve(StartNewsSearchTest.n3kData());
        try {
            assertNotNull(StartLocalNewsTest.chooseFeedsAndRestart().findViewById(R.id.m_n3k_content_view));
        } finally {
            server.stop();
        }
    }
}
