/*
 * Positions run from 0 to getCount() - 1 and are the pager's page indexes; the navigator asks for
 * each tab's group, title and view by position.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * The tabs shown by a tab navigator: how many, the title and title view of each, and the group
 * (left, center, right) each tab sits in.
 */
public interface TabTitleProvider {
    int getCount();

    TabGroup getTabGroup(int position);

    String getTitle(int position);

    View getTitleView(int position);
}
