/*
 * Reads an issue description XML stream with Android's pull parser and builds an Issue with its
 * articles, pages, page orientations, file references, HTML overlays and ad infos. parse hands the
 * stream to parsePrivate, which sets up the parser, closes the stream on every path and passes the
 * cursor to parseIssueWithParser. Each nested parse method shares the same parser cursor, reads
 * from its own start tag through its matching end tag, then returns, so the caller's loop resumes
 * right after that element. A map of ad infos is created per items element and filled while pages
 * are parsed. When the issue uses spreads, ad pages and spread orientations are adjusted once the
 * whole document has been read.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parser for issue XML data.
 */
public class IssueXMLParser {
    /**
     * Namespace argument passed to the parent-element require call; with null, require does not
     * check the namespace.
     */
    public static final String ns = null;

    /**
     * Shared by every parseDate call on this instance, and SimpleDateFormat keeps mutable state,
     * so one parser instance should be used by one thread at a time. The US locale keeps parsing
     * independent of the device language, and the trailing Z expects a numeric zone offset such as
     * +0200.
     */
    public final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Logs any exception from parsePrivate and rethrows it wrapped as XMLParsingException.
     * parsePrivate catches its own parse failures and returns null, so callers must also handle a
     * null Issue.
     */
    public Issue parse(InputStream in) throws XMLParsingException {
        try {
            return parsePrivate(in);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }
    }

    /**
     * Creates the pull parser, moves it onto the root element and delegates to
     * parseIssueWithParser. Any failure, including a rejected issue, is logged and yields null.
     */
    private Issue parsePrivate(InputStream in) throws XmlPullParserException, IOException, XMLParsingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag name, prefix included, so
            // every element-name comparison below is against plain names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(in, null);
            // Skips the prolog and whitespace so the cursor sits on the first start tag, which
            // parseIssueWithParser requires to be issue.
            parser.nextTag();

            return parseIssueWithParser(parser);

        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);

            return null;

        } finally {
            try {
                // The stream is closed here on both the success and the failure path; the parser
                // itself does not close it.
                in.close();

            } catch (Exception e) {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
    }

    /**
     * Validates the issue element's attributes, then dispatches its child elements until the
     * document ends, and finally adjusts ad pages and spread orientations when spreads are used.
     * Returns null when the attributes are rejected.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, ns, "issue");
        Issue issue = null;

        // The loop starts at the current event, the issue start tag itself, so its first pass
        // reads the issue attributes before any children.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("issue")) {
                        String zoom = parser.getAttributeValue(null, "zoom_enabled");
                        String spreads = parser.getAttributeValue(null, "use_spreads");
                        // A missing zoom factor or version attribute makes the parse call throw,
                        // which ends parsing through parsePrivate with a null result.
                        float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                        String publishedDate = parser.getAttributeValue(null, "published_date");
                        String variantName = parser.getAttributeValue(null, "display_type");
                        String productName = parser.getAttributeValue(null, "product_name");
                        String productTag = parser.getAttributeValue(null, "product_tag");
                        int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String issueGUID = parser.getAttributeValue(null, "guid");
                        String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

                        // The issue needs a guid, a use_spreads value, metadata and package
                        // versions of at least METADATA_VERSION_MINIMUM, and a zoom factor from
                        // 1.0 to 10.0 inclusive. For example, 2.5 is accepted and 0.5 is rejected.
                        if (issueGUID != null && spreads != null && metadataVersion >= Issue.METADATA_VERSION_MINIMUM && packageVersion >= Issue.METADATA_VERSION_MINIMUM && !(maximumZoomFactor < 1.0) && !(maximumZoomFactor > 10.0)) {
                            // parseDate turns a missing or malformed date into null instead of
                            // failing, and a missing zoom_enabled becomes false through
                            // parseBoolean.
                            Date issuePublishedDate = parseDate(publishedDate);
                            boolean useSpreads = parseBoolean(spreads);
                            boolean supportsZoom = parseBoolean(zoom);

                            issue = new Issue();
                            issue.setGUID(issueGUID);
                            issue.setMetadataVersion(metadataVersion);
                            issue.setPackageVersion(packageVersion);
                            issue.setVariantName(variantName);
                            issue.setProductName(productName);
                            issue.setProductTag(productTag);
                            issue.setPublishDate(issuePublishedDate);
                            issue.setSupportsZooming(supportsZoom);
                            issue.setMaximumZoomFactor(maximumZoomFactor);
                            issue.setUsesSpreadLayout(useSpreads);
                            issue.setAdSlotName(adSlotName);

                        } else {
                            // Rejection drops the whole issue rather than throwing. All attributes
                            // are logged so the offending value can be seen.
                            Log.warn("Invalid issue element attributes:");
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                            }

                            return null;
                        }

                    } else if (name.equals("prerenderportraitsize_unzoomed")) {
                        // These guards stop child elements from being applied before an accepted
                        // issue exists.
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        // Only the presence of this element matters; its content is never read.
                        issue.setSupportsPortrait(true);

                    } else if (name.equals("prerenderlandscapesize_unzoomed")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        issue.setSupportsLandscape(true);

                    } else if (name.equals("issuedescription")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        // parseText returns an empty string, not null, for an element with no
                        // text.
                        String description = parseText(parser);
                        issue.setTitle(description);

                    } else if (name.equals("longdescription")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        String shortDescription = parseText(parser);
                        issue.setLongDescription(shortDescription);

                    } else if (name.equals("items")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        // Filled by parsePage and parseObject with ad identifier to AdInfo
                        // entries. The map is created fresh for each items element and then
                        // attached to the issue.
                        HashMap<String, AdInfo> adInfoDictionary = new HashMap<>();

                        // Passing whether the issue has an ad slot name makes parsePage drop pages
                        // marked replaceable. parseArticles consumes everything up to and
                        // including the closing items tag.
                        ArrayList<Article> articles = parseArticles(parser, adInfoDictionary, issue.getAdSlotName() != null);

                        // Each article gets a back-reference to the issue before the list is
                        // stored.
                        for (Article article : articles) {
                            article.setIssue(issue);
                        }

                        issue.setArticles(articles);
                        issue.setAdInfos(adInfoDictionary);

                    } else if (name.equals("common_bitmap_store")) {
                        String commonBitmapStorePath = parseText(parser);
                        issue.setCommonBitmapStorePath(parseFilePath(commonBitmapStorePath));
                    }

                }
                break;
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();

                    if (name.equals("issue")) {
                    }

                }
                break;
            }
        }

        //  ad pages get a landscape PageOrientation if missing, and their
        //  page sizes are set to the screen landscape and portrait sizes

        if (issue != null && issue.usesSpreadLayout()) {
            // Pages get an ad ID only from a richie_ad element inside one of their objects. Each
            // such page that lacks a landscape orientation receives one sized to the screen
            // landscape size with an empty file reference. An existing portrait orientation is
            // resized to the screen portrait size.
            for (Page page : issue.getPages()) {
                    if (page.getAdID() != null) {
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                        PageOrientation orientation = new PageOrientation();
                        orientation.setOrientation(Orientation.LANDSCAPE);
                        orientation.setPageSize(issue.getScreenLandscapeSize());
                        orientation.setPageFileReference(new PageFileReference());

                        page.setLandscapePageOrientation(orientation);
                    }
                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                        PageOrientation portraitPageOrientation = page.getPortraitPageOrientation();
                        portraitPageOrientation.setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }
            //  fix Spread orientation for Spread:s that consist of would be landscape only
            //  or portrait only Page:s
            for (Spread spread : issue.getSpreads()) {
                // Each spread is checked for which orientations all of its pages share. For
                // example, if one page has both orientations and the other only portrait,
                // isPortrait stays true and isLandscape turns false, so the spread is forced to
                // PORTRAIT. A spread with no pages keeps both flags true and is left unforced.
                boolean isPortrait = true;
                boolean isLandscape = true;
                for (Page page : spread.getPages()) {
                    isPortrait = isPortrait && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    isLandscape = isLandscape && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }
                // At least one orientation must be common to all pages of the spread, otherwise no
                // forced orientation could show them all.
                Assertions.assertTrue(isPortrait || isLandscape);
                if (!isPortrait || !isLandscape) {
                    spread.setForcedPageOrientation(isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                }
            }
        }

        return issue;
    }

    /**
     * Builds one Article per item element, collecting its pages, and returns the list when the
     * closing items tag is reached. Only one item may be open at a time.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfoDictionary, boolean adSlotWasInIssue) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "items");
        Article article = null;
        ArrayList<Page> pages = null;
        ArrayList<Article> articles = new ArrayList<>();

        // The loop starts on the items start tag, which matches no branch and just advances.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    // A new item while one is still open means a missing end tag, so it is treated
                    // as malformed input.
                    if (name.equals("item")) {
                        if (article != null) {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }

                        article = new Article();
                        // Articles appear in the table of contents unless an intent element says
                        // otherwise.
                        article.setShowInToc(true);
                        pages = new ArrayList<>();

                    } else if (name.equals("id")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // Sets the article ID from the id element's text, which is empty when the
                        // element has no text.
                        String articleID = parseText(parser);
                        article.setID(articleID);

                    } else if (name.equals("id")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String articleID = parseText(parser);
                        article.setID(articleID);

                    } else if (name.equals("guid")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String guid = parseText(parser);
                        article.setGuid(guid);

                    } else if (name.equals("category")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // The category text is stored as the article's kicker.
                        String kicker = parseText(parser);
                        article.setKicker(kicker);

                    } else if (name.equals("title")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String title = parseText(parser);
                        article.setTitle(title);

                    } else if (name.equals("description")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String shortDescription = parseText(parser);
                        article.setShortDescription(shortDescription);

                    } else if (name.equals("author")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        article.setAuthor(author);

                    } else if (name.equals("intent")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String intent = parseText(parser);
                        // Only the exact text not_shown_in_toc hides the article; an empty intent
                        // element keeps it shown.
                        article.setShowInToc(intent == null || !intent.equals("not_shown_in_toc"));

                    } else if (name.equals("spread_layout")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String rule = parseText(parser);
                        // Only the text right selects FIRST_PAGE_ON_RIGHT; any other value,
                        // including empty text, falls back to DEFAULT.
                        if (rule != null && rule.equals("right")) {
                            article.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);

                        } else {
                            article.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }

                    } else if (name.equals("author")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        article.setAuthor(author);

                    } else if (name.equals("page")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // parsePage consumes the page through its end tag and returns null for a
                        // replaceable page in an issue with an ad slot, so such pages are skipped
                        // here.
                        Page page = parsePage(parser, adInfoDictionary, adSlotWasInIssue);

                        if (page != null) {
                            page.setArticle(article);
                            pages.add(page);
                        }

                    }

                }
                break;
                case XmlPullParser.END_TAG: {
                    String articleName = parser.getName();
                    // The closing item tag commits the article with its pages and clears the
                    // current state so the next item can start.
                    if (articleName.equals("item")) {
                        if (article != null) {
                            article.setPages(pages);
                            articles.add(article);

                            article = null;
                            pages = null;
                        } else {
                            throw new XMLParsingException("No article in '" + articleName + "' element end.");
                        }
                    } else if (articleName.equals("items")) {
                        if (article != null) {
                            throw new XMLParsingException("Article not null in '" + articleName + "' element end.");
                        }
                        return articles;
                    }
                }
                break;
            }
        }

        // The document ended before the closing items tag.
        throw new XMLParsingException("Unexpected articles parsing end reached");
    }

    /**
     * Reads one page element from its start tag through its end tag. Orientation child elements
     * become the current target for file, overlay and ad elements until they close. Returns null
     * when the page is replaceable and the issue has an ad slot.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfoMap, boolean adSlotWasInIssue) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "page");
        PageOrientation currentPageOrientation = null;
        Page page = new Page();
        boolean isReplaceable = false;
        boolean isCurrentPageOrientationFinished = false;

        // The first pass sees the page start tag itself, so the page branch below reads its
        // attributes.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    if (name.equals("guid")) {
                        String guid = parseText(parser);
                        page.setGuid(guid);

                    } else if (name.equals("analytics_id")) {
                        String analyticsID = parseText(parser);
                        page.setAnalyticsID(analyticsID);

                    } else if (name.equals("page")) {
                        // Missing attributes count as false through getBooleanAttribute.
                        isReplaceable = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                        boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");

                        page.setNoAdsAfter(noAdsAfter);

                    } else if (name.equals("horizontalpage")) {
                        // horizontalpage maps to landscape and verticalpage to portrait. The new
                        // orientation receives the following ppreview, content_data, mdf, store
                        // and object elements until its end tag.
                        currentPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
                        page.setLandscapePageOrientation(currentPageOrientation);

                    } else if (name.equals("verticalpage")) {
                        currentPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
                        page.setPortraitPageOrientation(currentPageOrientation);

                    } else if (name.equals("ppreview")) {
                        // File elements are valid only inside an orientation element, and each
                        // stores its path in the orientation's lazily created file reference.
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String previewPath = parseText(parser);
                        PageFileReference pfr = currentPageFileReference(currentPageOrientation);
                        pfr.setFilePath(parseFilePath(previewPath));

                    } else if (name.equals("content_data")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String contentData = parseText(parser);
                        PageFileReference pfr = currentPageFileReference(currentPageOrientation);
                        pfr.setContentDataPath(parseFilePath(contentData));

                    } else if (name.equals("mdf")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String mdf = parseText(parser);
                        PageFileReference pfr = currentPageFileReference(currentPageOrientation);
                        pfr.setMdfPath(parseFilePath(mdf));

                    } else if (name.equals("bitmap_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String bitmapStore = parseText(parser);
                        PageFileReference pfr = currentPageFileReference(currentPageOrientation);
                        pfr.setBitmapStorePath(parseFilePath(bitmapStore));

                    } else if (name.equals("text_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String textStore = parseText(parser);
                        PageFileReference pfr = currentPageFileReference(currentPageOrientation);
                        pfr.setTextStorePath(parseFilePath(textStore));

                    } else if (name.equals("objects_positioned")) {
                        // Objects also need an enclosing orientation, because overlays and ad IDs
                        // are attached through it.
                        if (currentPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }

                        parseObjectsPositioned(parser, currentPageOrientation, adInfoMap);
                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    String pageName = parser.getName();

                    if (pageName.equals("verticalpage") || pageName.equals("horizontalpage")) {
                        PageFileReference ppreviewRef = currentPageFileReference(currentPageOrientation);

                        String previewPath = ppreviewRef.getFilePath();

                        if (previewPath != null) {
                            String extension = MimeTypeMap.getFileExtensionFromUrl(previewPath);
                            PageFileReference.PageFileReferenceType type = PageFileReference.typeFromFileExtension(extension);

                            ppreviewRef.setType(type);

                        } else {
                            if (ppreviewRef.getMdfPath() != null) {
                                ppreviewRef.setType(PageFileReference.PageFileReferenceType.VP9);

                            } else {
                                ppreviewRef.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }
                        }

                        // Clearing the orientation makes file elements that appear outside an
                        // orientation element fail the check above.
                        currentPageOrientation = null;

                    } else if (pageName.equals("page")) {
                        Assertions.assertTrue(currentPageOrientation == null || isCurrentPageOrientationFinished);

                        // A dropped page's ad infos, already put in the map by parseObject, stay
                        // in the map.
                        if (adSlotWasInIssue && isReplaceable) {
                            return null;
                        }

                        return page;
                    }
                }
                break;
            }
        }

        // The document ended before the closing page tag.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Walks the children of objects_positioned, handing each object element to parseObject, which
     * consumes it through its end tag. Returns at the closing objects_positioned tag.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfoMap) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("object")) {
                        parseObject(parser, pageOrientation, adInfoMap);
                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    String objectName = parser.getName();
                    if (objectName.equals("objects_positioned")) {

                        return;
                    }
                }
                break;
            }
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Collects one object's type, root path, intrinsic size and ad info. When the object closes,
     * an htmloverlay object is added to the orientation's overlays; other object types only
     * contribute their ad info.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfoMap) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "object");

        boolean isOverLayObject = false;
        String path = null;
        Size intrinsicSize = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("type")) {
                        String type = parseText(parser);
                        // Only the exact type htmloverlay produces an overlay.
                        if (type.equals("htmloverlay")) {
                            isOverLayObject = true;
                        }
                    } else if (name.equals("root")) {
                        String placement = parseText(parser);
                        path = parseFilePath(placement);
                    } else if (name.equals("intrinsic_size")) {
                        String widthString = parser.getAttributeValue(null, "width");
                        String heightString = parser.getAttributeValue(null, "height");

                        // Missing or non-numeric width and height make parseInt throw, which ends
                        // the whole parse.
                        int width = Integer.parseInt(widthString);
                        int height = Integer.parseInt(heightString);

                        // Each dimension must be between 1 and 9999 inclusive.
                        if (width > 0 && width < 10000 && height > 0 && height < 10000) {
                            intrinsicSize = new Size(width, height);

                        } else {
                            throw new XMLParsingException("Invalid size");
                        }

                    } else if (name.equals("richie_ad")) {
                        String adID = parser.getAttributeValue(null, "tag");
                        String packageURLInfo = parser.getAttributeValue(null, "url");
                        String byteSizeText = parser.getAttributeValue(null, "size");
                        // The size must be numeric and the url a well-formed URL; both are parsed
                        // before the validation below, so bad values throw their own exceptions.
                        long byteSize = Long.parseLong(byteSizeText);
                        URL packageURL = new URL(packageURLInfo);

                        // An ad needs a non-empty tag and a positive byte size.
                        if (adID != null && adID.length() != 0 && byteSize > 0) {
                            AdInfo adInfo = new AdInfo();
                            adInfo.setIdentifier(adID);
                            adInfo.setPackageURL(packageURL);
                            adInfo.setByteSize(byteSize);

                            // A later object with the same tag replaces the earlier AdInfo.
                            // Setting the ad ID on the orientation's page is what the spread
                            // fix-up in parseIssueWithParser later checks.
                            adInfoMap.put(adID, adInfo);
                            pageOrientation.getPage().setAdID(adID);
                        } else {
                            throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + packageURLInfo + "', size='" + byteSizeText + "'");
                        }

                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    String objectName = parser.getName();
                    if (objectName.equals("object")) {
                        if (isOverLayObject) {
                            HtmlOverlay overlay = new HtmlOverlay();
                            overlay.setFilePath(path);
                            overlay.setIntrinsicSize(intrinsicSize);

                            ArrayList<HtmlOverlay> overlays = pageOrientation.getHtmlOverlays();
                            // The overlay list is created on the first overlay and set back on the
                            // orientation, so that new list is attached.
                            if (overlays == null) {
                                overlays = new ArrayList<>();
                            }
                            overlays.add(overlay);

                            pageOrientation.setHtmlOverlays(overlays);
                        }

                        return;
                    }
                }
                break;
            }
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Shared guard for file elements that must appear inside horizontalpage or verticalpage.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation pageOrientation, String elementName) throws XMLParsingException {
        if (pageOrientation == null) {
            throw new XMLParsingException("Current pageOrientation is null in '" + elementName + "' element");
        }
    }

    /**
     * Returns the orientation's file reference, creating and attaching one on first use so later
     * file elements share it.
     */
    private PageFileReference currentPageFileReference(PageOrientation pageOrientation) {
        PageFileReference ref = pageOrientation.getPageFileReference();
        if (ref == null) {
            ref = new PageFileReference();
            pageOrientation.setPageFileReference(ref);
        }

        return ref;
    }

    /**
     * Returns false when the attribute is absent; otherwise uses parseBoolean's rules.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String name) {
        boolean result = false;
        String attr = parser.getAttributeValue(null, name);
        if (attr != null) {
            result = parseBoolean(attr);
        }

        return result;
    }

    /**
     * Builds an orientation from the element's size attributes. width and height are required,
     * while the original size is optional and stays null when either of its attributes is missing.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);

        Size pageSize = getSizeAttributes(parser, "width", "height");
        if (pageSize == null) {
            throw new XMLParsingException("Page size cannot be null");
        }
        pageOrientation.setPageSize(pageSize);

        Size originalPageSize = getSizeAttributes(parser, "original_width", "original_height");
        pageOrientation.setOriginalPageSize(originalPageSize);

        return pageOrientation;
    }

    /**
     * Returns null when either attribute is missing. If both are present, they must parse as
     * integers between 1 and 9999, otherwise it throws.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttrName, String heightAttrName) throws XMLParsingException {
        Size resultSize = null;
        String widthString = parser.getAttributeValue(null, widthAttrName);
        String heightString = parser.getAttributeValue(null, heightAttrName);

        if (widthString != null && heightString != null) {
            int width = Integer.parseInt(widthString);
            int height = Integer.parseInt(heightString);

            if (width > 0 && width < 10000 && height > 0 && height < 10000) {
                resultSize = new Size(width, height);

            } else {
                throw new XMLParsingException("Invalid size");
            }

        }

        return resultSize;
    }

    /**
     * Accepts true in any letter case or a positive integer. For example, 1 and TRUE give true,
     * while 0, -3 and yes give false.
     */
    private boolean parseBoolean(String s) {
        if (s == null) {
            return false;
        }

        boolean value = false;
        try {
            // Boolean.parseBoolean short-circuits true strings; for other text parseInt runs, and
            // a non-number throws and leaves the value false.
            value = Boolean.parseBoolean(s) || (Integer.parseInt(s) > 0);

        } catch (Exception ignore) {
            // isn't a number but can store true and false strings
        }

        return value;
    }

    /**
     * Advances one event. If that event is text, it is returned and nextTag moves onto the
     * element's end tag, which the caller's loop then steps past. An empty element yields an empty
     * string with the cursor on its end tag.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    private String parseFilePath(String fileUrl) throws XmlPullParserException, IOException, XMLParsingException {
        final String FILE_URL_PREFIX = "file://";
        final int FILE_URL_PREFIX_LENGTH = FILE_URL_PREFIX.length();

        String result = null;

        if (fileUrl.startsWith(FILE_URL_PREFIX)) {
            result = fileUrl.substring(FILE_URL_PREFIX_LENGTH);
        }

        return result;
    }

    /**
     * Missing or empty text gives null. Text that does not match the yyyy-MM-dd HH:mm:ss Z pattern
     * is logged and also gives null, so a bad date never fails the issue.
     */
    private Date parseDate(String dateText) {
        if (dateText == null || dateText.length() == 0) {
            return null;
        }

        Date date = null;

        try {
            date = mDateFormat.parse(dateText);

        } catch (ParseException e) {
            Log.warn("Coulnd't parse date '" + dateText + "'.");
        }

        return date;
    }
}
