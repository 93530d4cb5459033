package fi.selbenix.maggio.library.news;

/**
 * NewsArticleAssetType.java - Defines article asset types across classes.
 */
public enum NewsArticleAssetType {
    /**
     * Selects which group of article files downloadAssetsForArticle fetches.
     */
    ASSETS, PHOTOS_REQUIRED_BY_HTML, GALLERY_PHOTOS;
}
