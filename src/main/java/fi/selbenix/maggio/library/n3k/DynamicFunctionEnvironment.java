/*
 * Supplies a locale read afresh on each call from the shared locale context, through the singleton
 * INSTANCE.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.Locale;

public final class DynamicFunctionEnvironment implements FunctionEnvironment {
    public static final DynamicFunctionEnvironment INSTANCE = new DynamicFunctionEnvironment();

    public Locale getLocale() {
        return LocaleContextHolder.INSTANCE.getLocaleContext().getLocale();
    }
}
