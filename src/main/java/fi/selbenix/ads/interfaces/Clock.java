/*
 * One method; NormalClock implements it with the system time.
 */
package fi.selbenix.ads.interfaces;

import java.util.Date;

/**
 * Source of the current time, so that stores and analytics can be given another clock.
 */
public interface Clock {
    Date getCurrentDate();
}
