/*
 * ListView adapter for a table of contents. Each TocViewEntry becomes a row showing its title,
 * indented by 20 dp per level, and an optional page number. setTocEntries swaps the backing list
 * and notifies the view, and a null list yields zero rows. Rows are recycled through a view holder
 * stored in each row's tag.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

/**
 * The class TocViewAdapter is an adapter, which handles the table of contents list. It display this list in a proper way.
 */
public class TocViewAdapter extends BaseAdapter {
    /**
     * Caches the two label lookups, so recycled rows skip findViewById.
     */
    public static class TocEntryViewHolder {
        public TextView titleLabel;
        public TextView pageNumberLabel;

        private TocEntryViewHolder() {}
    }

    public final LayoutInflater mLayoutInflater;
    /**
     * Pixel width of one indentation level, converted from 20 dp once at construction.
     */
    public final int mIndentationWidth;
    public List<TocViewEntry> mTocEntries;

    /**
     * Constructor.
     *
     * @param layoutInflater The layout inflater.
     **/
    public TocViewAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        mIndentationWidth = (int)Helpers.convertDpToPixels(layoutInflater.getContext(), 20.0f);
    }

    @Override
    public int getCount() {
        if (mTocEntries != null) {
            return mTocEntries.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mTocEntries != null) {
            return mTocEntries.get(position);
        } else {
            return null;
        }
    }

    /**
     * Ids are plain positions, so they identify rows only within the current list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View rootView, ViewGroup parent) {
        // A fresh holder is kept only when a new row is inflated. For a recycled row it is
        // replaced by the holder in the row's tag.
        TocEntryViewHolder holder = new TocEntryViewHolder();
        if (rootView == null) {
            // attachToRoot is false because the ListView adds the row to itself.
            rootView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false);

            holder.titleLabel = (TextView)rootView.findViewById(R.id.m_toc_entry_title_label);
            holder.pageNumberLabel = (TextView)rootView.findViewById(R.id.m_toc_entry_page_number_label);

            rootView.setTag(holder);
        } else {
            holder = (TocEntryViewHolder)rootView.getTag();
        }

        // Rows are only requested while entries are set, because getCount returns 0 for a null
        // list.
        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry tocViewEntry = mTocEntries.get(position);
        holder.titleLabel.setText(tocViewEntry.getTitle());

        LinearLayout.LayoutParams titleLabelLayoutParams = (LinearLayout.LayoutParams)holder.titleLabel.getLayoutParams();

        // Both branches set the font and margin, so a recycled row never keeps styling from an
        // earlier entry. Level 0 is bold with no margin. Deeper levels use a light font with a
        // margin of level times the indentation width, so level 2 with a 20 dp width gets 40 dp.
        if (tocViewEntry.getIndentationLevel() == 0) {
            holder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleLabelLayoutParams.leftMargin = 0;
        } else {
            holder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            titleLabelLayoutParams.leftMargin = tocViewEntry.getIndentationLevel() * mIndentationWidth;
        }

        // Clearing the text matters for recycled rows, which would otherwise show an earlier
        // entry's page number.
        if (tocViewEntry.getPageNumber() != null) {
            holder.pageNumberLabel.setText(Integer.toString(tocViewEntry.getPageNumber()));
        } else {
            holder.pageNumberLabel.setText(null);
        }
        return rootView;
    }

    /**
     * Sets the table of contents entries.
     *
     * @param tocEntries The table of contents entries.
     **/
    public void setTocEntries(List<TocViewEntry> tocEntries) {
        // Notifying makes the list query getCount and getView again for the new entries.
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }
}
