/*
 * One call returns every current value, keyed by name, with values of any type.
 */
package fi.selbenix.common.interfaces;

import java.util.Map;

/**
 * Gives the current analytics values by name, for placeholders such as "__SessionId__".
 */
public interface AnalyticsContextProvider {
    Map<String, Object> analyticsContext();
}
