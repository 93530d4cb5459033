package fi.selbenix.maggio.library.paywall;

/**
 * Keys for the stored state of the paywall meter.
 */
public final class NewsPaywallMeterKt {
    /** Key under which we store the calendar period that we were using to
     * mark the validity of the user's paywall allowance at the time */
    public static final String KEY_CALENDAR_PERIOD_DATE = "CalendarPeriod";

    /** Key under which we store the list of UUIDs that have been spent out
     * of this user's allowance this period */
    public static final String KEY_USED_UUIDS = "UsedUUIDs";

    /**
     * Name of the store that holds the meter entries.
     */
    public static final String KEY_PAYWALL_STORE = "RichieNewsPaywall";
}
