/*
 * Resolves a local file name within a given issue to a local path.
 */
package fi.selbenix.maggio.library.news.asset;

public interface PhotoPathProvider {
    String localPathFromLocalName(String localName, String issueGuid);
}
