/*
 * Lists request content types. JSON maps to "application/json", and any other constant would hit
 * the throwing default branch.
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;

/**
 * HTTP content types of `URLDownload` requests.
 */
public enum ContentType {
    JSON;

    public final String getTypeName() {
        switch (this) {
            case JSON:
                return "application/json";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
