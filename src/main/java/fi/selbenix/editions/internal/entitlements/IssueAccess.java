/*
 * Three access states for an issue, each paired with a lowercase string form returned by
 * getStringValue.
 */
package fi.selbenix.editions.internal.entitlements;

public enum IssueAccess {

    UNKNOWN("unknown"),
    HAS_ACCESS("access"),
    NO_ACCESS("no_access");

    public final String stringValue;

    IssueAccess(String stringValue) {
        this.stringValue = stringValue;
    }

    public final String getStringValue() {
        return stringValue;
    }

}
