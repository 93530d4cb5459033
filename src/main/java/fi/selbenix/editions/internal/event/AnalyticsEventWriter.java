/*
 * Turns reader callbacks into Event objects carrying issue attributes and hands them to the
 * configured EventWriter; each handler does nothing until configure has run. Page views take one
 * of two paths. Without duration tracking they are written at once. With it, each page view is
 * parked in mPendingPageViewEvent with a start timestamp. It is only written, with a
 * PageViewDuration in seconds, when the next page view, the reading activity's destroy, or
 * logPendingEvents closes it.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;

/**
 * AnalyticsListener implementation, used for recording analytics events (for example, how much
 * time a user spent on each page while reading). Events are passed on to an
 * {@link EventWriter}.
 */
public enum AnalyticsEventWriter implements AnalyticsListener {
    /**
     * The single constant means all reader analytics share one configuration and one pending page
     * view.
     */
    INSTANCE;

    public static final String KEY_START_TIME = "start_time";

    /**
     * When true, page views are held back and sent later with a duration; when false they are
     * written immediately.
     */
    public boolean mPageViewIncludesDuration;
    public boolean mConfigured;
    public EventWriter mEventWriter;
    /**
     * Page view waiting for its end time, or null when none is pending; it carries the start_time
     * attribute until it is sent.
     */
    public Event mPendingPageViewEvent;

    AnalyticsEventWriter() {
        mPageViewIncludesDuration = false;
        mConfigured = false;
    }

    public void configure(boolean enablePageViewDuration, EventWriter eventWriter) {
        // A repeated call only logs; it still replaces the duration setting and the writer below.
        if (mConfigured) {
            Log.debug("Already configured.");
        }
        mPageViewIncludesDuration = enablePageViewDuration;
        mEventWriter = eventWriter;
        mConfigured = true;
    }

    /**
     * Closes any pending page view, using the current time as its end; does nothing when none is
     * pending.
     */
    public void logPendingEvents() {
        Date today = new Date();
        sendPendingPageViewEvent(today);
    }

    @Override
    public void onNavigatedToPage(Activity activity, AnalyticsInfo analytics, int page,
                                  int pageCount, String pageTitle, String pageCategory,
                                  String pageAnalyticsId, String source, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("Page number: " + page);
        // page arrives zero-based and IssuePageNumber is sent one-based, so page 0 is reported as
        // "1".
        Event event = eventWithIssueInfo("Did navigate to page", activity, analytics)
                .withAttribute("Gesture", source)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(page + 1))
                .withAttribute("IssuePageCount", Integer.toString(pageCount))
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", pageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsId);
        if (mPageViewIncludesDuration) {
            Date now = new Date();
            // The previous view must be flushed before addPageViewEvent replaces it, or it would
            // be lost. Both use one timestamp, so with the previous start at 10000 ms and now at
            // 25000 ms the previous page gets 15 seconds.
            sendPendingPageViewEvent(now);
            addPageViewEvent(event, now);
        } else {
            // Send page view immediately
            mEventWriter.write(event);
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String source,
                                           String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("");
        mEventWriter.write(eventWithIssueInfo("Did navigate to page grid view", analyticsInfo)
                .withAttribute("Gesture", source)
                .withAttribute("Orientation", orientation));
    }

    /**
     * These TOC handlers check mConfigured, like the other handlers, before using mEventWriter.
     */
    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did open TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did close TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Date now = new Date();
        // Flushes the last page view before the destroy event, so its duration ends when reading
        // stops and it is written ahead of the destroy event.
        sendPendingPageViewEvent(now);
        mEventWriter.write(eventWithIssueInfo("Did destroy reading activity", analyticsInfo));
    }

    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did rotate to orientation", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Called when a link on a page has been clicked.
     *
     * @param analyticsInfo Analytics info.
     * @param pageGuid      GUID of the page being viewed when link was clicked.
     * @param url           URL of the link.
     */
    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        // Unlike the other handlers, link events are dropped when analyticsInfo is null rather
        // than sent without issue attributes.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Page did open link", analyticsInfo)
                .withAttribute("IssuePageGuid", pageGuid)
                .withAttribute("URL", url));
    }

    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int page, String pageTitle,
                                           String category, String pageAnalyticsId,
                                           String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        // Crossword events are written immediately and leave the pending page view untouched; page
        // is reported one-based here as well.
        Event event = eventWithIssueInfo("Did start filling crossword", analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(page + 1))
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", category)
                .withAttribute("PageAnalyticsID", pageAnalyticsId);

        mEventWriter.write(event);
    }

    /**
     * Stores the start time in epoch milliseconds and replaces whatever was pending, so callers
     * flush first.
     */
    private void addPageViewEvent(Event event, Date startTime) {
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    private void sendPendingPageViewEvent(Date endTime) {
        // Nothing to send unless a pending event exists and still carries its start time.
        if (mPendingPageViewEvent == null
                || mPendingPageViewEvent.getAttributes() == null
                || mPendingPageViewEvent.getAttributes().indexOfKey(KEY_START_TIME) < 0) {
            return;
        }

        // Presence of start_time was checked above, so the null default is not reached when
        // unboxing.
        long startTime = (Long) mPendingPageViewEvent.getAttributes().getOrDefault(
                KEY_START_TIME, null);
        // Whole seconds, truncated: a gap of 15999 ms gives 15.
        long duration = (endTime.getTime() - startTime) / 1000L;
        // A negative value, for example after the clock moved backwards, leaves the event pending;
        // the next page view then overwrites it.
        if (duration < 0) {
            Log.warn("Invalid duration: " + duration);
            return;
        }

        // start_time is internal bookkeeping, so it is removed before writing, and
        // PageViewDuration is sent instead.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        mEventWriter.write(mPendingPageViewEvent.withAttribute("PageViewDuration", duration));
        // Clearing stops a later flush from sending the same view twice.
        mPendingPageViewEvent = null;
    }

    /**
     * Issue attributes are added only when analyticsInfo is present; otherwise the event has just
     * its type and whatever Event.create derives from the activity.
     */
    private Event eventWithIssueInfo(String eventType, Activity activity,
                                     AnalyticsInfo analyticsInfo) {
        Event event = Event.create(eventType, activity);
        if (analyticsInfo != null) {
            return event.withAttribute("ProductName", analyticsInfo.getProductName())
                    .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                    .withAttribute("ProductTag", analyticsInfo.getProductTag())
                    .withAttribute("IssueGuid", analyticsInfo.getIssueID());
        }
        return event;
    }

    /**
     * For callbacks without an Activity; passes null as the activity to Event.create.
     */
    private Event eventWithIssueInfo(String eventType, AnalyticsInfo analyticsInfo) {
        return eventWithIssueInfo(eventType, null, analyticsInfo);
    }
}
