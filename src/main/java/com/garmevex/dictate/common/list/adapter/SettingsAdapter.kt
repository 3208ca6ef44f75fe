/*
 * Binds a flat list of settings items to RecyclerView rows, choosing one layout per item kind and
 * using that layout id as the view type. Callers fill the list with addItem and clearItems and
 * then call refresh, because those two methods change the list without notifying RecyclerView.
 * setLoading redraws every row, so the enabled state of text, toggle and button rows follows the
 * flag on the next bind.
 */
package com.garmevex.dictate.common.list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.list.item.SettingsButtonItem
import com.garmevex.dictate.common.list.item.SettingsHeaderItem
import com.garmevex.dictate.common.list.item.SettingsItem
import com.garmevex.dictate.common.list.item.SettingsSelectItem
import com.garmevex.dictate.common.list.item.SettingsTextItem
import com.garmevex.dictate.common.list.item.SettingsToggleItem

/**
 * The settings rows. Clickable text rows and the button carry their item as the view tag and go
 * to [clickListener]; a toggle carries its adapter position and goes to [itemClickListener].
 * While loading, no row can be used.
 */
class SettingsAdapter(
    private val clickListener: View.OnClickListener,
    private val itemClickListener: View.OnClickListener
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Order here is the on-screen order; adapter positions index straight into this list.
     */
    private val items = mutableListOf<SettingsItem>()
    private var loading = false

    fun addItem(item: SettingsItem) {
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The id is the position, so a row's id changes when rows are added or removed before it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * The layout resource id doubles as the view type that onCreateViewHolder inflates; select
     * items, and any other subclass, fall to the text layout.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is SettingsHeaderItem -> R.layout.item_settings_header
        is SettingsToggleItem -> R.layout.item_settings_toggle
        is SettingsButtonItem -> R.layout.item_settings_button
        else -> R.layout.item_settings_text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // The safe call skips the title when the inflated layout has no titleTextView.
        view.findViewById<TextView>(R.id.titleTextView)?.text = item.title
        when (item) {
            is SettingsSelectItem -> view.findViewById<TextView>(R.id.valueTextView).text = item.value ?: item.placeholder
            is SettingsTextItem -> {
                view.findViewById<TextView>(R.id.valueTextView).text = item.value
                view.tag = item
                // A read-only row gets no listener and is not clickable, so a tap does nothing;
                // the listener reads the item back from the tag.
                view.setOnClickListener(if (item.readOnly) null else clickListener)
                view.isClickable = !item.readOnly
                // Set on every bind, so the rebind that setLoading(false) triggers enables the row
                // again.
                view.isEnabled = !loading
            }
            is SettingsToggleItem -> view.findViewById<SwitchCompat>(R.id.toggleSwitch).apply {
                isChecked = item.checked
                // The toggle stores its position at bind time, not the item, so the listener must
                // look the row up by index.
                tag = position
                setOnClickListener(itemClickListener)
                isEnabled = !loading
            }
            is SettingsButtonItem -> view.findViewById<Button>(R.id.button).apply {
                // The button shows the title on its own face as well as in any title view set
                // above.
                text = item.title
                tag = item
                setOnClickListener(clickListener)
                isEnabled = !loading
            }
        }
    }
}
