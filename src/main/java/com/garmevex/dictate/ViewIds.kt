/*
 * Re-exports generated R.id values under this package, so code that looks views up can refer to
 * them through one object instead of importing the resource class of the other package.
 */
package com.garmevex.dictate

import com.garmevex.beacon.dictate.R

/** The view ids that the dialogs and the attachments screen look up. */
object ViewIds {
    /**
     * Each value is the plain Int id that findViewById expects; the object holds no views and no
     * state beyond these numbers.
     */
    val container = R.id.container
    val cancelButton = R.id.cancelButton
    val approveButton = R.id.approveButton
    val innerContainer = R.id.innerContainer
    val titleTextView = R.id.titleTextView
    val descriptionTextView = R.id.descriptionTextView
    val cardView = R.id.cardView
    val contentTextView = R.id.contentTextView
    val okButton = R.id.okButton
    val addAttachmentButton = R.id.addAttachmentButton
    val openCameraButton = R.id.openCameraButton
    val attachmentsRecyclerView = R.id.attachmentsRecyclerView
    val toolbarTitle = R.id.toolbarTitle
    val toolbar = R.id.toolbar
    val warningTextView = R.id.warningTextView
    val swipeRefreshLayout = R.id.swipeRefreshLayout
    val progressBar = R.id.progressBar
}
