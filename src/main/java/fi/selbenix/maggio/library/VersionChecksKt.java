package fi.selbenix.maggio.library;

public final class VersionChecksKt {
    /**
     * Flag to identify if etag and issues json for version 201911039 has already been cleared or not.
     */
    public static final String KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_FOR_201911039 = "did_clear_etag_and_issues_json_for_201911039";
}
