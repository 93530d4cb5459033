/*
 * Holds a single shared key constant whose value is "tab".
 */
package fi.selbenix.common.ui.tabbar;

public final class TabFragmentKt {
    public static final String TAB_ID_KEY = "tab";
}
