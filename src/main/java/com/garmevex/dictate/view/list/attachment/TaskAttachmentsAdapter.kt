/*
 * Shows a task's attachments without a list of its own. The count and each row's data come from
 * the listener at bind time, and row taps go back to it as positions. A caller that changes its
 * data must notify the adapter.
 */
package com.garmevex.dictate.view.list.attachment

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskAttachment

/**
 * Implemented by the screen that owns the attachment list and answers by adapter position.
 */
interface TaskAttachmentsAdapterListener {
    fun getTaskAttachment(position: Int): TaskAttachment?
    fun getTaskAttachmentCount(): Int
    fun onDownloadRequested(position: Int)
    fun onAttachmentOptionsRequested(position: Int)
}

/** Rows of a task's attachments; [readOnly] hides the options. */
class TaskAttachmentsAdapter(
    private val context: Context,
    private val listener: TaskAttachmentsAdapterListener,
    private val readOnly: Boolean
) : RecyclerView.Adapter<TaskAttachmentsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val detailsTextView: TextView = view.findViewById(R.id.detailsTextView)
        val optionsButton: View = view.findViewById(R.id.optionsButton)
    }

    override fun getItemCount(): Int = listener.getTaskAttachmentCount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task_attachment, parent, false))
        // Listeners are set once per holder, and the position is read when the click happens. A
        // holder that is being removed reports -1, and that click is dropped.
        holder.itemView.setOnClickListener { holder.adapterPosition.takeIf { it >= 0 }?.let(listener::onDownloadRequested) }
        holder.optionsButton.setOnClickListener { holder.adapterPosition.takeIf { it >= 0 }?.let(listener::onAttachmentOptionsRequested) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position with no attachment leaves the row as it is.
        val attachment = listener.getTaskAttachment(position) ?: return
        holder.nameTextView.text = attachment.name
        // The row's details join the format, the size, then optional "included" and "uploading"
        // labels with " · ". For example, a "pdf" attachment that is included shows the upper-case
        // format, the short size and the included text.
        val details = mutableListOf(attachment.format.uppercase(), Formatter.formatShortFileSize(context, attachment.size))
        if (attachment.include) details.add(context.getString(R.string.included))
        if (attachment.uploading) details.add(context.getString(R.string.uploading))
        holder.detailsTextView.text = details.joinToString(" · ")
        // A row still uploading cannot be tapped for download. Its options button is hidden, as it
        // is for every row when readOnly.
        holder.itemView.isEnabled = !attachment.uploading
        holder.optionsButton.visibility = if (readOnly || attachment.uploading) View.GONE else View.VISIBLE
    }
}
