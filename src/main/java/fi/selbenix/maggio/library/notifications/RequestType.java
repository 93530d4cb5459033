/*
 * Kinds of notification request: register, deregister or acknowledge.
 */
package fi.selbenix.maggio.library.notifications;

public enum RequestType {
    REGISTER,
    DEREGISTER,
    ACKNOWLEDGE
}
