/*
 * Supplies table-of-contents rows to a list view. setTocArticles stores the article list and
 * notifies observers, and getCount and getItem read from it, treating a null list as empty.
 * getView inflates a new row or reuses a recycled one, keeping a TocEntryViewHolder in the row's
 * tag so each label is looked up once. The holder then fills those labels from a single Article.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;

import java.util.List;
import java.util.Locale;

public class TocViewAdapter extends BaseAdapter {
	public final LayoutInflater mLayoutInflater;
	public List<Article> mTocEntries;

	public TocViewAdapter(LayoutInflater layoutInflater) {
		mLayoutInflater = layoutInflater;
	}

	public void setTocArticles(List<Article> tocEntries) {
		mTocEntries = tocEntries;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTocEntries != null ? mTocEntries.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return mTocEntries != null ? mTocEntries.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids refer to positions in whatever list is currently
		// set.
		return i;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View getView(int i, View recycledView, ViewGroup viewGroup) {
		// This fresh holder is discarded when a recycled row already carries its own in the tag.
		TocEntryViewHolder tocEntryViewHolder = new TocEntryViewHolder();

		if(recycledView == null) {
			// Passing the parent with attachToRoot false lets the row's layout params resolve,
			// while the list view attaches the row itself.
			View view = mLayoutInflater.inflate(R.layout.maggio_toc_entry, viewGroup, false);
			tocEntryViewHolder.setViews(view);
			view.setTag(tocEntryViewHolder);
			recycledView = view;
		} else {
			// Rows handed back for reuse were returned by this method, so their tag holds a
			// holder.
			tocEntryViewHolder = (TocEntryViewHolder)recycledView.getTag();
		}
		
		Assertions.assertTrue(mTocEntries != null);
		tocEntryViewHolder.populate(mTocEntries.get(i));

		return recycledView;
	}

	public static class TocEntryViewHolder {
		// Views
		public TextView kickerLabel;
		public TextView titleLabel;
		public TextView pageNumberLabel;
		public TextView authorLabel;
		public TextView descriptionLabel;

		private TocEntryViewHolder() {}

		public void setViews(View view) {
			kickerLabel = view.findViewById(R.id.maggioTocEntryKickerLabel);
			titleLabel = view.findViewById(R.id.maggioTocEntryTitleLabel);
			pageNumberLabel = view.findViewById(R.id.maggioTocEntryPageNumberLabel);
			authorLabel = view.findViewById(R.id.maggioTocEntryAuthorLabel);
			descriptionLabel = view.findViewById(R.id.maggioTocEntryDescriptionLabel);
		}
		
		public void populate(Article article) {
			// Visibility is set in both branches because a reused row may still show the previous
			// article's state.
			if (article.getKicker().isEmpty()) {
				kickerLabel.setVisibility(View.GONE);
			} else {
				kickerLabel.setVisibility(View.VISIBLE);
			}
			
			if (article.getAuthor().isEmpty()) {
				authorLabel.setVisibility(View.GONE);
			} else {
				authorLabel.setVisibility(View.VISIBLE);
			}
			
			if (article.getShortDescription().isEmpty()) {
				descriptionLabel.setVisibility(View.GONE);
			} else {
				descriptionLabel.setVisibility(View.VISIBLE);
			}

			// A fixed Locale.US keeps the uppercase kicker the same regardless of the device
			// language.
			kickerLabel.setText(article.getKicker().toUpperCase(Locale.US));
			titleLabel.setText(article.getTitle());
			pageNumberLabel.setText(String.valueOf(article.getIndexOfFirstPageForDisplay()));
			authorLabel.setText(article.getAuthor());
			descriptionLabel.setText(article.getShortDescription());
		}
	}
}
