/*
 * Takes a photo with the camera app and hands its Uri back. The positive button is wired in
 * onStart, so pressing it keeps the dialog open. takePhoto makes a FileProvider Uri for a new
 * cache file, stores it in photoUri and launches the camera for a result. onActivityResult passes
 * the stored Uri to onPhotoTaken when the camera reports success. photoUri goes through the saved
 * instance state, while onPhotoTaken is a plain field that is not saved.
 */
package com.garmevex.dictate.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.garmevex.beacon.dictate.R
import java.io.File

/** Asks the camera app for a photo into a file of the app's and hands its Uri to [onPhotoTaken]. */
class CameraPhotoDialog : DialogFragment() {

    var onPhotoTaken: ((Uri) -> Unit)? = null
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the Uri of a photo in progress, for a result that arrives after the fragment is
        // recreated.
        photoUri = savedInstanceState?.getParcelable("photoUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photoUri", photoUri)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext(), R.style.AppDialog)
            .setTitle(R.string.take_photo)
            .setMessage(R.string.take_photo_desc)
            .setPositiveButton(R.string.camera, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

    /**
     * getButton only returns a button once the dialog is shown, which DialogFragment has done by
     * onStart.
     */
    override fun onStart() {
        super.onStart()
        // The dialog stays open while the camera app runs, so that its result comes back here.
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { takePhoto() }
    }

    private fun takePhoto() {
        val context = requireContext()
        // The timestamp gives each attempt its own file name.
        val file = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared for the app; TaskAttachmentsRouter
        // uses the same one.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        photoUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Started from the fragment, so the result comes to this fragment's onActivityResult under
        // REQUEST_PHOTO.
        startActivityForResult(intent, REQUEST_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = photoUri
        // A cancelled capture, another request code or a lost Uri does nothing.
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && uri != null) {
            onPhotoTaken?.invoke(uri)
        }
    }

    companion object {
        private const val REQUEST_PHOTO = 1008

        fun getDialogTag(): String = CameraPhotoDialog::class.java.name
    }
}
