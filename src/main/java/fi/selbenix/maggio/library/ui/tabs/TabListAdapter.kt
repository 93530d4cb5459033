/*
 * Feeds the drawer's tab list: one row per title from the provider, each inflated from the tab
 * entry layout. A tap on a row passes that row's position to the callback, and item ids equal
 * positions.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.keskisuomalainen.areader.R

class TabListAdapter(
  private val tabTitleProvider: TabTitleProvider, private val layoutInflater: LayoutInflater,
  private val onClickListener: (position: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun getItemCount(): Int {
    return tabTitleProvider.count
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // onCreateViewHolder only creates TabEntryViewHolder, so this check always passes.
    if (holder is TabEntryViewHolder) {
      holder.titleLabel.text = tabTitleProvider.getTitle(position)
    }

    // The listener is replaced on every bind, so a recycled row reports its new position.
    holder.itemView.setOnClickListener {
      onClickListener(position)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
    return TabEntryViewHolder(view)
  }

  class TabEntryViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val titleLabel: TextView = view.findViewById(R.id.m_tab_entry_title_label)
  }
}
