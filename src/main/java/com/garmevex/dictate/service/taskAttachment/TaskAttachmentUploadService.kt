/*
 * Uploads one file from a content Uri to a task, off the main thread, and reports progress to the
 * rest of the app. The caller starts the service through create, which passes the Uri, the task id
 * and the include flag. Each onStartCommand starts its own thread that calls upload and then stops
 * this start id. upload reads the file into memory and broadcasts a local attachment with a random
 * id. It then posts the file as multipart, broadcasts the server's attachment and shows a
 * notification. Any IOException along the way is logged and ends in the failure notification
 * instead.
 */
package com.garmevex.dictate.service.taskAttachment

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.OpenableColumns
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.DictateApplication
import com.garmevex.dictate.injection.component.DaggerTaskAttachmentsComponent
import com.garmevex.dictate.notifications.showUploadNotification
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.request.ApiCalls
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a file to a task. Local broadcasts on [getBroadcastAction] tell of the start and of the
 * uploaded attachment; a notification tells of the end or the failure.
 */
class TaskAttachmentUploadService : Service() {

    /**
     * Injected in onCreate, which Android runs before any onStartCommand, so upload can use it.
     */
    @Inject
    lateinit var api: ApiCalls

    override fun onCreate() {
        super.onCreate()
        DaggerTaskAttachmentsComponent.builder().appComponent((application as DictateApplication).appComponent).build().inject(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Without a Uri only this start is stopped and nothing is sent. A missing taskId extra arrives
     * as -1. stopSelf(startId) stops the service only if no newer start has come in, so an upload
     * started later is not cut off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = intent?.data
        if (uri == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val taskId = intent.getIntExtra("taskId", -1)
        val include = intent.getBooleanExtra("include", false)
        Thread { upload(taskId, uri, include); stopSelf(startId) }.start()
        return START_NOT_STICKY
    }

    private fun upload(taskId: Int, uri: Uri, include: Boolean) {
        try {
            val name = displayName(uri)
            // The whole file is held in memory. A provider that gives no stream throws here, which
            // leads to the failure notification.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot read $uri")
            val type = contentResolver.getType(uri)
            // The format is the text after the last dot, or empty when there is none: "scan.pdf"
            // gives "pdf" and "notes" gives "". This random id is also the one passed to
            // api.upload.
            val started = TaskAttachment(UUID.randomUUID().toString(), name, name.substringAfterLast('.', ""), bytes.size.toLong(), include, false, true)
            broadcast("TaskAttachmentUploadStarted", started)
            val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type?.toMediaTypeOrNull()))
            // execute() blocks this worker thread. A response with no body, as Retrofit gives for
            // a non-2xx status, is turned into an IOException. Only IOException is caught here.
            val uploaded = api.upload(taskId, started.id, include, part).execute().body() ?: throw IOException("Upload refused")
            broadcast("TaskAttachmentUploaded", uploaded)
            showUploadNotification(this, R.string.attachment_uploaded, R.string.attachment_uploaded_desc)
        } catch (e: IOException) {
            LoggerDelegate.emitter?.invoke(e)
            showUploadNotification(this, R.string.attachment_upload_failed, R.string.attachment_upload_failed_desc)
        }
    }

    /**
     * Uses the provider's display name. It falls back to the Uri's last path segment, then to
     * "attachment", when the query returns null or finds no row.
     */
    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"

    /**
     * Receivers of getBroadcastAction tell the start from the finished upload by the
     * "BroadcastReceiverType" extra.
     */
    private fun broadcast(type: String, taskAttachment: TaskAttachment) {
        val intent = Intent(getBroadcastAction())
            .putExtra("BroadcastReceiverType", type)
            .putExtra(TaskAttachment.TAG, taskAttachment)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        fun getBroadcastAction(): String = "com.garmevex.dictate.TASK_ATTACHMENT_UPLOAD"

        /**
         * The read grant on the intent lets the service open a Uri that belongs to another app's
         * provider.
         */
        fun create(app: Application, taskId: Int, uri: Uri, include: Boolean) {
            val intent = Intent(app, TaskAttachmentUploadService::class.java)
                .setData(uri)
                .putExtra("taskId", taskId)
                .putExtra("include", include)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            app.startService(intent)
        }
    }
}
