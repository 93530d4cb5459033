/*
 * Contract for supplying article content: a readable and writable CSS string for full HTML
 * content, and an asset download for one article and asset type that reports a Boolean to a
 * completion callback.
 */
package fi.selbenix.maggio.library.news;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * NewsArticleContentProvider.java - Defines how article content gets downloaded.
 */
public interface NewsArticleContentProvider {

    String getCssForFullHtmlContent();
    void setCssForFullHtmlContent(String css);

    void downloadAssetsForArticle(
            NewsArticle article,
            NewsArticleAssetType assetType,
            Function1<? super Boolean, Unit> completion);
}
