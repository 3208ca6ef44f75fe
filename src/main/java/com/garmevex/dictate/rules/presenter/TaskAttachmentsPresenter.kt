/*
 * Keeps the attachment list of one task in memory and applies server changes to it: loading,
 * include toggles, deletes and updates each end in a view callback with the affected position.
 * Enqueued calls answer on the main thread and touch the list there; a download runs a blocking
 * call on a new thread and posts each view update back to the main looper. Callbacks go through
 * readyView, so answers that arrive after the view stops being ready are dropped. One download at
 * a time is tracked, for cancelDownload.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.request.ApiCalls
import com.garmevex.dictate.rules.domain.request.errorOf
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.helper.TaskAttachmentChange
import java.io.File
import java.io.IOException
import javax.inject.Inject
import okhttp3.ResponseBody
import retrofit2.Call

class TaskAttachmentsPresenter @Inject constructor(private val api: ApiCalls) {

    interface TaskAttachmentsView {
        fun ready(): Boolean
        fun notifyInvalidToken()
        fun onError(errorMessage: ErrorMessage, isPairedError: Boolean)
        fun onTaskAttachmentsLoaded(noAttachmentFound: Boolean)
        fun onTaskAttachmentInsertedOrUpdated(position: Int, change: TaskAttachmentChange)
        fun onDownloadTaskAttachmentStarted()
        fun onDownloadTaskAttachmentProgress(progress: Int)
        fun onDownloadTaskAttachmentCompleted(taskAttachment: TaskAttachment)
        fun onDownloadTaskAttachmentError(errorMessage: ErrorMessage)
        fun onDeleteTaskAttachmentError(errorMessage: ErrorMessage)
        fun onIncludeTaskAttachmentError(errorMessage: ErrorMessage, taskAttachment: TaskAttachment)
    }

    private var view: TaskAttachmentsView? = null
    /** The view while its fragment is attached; answers that come later skip it. */
    private val readyView: TaskAttachmentsView? get() = view?.takeIf { it.ready() }
    /**
     * Lets the download thread hand its results back to the main thread, where the list and the
     * view are used.
     */
    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * Holds the latest download only; a second download replaces it, so cancelDownload stops the
     * newest one.
     */
    private var downloadCall: Call<ResponseBody>? = null

    /**
     * Positions sent to the view index into this list.
     */
    val taskAttachments = mutableListOf<TaskAttachment>()
    /**
     * -1 until loadData is called.
     */
    var taskId = -1
        private set

    fun attachView(view: TaskAttachmentsView) {
        this.view = view
    }

    fun loadData(taskId: Int) {
        // Set before the request, so it holds the new id even if loading fails.
        this.taskId = taskId
        api.taskAttachments(taskId).send({ readyView?.onError(it, false) }, { readyView?.notifyInvalidToken() }) { attachments ->
            taskAttachments.clear()
            // Replaced wholesale on success; a null body gives an empty list, reported as no
            // attachments found.
            taskAttachments.addAll(attachments.orEmpty())
            readyView?.onTaskAttachmentsLoaded(taskAttachments.isEmpty())
        }
    }

    /**
     * Returns null for an out-of-range position rather than throwing.
     */
    fun getTaskAttachment(position: Int): TaskAttachment? = taskAttachments.getOrNull(position)

    /**
     * An attachment still uploading cannot be included, even if includable.
     */
    fun canTaskAttachmentBeIncluded(taskAttachment: TaskAttachment): Boolean =
        taskAttachment.includable && !taskAttachment.uploading

    /** Replaces the attachment with the same id, or appends a new one. */
    fun updateTaskAttachment(taskAttachment: TaskAttachment) {
        // Matches by id, since data class equality compares every field; a copy with a new include
        // flag still finds its row.
        val position = taskAttachments.indexOfFirst { it.id == taskAttachment.id }
        if (position >= 0) {
            taskAttachments[position] = taskAttachment
            readyView?.onTaskAttachmentInsertedOrUpdated(position, TaskAttachmentChange.UPDATED)
        } else {
            taskAttachments.add(taskAttachment)
            // After add, lastIndex is the new row; with 3 rows before, it is reported at 3.
            readyView?.onTaskAttachmentInsertedOrUpdated(taskAttachments.lastIndex, TaskAttachmentChange.INSERTED)
        }
    }

    fun include(taskAttachment: TaskAttachment, include: Boolean) {
        // On failure the view gets the attachment as it was before the request, so it can show the
        // old state.
        api.includeAttachment(taskAttachment.id, include).send({ readyView?.onIncludeTaskAttachmentError(it, taskAttachment) }) {
            // A null body changes nothing; otherwise the row with that id is replaced, or appended
            // if it has gone meanwhile.
            it?.let { updated -> updateTaskAttachment(updated) }
        }
    }

    fun delete(taskAttachment: TaskAttachment) {
        api.deleteAttachment(taskAttachment.id).send({ readyView?.onDeleteTaskAttachmentError(it) }) {
            // Looked up again when the answer arrives, since the list may have changed; if the row
            // is already gone nothing is reported.
            val position = taskAttachments.indexOfFirst { it.id == taskAttachment.id }
            if (position >= 0) {
                taskAttachments.removeAt(position)
                readyView?.onTaskAttachmentInsertedOrUpdated(position, TaskAttachmentChange.REMOVED)
            }
        }
    }

    /** Downloads the attachment at [position] into [directory], reporting progress in percent. */
    fun download(directory: File, position: Int) {
        // The position is resolved now, on the calling thread, so later list changes do not affect
        // which file is fetched.
        val taskAttachment = getTaskAttachment(position) ?: return
        val call = api.download(taskAttachment.id)
        // Stored before the thread starts, so cancelDownload can reach the call at once.
        downloadCall = call
        Thread {
            // Saved under the attachment's name in directory, overwriting any file of that name.
            val target = File(directory, taskAttachment.name)
            try {
                // Blocks this worker thread, as the streamed body needs.
                val response = call.execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Built here on the worker thread, since reading the error body is I/O.
                    val error = errorOf(response)
                    mainThread.post { readyView?.onDownloadTaskAttachmentError(error) }
                    return@Thread
                }
                // Only a file on its way opens the progress dialog; a refused one shows just its error.
                mainThread.post { if (!call.isCanceled) readyView?.onDownloadTaskAttachmentStarted() }
                // contentLength is -1 when unknown; progress then stays 0 until the completion
                // post.
                val length = body.contentLength()
                var copied = 0L
                var lastProgress = -1
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // 4096 of 16384 bytes gives 25; multiplying first keeps whole-percent
                            // precision in integer math.
                            val progress = if (length > 0) (copied * 100 / length).toInt() else 0
                            // Posts only when the whole percent changes, so at most 101 posts for
                            // a known length instead of one per buffer.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                // The cancel check runs on the main thread when the post executes,
                                // not when it is queued.
                                mainThread.post { if (!call.isCanceled) readyView?.onDownloadTaskAttachmentProgress(progress) }
                            }
                        }
                    }
                }
                // A download cancelled after its last byte keeps no file either.
                mainThread.post { if (call.isCanceled) target.delete() else readyView?.onDownloadTaskAttachmentCompleted(taskAttachment) }
            } catch (e: IOException) {
                // A partial file is removed; a cancel that breaks the stream also ends here and
                // only cleans up.
                target.delete()
                if (!call.isCanceled) {
                    // Only downloads that were not cancelled are logged and reported.
                    LoggerDelegate.emitter?.invoke(e)
                    mainThread.post { readyView?.onDownloadTaskAttachmentError(errorOf(e)) }
                }
            }
        }.start()
    }

    /** Stops the running download; it reports nothing more. */
    fun cancelDownload() {
        // Cancelling makes the blocking execute or read fail on the worker thread, and queued
        // progress and completion posts check isCanceled and skip; clearing the field makes a
        // second call do nothing.
        downloadCall?.cancel()
        downloadCall = null
    }
}
