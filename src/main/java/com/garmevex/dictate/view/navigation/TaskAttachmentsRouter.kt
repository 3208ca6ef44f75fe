/*
 * Opens downloaded attachments and the camera dialog for a screen. open needs init to have stored
 * a fragment, while openCamera takes its fragment as an argument.
 */
package com.garmevex.dictate.view.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.statusbar.AttachmentStorage
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import java.io.File

class TaskAttachmentsRouter {

    /**
     * Null until init; open does nothing while it is null.
     */
    private var fragment: Fragment? = null

    fun init(fragment: Fragment) {
        this.fragment = fragment
    }

    /** Opens a downloaded image in the system viewer. */
    fun open(taskAttachment: TaskAttachment) {
        val fragment = fragment ?: return
        val context = fragment.requireContext()
        // Looks up the file by the attachment's name in the attachments folder, without checking
        // that it exists.
        val file = File(AttachmentStorage.getDirectoryPath(context), taskAttachment.name)
        // Same authority as the photo Uri in CameraPhotoDialog.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A device with no viewer for images only logs the exception.
        try {
            fragment.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /** Shows the camera dialog; [onPhotoTaken] gets the photo's Uri. */
    fun openCamera(fragment: Fragment, onPhotoTaken: (Uri) -> Unit) {
        val dialog = CameraPhotoDialog()
        dialog.onPhotoTaken = onPhotoTaken
        dialog.show(fragment.childFragmentManager, CameraPhotoDialog.getDialogTag())
    }
}
