/*
 * Enum of the three horizontal sides that TextAlignment.getSide maps onto.
 */
package fi.selbenix.common.appconfig.n3k;

public enum TextSide {
    LEFT,
    RIGHT,
    CENTER;
}
