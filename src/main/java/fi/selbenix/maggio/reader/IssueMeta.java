/*
 * Adds no behavior of its own. The constructor passes its five arguments on to LibraryIssue
 * unchanged and fixes the last three, so callers get the same object that LibraryIssue would give
 * with these settings.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.Factory;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The former name of a library issue, kept for old callers: a LibraryIssue without a rendering
 * lifecycle listener, with preplaced ads and without crosswords.
 */
@Deprecated
public class IssueMeta extends LibraryIssue {
    public IssueMeta(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor) {
        super(issueID, basePath, adManager, factory, fileSystemExecutor, null, false, false);
    }
}
