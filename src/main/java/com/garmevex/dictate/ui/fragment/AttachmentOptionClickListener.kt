/*
 * Handles a pick in an attachment's options dialog. It either deletes the attachment or flips its
 * include flag through the fragment's presenter.
 */
package com.garmevex.dictate.ui.fragment

import android.content.DialogInterface
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskAttachment

/** The option picked in the row options: delete, or include / exclude (the other of [include]). */
class AttachmentOptionClickListener(
    private val options: Array<CharSequence>,
    private val include: Boolean,
    private val fragment: TaskAttachmentsFragment,
    private val attachment: TaskAttachment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // The option is matched by its label, so the options array must use this same delete
        // string. Every other label is taken as the include toggle.
        if (options[which] == fragment.getString(R.string.delete)) {
            fragment.taskAttachmentsPresenter.delete(attachment)
        } else {
            fragment.taskAttachmentsPresenter.include(attachment, !include)
        }
    }
}
