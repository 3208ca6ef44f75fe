package com.garmevex.dictate.ui.fragment

import androidx.recyclerview.widget.RecyclerView
import com.garmevex.dictate.rules.helper.TaskAttachmentChange

/** Tells the screen of an insertion again, once the list may hold the new position. */
class InsertedRunnable(
    private val adapter: RecyclerView.Adapter<*>,
    private val fragment: TaskAttachmentsFragment,
    private val change: TaskAttachmentChange,
    private val position: Int
) : Runnable {
    override fun run() {
        if (fragment.isAdded && fragment.view != null && adapter.itemCount > position) {
            fragment.onTaskAttachmentInsertedOrUpdated(position, change)
        }
    }
}
