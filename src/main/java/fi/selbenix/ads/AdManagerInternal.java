/*
 * Abstract access point through which ads reach their manager: the MRAID event processor, an
 * executor, ad view registration by flight or slot name, error analytics, ad identifiers per
 * container folder, MRAID file copying, and slot ad download status.
 */
package fi.selbenix.ads;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdManagerInternal {
	public abstract RichieMraidEventProcessor getEventProcessor();
	public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight flight);
	public abstract Executor getExecutor();
	public abstract void registerAdView(AdView adView, String slotName);
	public abstract void addErrorAnalyticsEvent(JSONArray arr, JSONObject obj);
	public abstract List<String> getAdIdentifiers(final File containerFolder);

	public abstract boolean copyMraid(String filename, File targetFile);

	/**
	 * @return true if slot ads are currently being downloaded.
	 */
	public abstract boolean isDownloadingSlotAds();

}
