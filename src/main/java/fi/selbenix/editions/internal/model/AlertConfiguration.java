/*
 * Gson-mapped alert definition whose nag_type string is turned into an int constant by getNagType.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Do not obfuscate or rename as these are parsed off JSON.
public class AlertConfiguration {
    public String identifier;
    public String title;
    @SerializedName("nag_type")
    public String nagType;
    public Button[] buttons;

    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;
    /**
     * Maps "always" to NAG_TYPE_ALWAYS and "once" to NAG_TYPE_ONCE, case-sensitively; null or any
     * other string logs a warning and falls back to NAG_TYPE_ONCE.
     */
    @NagType
    public int getNagType() {
        if ("always".equals(this.nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(this.nagType)) {
            return NAG_TYPE_ONCE;
        }
        Log.warn("Invalid nag type '"+this.nagType+"'.");
        return NAG_TYPE_ONCE;
    }
    /**
     * SOURCE retention: the marker is dropped at compile time and only documents the int return.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {}

    public static class Button {
        public String title;
        @SerializedName("actionURL")
        public String actionUrl;
    }
}
