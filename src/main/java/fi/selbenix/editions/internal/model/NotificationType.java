/*
 * Enum of notification kinds: issue, alert or unknown.
 */
package fi.selbenix.editions.internal.model;

public enum NotificationType {
    ISSUE,
    ALERT,
    UNKNOWN
}
