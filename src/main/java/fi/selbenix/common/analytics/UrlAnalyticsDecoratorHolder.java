/*
 * Enum singleton holding one shared UrlAnalyticsDecorator; decorator() returns null until
 * configureUrlAnalyticsDecorator runs, and each later call replaces the previous instance.
 */
package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

public enum UrlAnalyticsDecoratorHolder {
	INSTANCE;

	UrlAnalyticsDecoratorHolder() {
	}

	public UrlAnalyticsDecorator mUrlDecorator;

	public void configureUrlAnalyticsDecorator(AnalyticsContextProvider contextProvider) {
		mUrlDecorator = new UrlAnalyticsDecorator(contextProvider);
	}

	public UrlAnalyticsDecorator decorator() {
		return mUrlDecorator;
	}
}
