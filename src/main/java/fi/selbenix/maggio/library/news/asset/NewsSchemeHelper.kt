package fi.selbenix.maggio.library.news.asset

import java.util.regex.Pattern

// ============================================================================================== //

const val RICHIE_NEWS_SCHEME = "richienews://"

fun relativePathFromArticleAppAssetFileUrl(
    url: String,
): String {
    // The scheme is quoted as a literal; everything up to and including the last "/app-assets/" is
    // removed because ".+" is greedy.
    val pattern =
        Pattern.compile("${Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL)}(.+)\\/app-assets\\/")
    return pattern
        .matcher(url)
        .replaceAll("")
}

fun relativePathFromArticleLocalFileUrl(
    url: String,
): String {
    val pattern =
        Pattern.compile("${Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL)}[^\\/]+\\/")
    return pattern
        .matcher(url)
        .replaceAll("")
}

// ============================================================================================== //
