/*
 * Lists one task's attachments and lets the user add, download, open, include or exclude, and
 * delete them. The injected presenter owns the attachment list and reports back through the
 * TaskAttachmentsView callbacks. The adapter reads rows through getTaskAttachment and
 * getTaskAttachmentCount. A new file comes from the picker (request 1007) or the camera, passes
 * checkFileSize and then checkFileType, and is handed to the upload service. That service's local
 * broadcasts are received only between onResume and onPause and are forwarded to the presenter.
 * The screen switches among loading, content and warning states, and every view is looked up
 * through a cache that onDestroyView empties.
 */
package com.garmevex.dictate.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.injection.component.DaggerTaskAttachmentsComponent
import com.garmevex.dictate.injection.component.TaskAttachmentsComponent
import com.garmevex.dictate.injection.module.TaskAttachmentsModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.helper.TaskAttachmentChange
import com.garmevex.dictate.rules.presenter.TaskAttachmentsPresenter
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import com.garmevex.dictate.view.list.attachment.TaskAttachmentsAdapter
import com.garmevex.dictate.view.list.attachment.TaskAttachmentsAdapterListener
import com.garmevex.dictate.view.navigation.FragmentNavigator
import com.garmevex.dictate.view.navigation.TaskAttachmentsRouter
import com.garmevex.dictate.statusbar.AttachmentStorage
import java.io.File
import javax.inject.Inject

/**
 * Acts as the adapter's listener (rows, download and option requests) and as the presenter's view
 * (load, download, insert and error callbacks), so both sides call back into this one object.
 */
class TaskAttachmentsFragment : BaseFragment(), TaskAttachmentsAdapterListener, TaskAttachmentsPresenter.TaskAttachmentsView {
    @Inject
    lateinit var taskAttachmentsPresenter: TaskAttachmentsPresenter

    @Inject
    lateinit var taskAttachmentsRouter: TaskAttachmentsRouter

    private var progressDialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var percentageTextView: TextView? = null

    /**
     * Created on first lookup; maps a view id to the view found in the current view hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * getOrNull returns null for a position outside the presenter's list instead of throwing.
     */
    override fun getTaskAttachment(position: Int): TaskAttachment? {
        return taskAttachmentsPresenter.taskAttachments.getOrNull(position)
    }

    override fun getTaskAttachmentCount(): Int {
        return taskAttachmentsPresenter.taskAttachments.size
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1007 is the request code openFilePicker uses. Only a successful pick that carries a data
        // URI goes on to the size check; a cancel or an empty result is ignored.
        if (requestCode == 1007 && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                checkFileSize(uri)
            }
        }
    }

    /**
     * Built lazily on first access, which happens in onCreate through inject.
     */
    private val presenterComponent: TaskAttachmentsComponent by lazy {
        DaggerTaskAttachmentsComponent.builder()
            .appComponent(FragmentExtensions.getTproApplication(this).appComponent)
            .taskAttachmentsModule(TaskAttachmentsModule())
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before the presenter and router are touched: reading a lateinit
        // field before it is set throws.
        presenterComponent.inject(this)
        super.onCreate(savedInstanceState)

        taskAttachmentsPresenter.attachView(this)
        taskAttachmentsRouter.init(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open download dialog and drops its ProgressBar and TextView references
        // together with the fragment.
        dismissProgressDialog()
    }

    /**
     * The "TaskAttachmentUploadStarted" and "TaskAttachmentUploaded" types are handled the same
     * way: the parcelled attachment is passed to the presenter. Any other type, or a missing
     * attachment extra, is ignored.
     */
    private val uploadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == TaskAttachmentUploadService.getBroadcastAction()) {
                    val receiverType = it.getStringExtra("BroadcastReceiverType")
                    
                    when (receiverType) {
                        "TaskAttachmentUploadStarted" -> {
                            val taskAttachment = it.getParcelableExtra<TaskAttachment>(TaskAttachment.TAG)
                            taskAttachment?.let { ta -> taskAttachmentsPresenter.updateTaskAttachment(ta) }
                        }
                        "TaskAttachmentUploaded" -> {
                            val taskAttachment = it.getParcelableExtra<TaskAttachment>(TaskAttachment.TAG)
                            taskAttachment?.let { ta -> taskAttachmentsPresenter.updateTaskAttachment(ta) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Click and refresh listeners are wired before the first load, so the warning text is already
     * tappable if that load fails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupSwipeRefresh()
        loadAttachments()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is live only while the fragment is resumed. The two buttons disable
        // themselves when tapped and are enabled again here, for example on return from the picker
        // or the camera.
        registerUploadReceiver()
        (findCachedViewById(ViewIds.addAttachmentButton) as Button).isEnabled = true
        (findCachedViewById(ViewIds.openCameraButton) as FloatingActionButton).isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        unregisterUploadReceiver()
    }

    override fun notifyInvalidToken() {
    }

    /**
     * A null lookup is stored in the cache but treated as a miss, so it is retried on the next
     * call. Without a view, null is returned and nothing is cached.
     */
    fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cachedView = cache[id]
        if (cachedView == null) {
            val rootView = view ?: return null
            cachedView = rootView.findViewById(id)
            cache[id] = cachedView
        }
        return cachedView
    }

    /**
     * Stale views from a destroyed hierarchy must not be served to the next one, so the cache is
     * dropped.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_task_attachments
    }

    /**
     * The error details and the paired flag are not used. The generic failure text appears in the
     * tappable warning, and a tap on it reloads.
     */
    override fun onError(errorMessage: ErrorMessage, isPairedError: Boolean) {
        context?.let {
            val message = it.resources.getString(R.string.failed_load_attachments)
            showWarning(message)
        }
    }

    /**
     * An empty result shows the warning. Otherwise a fresh adapter is created and the list is
     * shown.
     */
    override fun onTaskAttachmentsLoaded(noAttachmentFound: Boolean) {
        if (noAttachmentFound) {
            context?.let {
                val message = it.resources.getString(R.string.no_attachment_found)
                showWarning(message)
            }
        } else {
            setupRecyclerView()
            showContent()
        }
    }

    /**
     * The progress dialog closes first so that it is gone before any viewer opens.
     */
    override fun onDownloadTaskAttachmentCompleted(taskAttachment: TaskAttachment) {
        dismissProgressDialog()
        
        routeDownloadedAttachment(taskAttachment)
    }

    private fun routeDownloadedAttachment(taskAttachment: TaskAttachment) {
        // Formats are matched exactly and by case. For example, "JPG" or "gif" falls to the empty
        // branch, and nothing opens.
        when (taskAttachment.format) {
            "pdf" -> handlePdfAttachment(taskAttachment)
            "jpg", "jpeg", "png" -> openAttachment(taskAttachment)
            else -> {
            }
        }
    }

    private fun handlePdfAttachment(taskAttachment: TaskAttachment) {
        // Nothing is done for downloaded PDF attachments
    }

    private fun openAttachment(taskAttachment: TaskAttachment) {
        taskAttachmentsRouter.open(taskAttachment)
    }

    /**
     * Handler() binds to the calling thread's Looper and throws on a thread without one, which the
     * catch logs through LoggerDelegate's emitter when one is set. The dialog appears 500 ms
     * later, and the runnable checks isAdded itself.
     */
    override fun onDownloadTaskAttachmentError(errorMessage: ErrorMessage) {
        try {
            val handler = Handler()
            val runnable = DownloadErrorDialogRunnable(this, errorMessage)

            handler.postDelayed(runnable, 500)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    override fun onDownloadTaskAttachmentStarted() {
        showProgressDialog()
    }

    /**
     * showProgressDialog returns early while a dialog exists, so calling it on every update only
     * creates one if no start callback opened it.
     */
    override fun onDownloadTaskAttachmentProgress(progress: Int) {
        showProgressDialog()
        updateDownloadProgress(progress)
    }

    /**
     * The adapter may be null after showLoading or showWarning cleared it. It is rebuilt first,
     * and it is read again only after that, so the branches below use the new adapter.
     */
    override fun onTaskAttachmentInsertedOrUpdated(position: Int, change: TaskAttachmentChange) {
        if (taskAttachmentsPresenter.taskAttachments.isNotEmpty()) {
            val recyclerView = findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView

            if (recyclerView.adapter == null) {
                setupRecyclerView()
            }

            showContent()

            val adapter = recyclerView.adapter
            adapter?.let {
                when (change) {
                    // notifyItemRangeChanged(position, 2) refreshes the new row and the row after
                    // it. If the adapter does not yet report that position, for example position 3
                    // with itemCount 3, the scroll is skipped, and the adapter, change and
                    // position are handed to InsertedRunnable, posted after 500 ms.
                    TaskAttachmentChange.INSERTED -> {
                        // Refresh the inserted item and the one after it
                        it.notifyItemRangeChanged(position, 2)

                        // If the position is not available yet, retry after 500 ms
                        if (it.itemCount > position) {
                            recyclerView.scrollToPosition(position)
                        } else {
                            try {
                                val handler = Handler()
                                val runnable = InsertedRunnable(it, this, change, position)

                                handler.postDelayed(runnable, 500)
                            } catch (e: Exception) {
                                LoggerDelegate.emitter?.invoke(e)
                            }
                        }
                    }
                    // Removing row 0 while the adapter still reports more than one item also
                    // refreshes the row that moved up into slot 0. Any other removal only notifies
                    // the removed row.
                    TaskAttachmentChange.REMOVED -> {
                        // When the first item is removed and others remain, refresh the new first item
                        if (position == 0) {
                            if (it.itemCount > 1) {
                                it.notifyItemRemoved(position)
                                it.notifyItemChanged(0)
                            } else {
                                it.notifyItemRemoved(position)
                            }
                        } else {
                            it.notifyItemRemoved(position)
                        }
                    }
                    TaskAttachmentChange.UPDATED -> {
                        it.notifyItemChanged(position)
                    }
                    else -> {
                        // do nothing!
                    }
                }
            }
        } else {
            // An emptied list shows the "no attachment found" warning, just as an empty first load
            // does.
            context?.let {
                val message = it.resources.getString(R.string.no_attachment_found)
                showWarning(message)
            }
        }
    }

    override fun onDeleteTaskAttachmentError(errorMessage: ErrorMessage) {
        // -1 means "no description string", so showErrorDialog derives the text from the error
        // code.
        showErrorDialog(errorMessage, R.string.failed_delete_attachment, -1)
    }

    override fun onIncludeTaskAttachmentError(errorMessage: ErrorMessage, taskAttachment: TaskAttachment) {
        // When include is true the title is failed_exclude_attachment, otherwise
        // failed_include_attachment.
        val messageId = if(taskAttachment.include) R.string.failed_exclude_attachment else R.string.failed_include_attachment

        showErrorDialog(errorMessage, messageId, -1)
    }

    /**
     * Besides the toolbar, this wires the add button, the camera button and the tap-to-refresh
     * warning text.
     */
    private fun setupToolbar() {
        (findCachedViewById(ViewIds.toolbarTitle) as TextView).text = resources.getString(R.string.attachments)
        (findCachedViewById(ViewIds.toolbar) as Toolbar).setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        (findCachedViewById(ViewIds.toolbar) as Toolbar).setNavigationOnClickListener {
            navigateBack()
        }

        (findCachedViewById(ViewIds.addAttachmentButton) as Button).setOnClickListener {
            // Disabling the button keeps a second tap from scheduling a second picker during the
            // 250 ms delay. onResume enables it again.
            it.isEnabled = false
            try {
                val handler = Handler()
                val runnable = Runnable {
                    if (isAdded) {
                        openFilePicker()
                    }
                }

                handler.postDelayed(runnable, 250)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }

        // FAB to open camera
        (findCachedViewById(ViewIds.openCameraButton) as FloatingActionButton).setOnClickListener {
            it.isEnabled = false
            try {
                val handler = Handler()
                val runnable = Runnable {
                    if (isAdded) {
                        openCamera()
                    }
                }

                handler.postDelayed(runnable, 250)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }

        (findCachedViewById(ViewIds.warningTextView) as TextView).setOnClickListener {
            // showLoading hides the warning and clears the adapter at once. The reload runs 500 ms
            // later, and only if the fragment is still attached.
            showLoading()

            try {
                val handler = Handler()
                val runnable = Runnable {
                    if (isAdded) {
                        loadAttachments()
                    }
                }

                handler.postDelayed(runnable, 500)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    /**
     * The old adapter, if any, is notified and then replaced by a new TaskAttachmentsAdapter bound
     * to this listener. Without a context nothing is replaced.
     */
    private fun setupRecyclerView() {
        val adapter = (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).adapter

        adapter?.notifyDataSetChanged()

        context?.let {
            (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).setHasFixedSize(true)

            val newAdapter = TaskAttachmentsAdapter(it, this, false)
            (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).adapter = newAdapter
        }
    }

    /**
     * The nullable cast skips setup if the layout lacks the refresh view. A pull reloads only
     * while the fragment is attached.
     */
    private fun setupSwipeRefresh() {
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)?.apply {
            setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )
            setOnRefreshListener {
                if (isAdded) {
                    loadAttachments()
                }
            }
        }
    }

    /**
     * Without an activity the receiver is not registered. unregisterUploadReceiver checks the same
     * way, so the two calls stay paired.
     */
    private fun registerUploadReceiver() {
        val broadcastManager = this.activity?.let {
            LocalBroadcastManager.getInstance(it)
        } ?: return

        broadcastManager.registerReceiver(uploadReceiver, IntentFilter(TaskAttachmentUploadService.getBroadcastAction()))
    }

    private fun unregisterUploadReceiver() {
        val broadcastManager = this.activity?.let {
            LocalBroadcastManager.getInstance(it)
        } ?: return
        
        broadcastManager.unregisterReceiver(uploadReceiver)
    }

    /**
     * Only one dialog exists at a time. It cannot be dismissed by back or an outside tap, only by
     * its cancel button, which also tells the presenter to stop the download. The progress views
     * are looked up after show(), because the dialog's content is inflated then.
     */
    private fun showProgressDialog() {
        if (progressDialog != null) {
            return
        }

        val activity = this.activity ?: return

        val builder = AlertDialog.Builder(activity, R.style.AppDialog)
        progressDialog = builder
            .setView(R.layout.layout_progress)
            .setTitle(R.string.downloading_task_attachment)
            .setMessage(R.string.downloading_task_attachment_preparing)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                taskAttachmentsPresenter.cancelDownload()
                dismissProgressDialog()
            }
            .setCancelable(false)
            .show()

        progressBar = progressDialog?.findViewById(R.id.progressBar)
        percentageTextView = progressDialog?.findViewById(R.id.percentageTextView)
    }

    /**
     * All three references are reset, so the next showProgressDialog builds a fresh dialog.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
        progressBar = null
        percentageTextView = null
    }

    /**
     * The "preparing" message is cleared on the first update. "%%" prints a literal percent sign,
     * so 42 becomes "42%".
     */
    private fun updateDownloadProgress(progress: Int) {
        progressDialog?.setMessage(null)
        progressBar?.progress = progress
        percentageTextView?.text = String.format("%d%%", progress)
    }

    /**
     * The download goes into the directory AttachmentStorage gives for this context. Without a
     * context nothing happens.
     */
    override fun onDownloadRequested(position: Int) {
        context?.let {
            val path = AttachmentStorage.getDirectoryPath(it)
            taskAttachmentsPresenter.download(File(path), position)
        }
    }

    override fun onAttachmentOptionsRequested(position: Int) {
        taskAttachmentsPresenter.getTaskAttachment(position)?.let { attachment ->
            showAttachmentOptions(attachment)
        }
    }

    /**
     * Options are kept as string ids. The list is either [include or exclude, delete] or just
     * [delete], so a click position cannot be mapped to a fixed action. The listener gets the
     * shown labels, the current include flag, this fragment and the attachment.
     */
    private fun showAttachmentOptions(attachment: TaskAttachment) {
        val activity = this.activity ?: return

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.attachment_options)

        val taskAttachmentInclude = attachment.include

        val options = mutableListOf<Int>()

        // Include/exclude is only offered when the attachment can be included
        if (taskAttachmentsPresenter.canTaskAttachmentBeIncluded(attachment)) {
            options.add(if (taskAttachmentInclude) R.string.exclude else R.string.include)
        }

        options.add(R.string.delete)

        val optionStrings = options.map { builder.context.resources.getString(it) }
            .toTypedArray<CharSequence>()

        builder.setItems(optionStrings, AttachmentOptionClickListener(optionStrings, taskAttachmentInclude, this, attachment))

        builder.show()
    }

    /**
     * The format is inserted into the description text. Positive calls f(true) and negative calls
     * f(false), each only if the fragment is still attached. Neutral only dismisses, so f is never
     * called and, for an upload, nothing is sent.
     */
    private fun askIncludeInDocument(format: String, f: (Boolean) -> Unit) {
        val activity = this.activity ?: return
        val desc = activity.resources.getString(R.string.include_in_the_document_desc, format)
        
        AlertDialog.Builder(activity, R.style.AppDialog)
            .setTitle(R.string.include_in_the_document)
            .setMessage(desc)
            .setPositiveButton(R.string.include_positive) { d, which ->
                d.dismiss()
                if (isAdded) {
                    f(true)
                }
            }
            .setNegativeButton(R.string.include_negative) { d, which ->
                d.dismiss()
                if (isAdded) {
                    f(false)
                }
            }
            .setNeutralButton(R.string.cancel) { d, _ -> d.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Negative sizes give "N/A", and sizes under 1024 print as whole bytes. Each larger unit is
     * chosen while the size is at or below the constant shifted right by 40, 30, 20, 10 or 0 bits,
     * then divided by that unit's power of 1024. PiB and EiB shift the size first, so dividing by
     * 2^40 still yields 2^50 and 2^60. For example, 15728640 gives "15.0 MiB" (decimal mark per
     * default locale).
     */
    private fun formatFileSize(sizeInBytes: Long): String {
        return when {
            sizeInBytes < 0 || sizeInBytes == Long.MIN_VALUE -> "N/A"
            sizeInBytes < 1024 -> "$sizeInBytes B"
            sizeInBytes <= 0xfffccccccccccccL shr 40 -> "%.1f KiB".format(sizeInBytes.toDouble() / (0x1 shl 10))
            sizeInBytes <= 0xfffccccccccccccL shr 30 -> "%.1f MiB".format(sizeInBytes.toDouble() / (0x1 shl 20))
            sizeInBytes <= 0xfffccccccccccccL shr 20 -> "%.1f GiB".format(sizeInBytes.toDouble() / (0x1 shl 30))
            sizeInBytes <= 0xfffccccccccccccL shr 10 -> "%.1f TiB".format(sizeInBytes.toDouble() / (0x1L shl 40))
            sizeInBytes <= 0xfffccccccccccccL -> "%.1f PiB".format((sizeInBytes shr 10).toDouble() / (0x1L shl 40))
            else -> "%.1f EiB".format((sizeInBytes shr 20).toDouble() / (0x1L shl 40))
        }
    }

    /**
     * Any MIME type may be picked. The result returns to onActivityResult under request code 1007.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
        }
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 1007)
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and -1 stops the load, as does missing arguments.
     * The spinner shows only when no adapter is set, so a refresh keeps the current list visible.
     */
    private fun loadAttachments() {
        arguments?.let {
            val taskId = it.getInt("taskId")

            if (taskId == -1) {
                return@let
            }

            val adapter = (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).adapter

            if (adapter == null) {
                showLoading()
            }

            taskAttachmentsPresenter.loadData(taskId)
        }
    }

    /**
     * A camera photo takes the same size and type checks as a picked file, after the camera dialog
     * is dismissed by its tag.
     */
    private fun openCamera() {
        taskAttachmentsRouter.openCamera(this) { uri ->
            FragmentNavigator.dismissDialog(this, CameraPhotoDialog.getDialogTag())
            checkFileSize(uri)
        }
    }

    /**
     * Counts bytes in 8192-byte reads instead of trusting available(). The loop stops when read
     * returns -1 or the count reaches 15728640 (15 × 1024 × 1024), so the count can exceed the
     * limit by up to one buffer. A 20 MiB file stops early and is rejected, and a 0-byte file gets
     * the empty-file dialog. If no stream can be opened, the type check still runs.
     */
    private fun checkFileSize(uri: Uri) {
        context?.contentResolver?.let { resolver ->
            resolver.openInputStream(uri)?.let { inputStream ->
                // Counts the bytes read, up to the limit: available() is only an estimate.
                val buffer = ByteArray(8192)
                var size = 0
                while (size < 15728640) size += inputStream.read(buffer).takeIf { it >= 0 } ?: break
                inputStream.close()
                
                if (size >= 15728640) { // 15 MB limit
                    showFileSizeError(true)
                    return
                } else if (size <= 0) {
                    showFileSizeError(false)
                    return
                }
            }
        }
        
        checkFileType(uri)
    }

    /**
     * Substring checks on the MIME type: "video/mp4" is refused, "application/pdf" asks whether to
     * include, and "image/png" uploads without include. The return keeps a known type from also
     * reaching the fallback upload below, which runs only when the type or resolver is null.
     */
    private fun checkFileType(uri: Uri) {
        context?.contentResolver?.let { resolver ->
            resolver.getType(uri)?.let { type ->
                when {
                    type.contains("audio") || type.contains("video") -> {
                        showFileTypeError()
                    }
                    type.contains("pdf") -> {
                        askIncludeInDocument("PDF") { include ->
                            uploadFile(uri, include)
                        }
                    }
                    else -> {
                        uploadFile(uri, false)
                    }
                }
                return
            }
        }
        
        // If type is unknown, just upload
        uploadFile(uri, false)
    }

    /**
     * Uploads for the presenter's current taskId. The service's broadcasts come back through
     * uploadReceiver.
     */
    private fun uploadFile(uri: Uri, include: Boolean) {
        TaskAttachmentUploadService.create(FragmentExtensions.getTproApplication(this), taskAttachmentsPresenter.taskId, uri, include)
    }

    /**
     * The limit text is the same 15728640 run through formatFileSize. An empty file gets a title
     * with no message. "Try again" always reopens the file picker, even after a camera photo.
     */
    private fun showFileSizeError(isTooBig: Boolean) {
        val activity = this.activity ?: return
        val maxSize = formatFileSize(15728640)
        val desc = activity.resources.getString(R.string.file_too_big_desc, maxSize)
        
        AlertDialog.Builder(activity, R.style.AppDialog)
            .setTitle(if (isTooBig) R.string.file_too_big else R.string.file_empty)
            .setMessage(if (isTooBig) desc else null)
            .setPositiveButton(R.string.try_again) { d, _ ->
                d.dismiss()
                openFilePicker()
            }
            .setNeutralButton(R.string.cancel) { d, _ -> d.dismiss() }
            .setCancelable(true)
            .show()
    }

    private fun showFileTypeError() {
        val activity = this.activity ?: return
        AlertDialog.Builder(activity, R.style.AppDialog)
            .setTitle(R.string.attachment_file_not_allowed)
            .setMessage(R.string.attachment_file_not_allowed_desc)
            .setPositiveButton(R.string.try_again) { d, _ ->
                d.dismiss()
                openFilePicker()
            }
            .setNeutralButton(R.string.cancel) { d, _ -> d.dismiss() }
            .setCancelable(true)
            .show()
    }

    /**
     * A descStringId other than -1 wins. Otherwise codes 600 to 602 pick fixed strings, and only
     * 600's string is formatted with the code. 429 shows the server message alone. Any other code
     * shows the message, a newline and error_code formatted with the code, for example "Not
     * found\n" plus error_code with 404. codeMessageId holds the raw code outside 600 to 602, but
     * it is read only inside that range.
     */
    internal fun showErrorDialog(
        errorMessage: ErrorMessage,
        titleStringId: Int,
        descStringId: Int,
    ) {
        val activity = this.activity ?: return

        val codeMessageId: Int = when (errorMessage.code) {
            600 -> R.string.unknown_error
            601 -> R.string.internet_error
            602 -> R.string.connection_timeout
            else -> errorMessage.code
        }

        val errorMessageText: String = if (descStringId != -1){
            resources.getString(descStringId)
        } else {
            if(errorMessage.code in 600..602) {
                if(errorMessage.code == 600)
                    resources.getString(codeMessageId, errorMessage.code)
                else
                    resources.getString(codeMessageId)
            } else if (errorMessage.code == 429) {
                // Too many requests: show the server's message
                errorMessage.message
            } else  {
                val base = resources.getString(R.string.error_code)
                val formatted = String.format(base, errorMessage.code)
                errorMessage.message + "\n" + formatted
            }
        }

        val builder = AlertDialog.Builder(activity, R.style.AppDialog)
        builder.setTitle(titleStringId)
        builder.setMessage(errorMessageText)
        builder.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
        builder.setCancelable(true)

        builder.show()
    }

    /**
     * A back tap after detaching is ignored, so navigator() is not called on a detached fragment.
     */
    private fun navigateBack() {
        if (!isAdded) {
            return
        }

        navigator().goBack()
    }

    /**
     * Clearing the adapter here makes the next load show the spinner again, and the next insert
     * callback rebuilds the adapter.
     */
    private fun showLoading() {
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = false
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout).visibility = View.GONE
        (findCachedViewById(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
        (findCachedViewById(ViewIds.warningTextView) as TextView).visibility = View.GONE

        (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).adapter = null
    }

    /**
     * Nullable casts make this a no-op for missing views, unlike showLoading and showWarning,
     * whose non-null casts expect every view.
     */
    private fun showContent() {
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing = false
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.progressBar) as ProgressBar?)?.visibility = View.GONE
        (findCachedViewById(ViewIds.warningTextView) as TextView?)?.visibility = View.GONE
    }

    /**
     * Builds the message in bold primary color, then a blank line, then the tap-to-refresh hint at
     * 0.8 size in secondary color. Because the builder starts empty, the first spans begin at 0.
     * requireContext throws when detached, and both current callers run only when context is
     * non-null.
     */
    private fun showWarning(messageText: String) {
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = false
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout).visibility = View.GONE
        (findCachedViewById(ViewIds.progressBar) as ProgressBar).visibility = View.GONE
        (findCachedViewById(ViewIds.warningTextView) as TextView).visibility = View.VISIBLE

        (findCachedViewById(ViewIds.attachmentsRecyclerView) as RecyclerView).adapter = null

        val spannableString = SpannableStringBuilder()
        val targetWordBoldSpan = StyleSpan(Typeface.BOLD)
        val finalTextStart = spannableString.length
        val textColor = ContextCompat.getColor(requireContext(), R.color.colorTextPrimary)
        val textColorSpan = ForegroundColorSpan(textColor)
        val wordStartColor = spannableString.length
        spannableString.append(messageText)
        spannableString.setSpan(textColorSpan, wordStartColor, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(targetWordBoldSpan, finalTextStart, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // refresh Text
        spannableString.append("\n\n")

        val subTextColor = ContextCompat.getColor(requireContext(), R.color.colorTextSecondary)
        val subTextColorSpan = ForegroundColorSpan(subTextColor)
        val subTextColorStart = spannableString.length

        val smallSizeSpan = RelativeSizeSpan(0.8f)
        val smallSizeSpanStart = spannableString.length

        val refreshText = resources.getString(R.string.tap_to_refresh)
        spannableString.append(refreshText)
        spannableString.setSpan(smallSizeSpan, smallSizeSpanStart, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(subTextColorSpan, subTextColorStart, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        (findCachedViewById(ViewIds.warningTextView) as TextView).text = spannableString
    }

    /**
     * Reports whether the fragment is attached.
     */
    override fun ready(): Boolean = isAdded

    /**
     * The cache is emptied with the view hierarchy, so a recreated view is looked up afresh.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
