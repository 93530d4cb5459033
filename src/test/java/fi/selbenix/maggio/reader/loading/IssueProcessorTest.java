/*
 * Runs IssueProcessor from start to finish on an issue built inside the test. startProcessing
 * parses a three-page issue from XML and writes page images and the issue's partial JSON into a
 * temporary folder. It then begins processing with a RuleEngine, and the listener drops the
 * outcome into mResult. Each test pumps the main looper until that slot is filled, then checks
 * either the JSON of the processed issue or the failure. setUp sets Issue's display environment
 * before every test.
 */
package fi.selbenix.maggio.reader.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.testing.MainLooper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Processes a three-page issue made here: parsed from XML, its pages' thumbnails are generated
 * through the rule engine and the processed issue comes back as JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueProcessorTest {
    /**
     * Holds the contents folder, the partial JSON and the page images, and is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A one-element array so that the anonymous listener can write to it. It holds the JSON bytes
     * on success or the exception on failure, and stays null until one of them arrives.
     */
    private final Object[] mResult = new Object[1];

    @Before
    public void setUp() {
        Issue.configure(new DisplayEnvironment(600, 800, 800, 600, 256L * 1024 * 1024, 160));
    }

    /**
     * Each page is 600x800 in portrait. Its preview is named after its guid under pages/, which is
     * where startProcessing writes the images.
     */
    private static String page(String guid) {
        return "<page><guid>" + guid + "</guid><verticalpage width=\"600\" height=\"800\">"
                + "<ppreview>file://pages/" + guid + ".jpg</ppreview></verticalpage></page>";
    }

    /**
     * Parses the issue, writes its partial JSON and the images of the given pages, and starts
     * processing it.
     */
    private IssueProcessor startProcessing(String... imagesOnDisk) throws Exception {
        // Spreads are on. Article a1 holds p1, and article a2, titled News, holds p2 and p3.
        String xml = "<issue guid=\"g1\" use_spreads=\"1\" zoom_enabled=\"1\" maximum_zoom_factor=\"3\""
                + " metadata_version=\"1\" package_version=\"1\" display_type=\"m2015\" product_name=\"Paper\">"
                + "<prerenderportraitsize_unzoomed/><issuedescription>Monday</issuedescription><items>"
                + "<item><id>a1</id><title>Front</title>" + page("p1") + "</item>"
                + "<item><id>a2</id><title>News</title>" + page("p2") + page("p3") + "</item>"
                + "</items></issue>";
        Issue issue = new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        issue.setID("issue-1");
        File base = mFolder.newFolder("contents");
        // Only the named pages get a file: a blank 600x800 JPEG at the path their preview names,
        // under the contents folder.
        for (String guid : imagesOnDisk) {
            File image = new File(base, "pages/" + guid + ".jpg");
            image.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", image);
        }
        // The processor starts from this file, not from the Issue object.
        File partialJSON = mFolder.newFile("partial.json");
        try (FileOutputStream out = new FileOutputStream(partialJSON)) {
            out.write(issue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8));
        }

        // Images are looked up under base and ads go to base/ads. The first and last arguments are
        // left null.
        IssueProcessor processor = new IssueProcessor(null, partialJSON, base, new File(base, "ads"), new RuleEngine(), null);
        processor.setListener(new IssueProcessor.Listener() {
            public void onIssueReadyToBeOpened(IssueProcessor p, Issue i) { }
            public void onIssueProcessorProcessingProgress(IssueProcessor p, float progress) { }
            public void onIssueProcessorAdDownloadProgress(IssueProcessor p, long downloaded, long total) { }
            public void onIssueProcessorAdDownloadFinish(IssueProcessor p) { }
            // Only the success and failure callbacks record anything; the others are ignored.
            public void onIssueProcessorSuccess(IssueProcessor p, Issue i, byte[] jsonData, boolean anyAdFailedToLoad) {
                mResult[0] = jsonData;
            }
            public void onIssueProcessorFailure(IssueProcessor p, Exception e) {
                mResult[0] = e;
            }
        });
        // The processor is returned so that a test can call allFilesAdded afterwards.
        processor.beginProcessing();
        return processor;
    }

    @Test
    public void processingMakesEveryThumbnailAndReturnsTheIssueAsJSON() throws Exception {
        startProcessing("p1", "p2", "p3");
        // Processing can finish on a later looper turn, so the test pumps the main looper until a
        // result arrives, giving up after 30000 ms.
        MainLooper.runUntil(() -> mResult[0] != null, 30000);

        // If processing failed, the assert message prints the exception.
        assertTrue(String.valueOf(mResult[0]), mResult[0] instanceof byte[]);
        // Rebuilds the issue from the returned JSON and awakens it before its spreads and pages
        // are used.
        Issue processed = new Issue(new JSONObject(new String((byte[]) mResult[0], StandardCharsets.UTF_8)));
        processed.awakeFromJSONRepresentation();
        // The lead page stands alone on the right, the next two form a spread.
        assertEquals(2, processed.getSpreads().size());
        assertEquals("p1", processed.getSpreads().get(0).getRightPage().getGuid());
        assertEquals("p3", processed.getSpreads().get(1).getRightPage().getGuid());
        // Every page's portrait large image and thumbnails must be marked processed, and every
        // thumbnail file must exist under the contents folder.
        assertTrue(processed.areMandatoryPagesProcessed());
        for (Page page : processed.getPages()) {
            PageOrientation portrait = page.getPortraitPageOrientation();
            assertTrue(portrait.isLargeImageProcessed() && portrait.areThumbnailsProcessed());
            assertTrue(portrait.getThumbnails().size() > 0);
            for (Thumbnail thumbnail : portrait.getThumbnails()) {
                assertTrue(new File(new File(mFolder.getRoot(), "contents"), thumbnail.getFileReference().getFilePath()).exists());
            }
        }
        // The third page, p3, keeps the title of its article from the XML.
        assertEquals("News", processed.getPages().get(2).getArticle().getTitle());
    }

    @Test
    public void aPageWhoseImageNeverArrivesFailsTheIssue() throws Exception {
        // The image for p3 is never written.
        IssueProcessor processor = startProcessing("p1", "p2");
        // Tells the processor that no more files will come, so it fails on the missing image
        // instead of waiting for it.
        processor.allFilesAdded();
        MainLooper.runUntil(() -> mResult[0] != null, 30000);

        assertTrue(String.valueOf(mResult[0]), mResult[0] instanceof Exception);
        // The failure message says the image was still missing after all files were added.
        assertTrue(((Exception) mResult[0]).getMessage().contains("after all files have been added"));
    }
}
