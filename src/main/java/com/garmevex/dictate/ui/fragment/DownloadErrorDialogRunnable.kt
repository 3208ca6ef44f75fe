/*
 * Shows a delayed download-failure dialog for the attachments fragment, but only if the fragment
 * is still attached when run. Two error codes pick the quarantine description and one picks the
 * unknown-error text. Any other code passes -1, so showErrorDialog builds the text from the code.
 */
package com.garmevex.dictate.ui.fragment

import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.model.ErrorMessage

class DownloadErrorDialogRunnable(
    private val fragment: TaskAttachmentsFragment,
    private val errorMessage: ErrorMessage
) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            val errorStringId = when (errorMessage.code) {
                26951572 -> R.string.task_attachment_quarantine
                90154522 -> R.string.task_attachment_quarantine
                74125313 -> R.string.task_attachment_unknown_error
                else -> -1
            }

            fragment.showErrorDialog(
                errorMessage,
                R.string.failed_download_task_attachment,
                errorStringId
            )
        }
    }
}
