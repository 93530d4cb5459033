/*
 * Keeps one Fetch in a static field; getFetch and setFetch on INSTANCE read and replace that
 * shared value, which stays null until set.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.richiefetch.Fetch;

public final class FetchHolder {
    public static Fetch fetch;

    public static final FetchHolder INSTANCE = new FetchHolder();

    public final Fetch getFetch() {
        return fetch;
    }

    public final void setFetch(Fetch fetch) {
        FetchHolder.fetch = fetch;
    }
}
