package fi.selbenix.maggio.library.login.network;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * This class represents a result of an authentication request.
 */
public class AuthenticationResult {
    /**
     * UNAUTHORIZED is used for a 401 with a body, or for a success with no token and no
     * credentials. Any other failure is ERROR.
     */
    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR,
    } // ResultType

    public final ResultType resultType;
    /**
     * Holds the raw response body for UNAUTHORIZED and ERROR results, and is null for SUCCESS.
     */
    public final String errorJson;
    public final URLDownload download;


    /**
     * Initialize AuthenticationResult
     * @param resultType Result type indicating authentication result.
     * @param errorJson Json error received.
     * @param download Url download object related to request. This object can be used to inspect
     *                 http status code, headers, or bytes downloaded.
     */
    public AuthenticationResult(ResultType resultType, String errorJson, URLDownload download) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }
}  // AuthenticationResult
