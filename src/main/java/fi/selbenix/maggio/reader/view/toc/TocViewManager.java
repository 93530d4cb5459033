package fi.selbenix.maggio.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {
	public interface Listener {
		/**
		 * Notification of Page selection.
		 * @param page Page that user's selected
		 */
		void onTocItemClicked(Page page);
	}

	public final ListView mTocView;
	public final TocViewAdapter mTocViewAdapter;
	public final DrawerLayout mDrawerLayout;

	public TocViewManager(ListView tocView, DrawerLayout drawerLayout, final TocViewManager.Listener listener) {
		mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
		mTocView = tocView;
		mTocView.setAdapter(mTocViewAdapter);
		// Jumps to the article's first page, then closes the drawer.
		mTocView.setOnItemClickListener((adapterView, view, pos, id) -> {
			Article article = (Article)mTocViewAdapter.getItem(pos);
			Page page = article.getFirstPage();
			listener.onTocItemClicked(page);
			closeDrawer();
		});

		mDrawerLayout = drawerLayout;
		mDrawerLayout.addDrawerListener(this);

		// Starts locked closed, so only code can open the drawer until it is open.
		setAllowSwipe(false);
	}

	private void setAllowSwipe(boolean allowSwipe) {
		if (allowSwipe) {
			// all gestures
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			// no gestures, only opening from code
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Check whether there are valid Articles to display.
	 * @return true if TOC has articles to show
	 */
	public boolean canDrawerOpen() {
		// False before setTocList is called or when the list is empty.
		return mTocViewAdapter.getCount() > 0;
	}


	/**
	 * Closes drawer if open
	 */
	public void closeDrawer() {
		if (mDrawerLayout.isDrawerOpen(mTocView)) {
			mDrawerLayout.closeDrawer(mTocView);
		}
	}

	/**
	 * Query drawer state
	 * @return true if drawer is in open state
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mTocView);
	}

	/**
	 * Open drawer with the current article / page selected.
	 * @param currentPageIndex Zero based page index, index of the page to select from Toc
	 */
	public void openDrawer(int currentPageIndex) {
		// Turns the zero-based index into the one-based number compared against
		// getIndexOfFirstPage().
		int currentPage = currentPageIndex + 1;

		int articles = mTocViewAdapter.getCount();

		// Scans from the last article back and selects the first one starting at or before the
		// page. With articles starting at 1, 5 and 9 and index 6, page 7 selects the article at 5.
		// If none match, the selection is left unchanged.
		for(int i=articles-1; i>=0; i--) {
			Article a = (Article)mTocViewAdapter.getItem(i);
			int currentArticlePage = a.getIndexOfFirstPage();
			if (currentPage >= currentArticlePage) {
				mTocView.setSelection(i);
				break;
			}

		}
		if (!mDrawerLayout.isDrawerOpen(mTocView)) {
			mDrawerLayout.openDrawer(mTocView);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		// good place to reset drawer swipe on closed
		setAllowSwipe(false);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// good place to allow drawer swipe on open for swipe close
		setAllowSwipe(true);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) { }

	@Override
	public void onDrawerStateChanged(int newState) { }
	
	public void setTocList(List<Article> articles) {
		mTocViewAdapter.setTocArticles(articles);
	}
}
