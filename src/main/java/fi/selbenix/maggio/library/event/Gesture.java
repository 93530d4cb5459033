/*
 * Names four gestures, each carrying a lowercase string that both the public field and getValue
 * expose.
 */
package fi.selbenix.maggio.library.event;

public enum Gesture {
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe"),
    TAP("tap"),
    NONE("none");

    public final String value;

    Gesture(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
