package fi.selbenix.maggio.library.paywall;

/**
 * Indicates which calendar period to use for decreasing the account quota.
 */
public enum PaywallMeterConfigCalendarPeriod {
    /**
     * Invalid period, catch value for erroneous input
     */
    INVALID,

    /**
     * Quotas will get decreased over the period of one day
     */
    DAY,

    /**
     * Quotas will get decreased over the period of one week
     */
    WEEK,

    /**
     * Quotas will get decreased over the period of one month
     */
    MONTH
}
