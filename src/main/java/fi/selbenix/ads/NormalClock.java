/*
 * Each call makes a new Date, so it follows any change to the device's clock.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

/**
 * The device's wall clock.
 */
public class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
