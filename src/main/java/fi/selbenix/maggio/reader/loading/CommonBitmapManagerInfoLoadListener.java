/*
 * Two-method contract: one records that an issue's common bitmap manager info has loaded, and the
 * other reports whether that has happened.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

/**
 * Keeps the common bitmap manager of an m2017 (VP9) issue, whose pages render only once it is
 * loaded.
 */
public interface CommonBitmapManagerInfoLoadListener {
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
    boolean isCommonBitmapManagerLoaded();
}
