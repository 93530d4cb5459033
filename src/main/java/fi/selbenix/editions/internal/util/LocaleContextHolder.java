/*
 * Uses a single-constant enum as the process-wide singleton. configure must run before
 * getLocaleContext, which throws IllegalStateException until then.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;

import java.util.Locale;

/**
 * Process-wide holder of the LocaleContext that localized texts are resolved with.
 */
public enum LocaleContextHolder {
    INSTANCE;

    public LocaleContext mLocaleContext;

    /**
     * A later call replaces the context, e.g. when the preferred locale changes.
     */
    public void configure(Context context, Locale locale) {
        // Each call builds a new LocaleContext; code that already fetched the old one keeps it.
        mLocaleContext = new LocaleContext(context, locale);
    }

    public LocaleContext getLocaleContext() {
        if (mLocaleContext == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mLocaleContext;
    }
}
