/*
 * Forwards an analytics context provider to the shared UrlAnalyticsDecoratorHolder instance to
 * configure its URL analytics decorator.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

internal object UrlAnalyticsDecoratorConfigurer :
    (AnalyticsContextProvider) -> Unit by UrlAnalyticsDecoratorHolder.INSTANCE::configureUrlAnalyticsDecorator
