package com.garmevex.dictate

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.ui.activity.MainActivity
import com.garmevex.dictate.ui.fragment.DownloadErrorDialogRunnable
import com.garmevex.dictate.ui.fragment.TaskAttachmentsFragment
import com.garmevex.stub.StubServer
import java.io.File
import java.io.FilterInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TaskAttachmentsTest : AppTest() {
    private val list = R.id.attachmentsRecyclerView

    @Before
    fun mimeTypes() {
        val types = shadowOf(MimeTypeMap.getSingleton())
        for ((extension, type) in listOf("pdf" to "application/pdf", "txt" to "text/plain", "mp3" to "audio/mpeg", "jpg" to "image/jpeg")) {
            types.addExtensionMimeTypeMapping(extension, type)
        }
    }

    /** FileProvider keeps its roots in a static cache, which outlives each test's data folder. */
    @Before
    fun forgetFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Opens a row's options dialog through its own button and waits briefly before the caller
     * reads the dialog.
     */
    private fun options(position: Int) {
        row(list, position).findViewById<android.view.View>(R.id.optionsButton).performClick()
        settle(300)
    }

    /**
     * One name per adapter item in list order, so whole lists can be compared, including their
     * order.
     */
    private fun names() = (0 until activity.findViewById<RecyclerView>(list).adapter!!.itemCount)
        .map { row(list, it).findViewById<TextView>(R.id.nameTextView).text.toString() }

    /**
     * Downloads are expected under filesDir/attachments, keeping the attachment's name.
     */
    private fun downloaded(name: String) = File(activity.filesDir, "attachments/$name")

    /** Answers the file picker with a file of the given name and bytes, as Android would; [piped] from a provider whose stream has nothing buffered. */
    private fun pick(name: String, bytes: ByteArray, piped: Boolean = false) {
        // The add button starts the picker for a result; that request is taken from the shadow
        // activity and answered with a content URI.
        click(R.id.addAttachmentButton, 600)
        val request = shadowOf(activity).nextStartedActivityForResult
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        // The normal case shares the cache file through the app's .files FileProvider authority.
        // The piped case uses a made-up content URI whose stream reports available() as 0, so any
        // code that trusts available() sees nothing.
        val uri = if (!piped) FileProvider.getUriForFile(activity, activity.packageName + ".files", file) else Uri.parse("content://docs/$name")
            .also { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { object : FilterInputStream(file.inputStream()) { override fun available() = 0 } } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle(600)
    }

    /** Runs the upload service that the screen started, as Android would. */
    private fun runUploadService() {
        val intent = shadowOf(activity.application).nextStartedService
        // Robolectric records started services but does not run them, so the intent is taken and
        // onStartCommand is called with flags 0 and start id 1.
        Robolectric.buildService(TaskAttachmentUploadService::class.java, intent).create().startCommand(0, 1)
        settle(2000)
    }

    /**
     * The upload notification is looked up by a fixed tag and id; its title tells success from
     * failure.
     */
    private fun uploadNotification() = shadowOf(activity.getSystemService(NotificationManager::class.java))
        .getNotification("com.garmevex.dictate", 729).extras.getString("android.title")

    @Test
    fun aFailedUploadIsNotified() {
        launch("dictate://tasks/42/attachments")
        // Only the upload POST fails, so the pick and the service start still happen and the
        // failure reaches the notification.
        server.failing.add("POST tasks/{}/attachments")
        pick("notes.txt", "Call back".toByteArray())
        runUploadService()
        assertEquals("Upload failed", uploadNotification())
    }

    @Test
    fun listsWarnsAndRefreshes() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dictate://tasks/42/attachments"))
        launch(link.dataString)
        // The link must resolve to MainActivity through the package manager, as Android would
        // route it.
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals(listOf("scan.png", "referral.pdf", "lab-results.pdf"), names())
        // Rows show the name, the upper-case type, the size in bytes and, when set, included.
        assertTrue(text().contains("scan.png\nPNG · 156 B\nOptions\nreferral.pdf\nPDF · 15 B · included"))
        launch("dictate://tasks/7/attachments")
        // Task 7 is empty and task 99 fails to load; once the server holds a list for 99, tapping
        // the warning reloads it.
        assertTrue(text().contains("No attachment found\n\nTap to refresh"))
        launch("dictate://tasks/99/attachments")
        assertTrue(text().contains("The attachments could not be loaded"))
        server.tasks[99] = mutableListOf(StubServer.Attachment("b1", "x-ray.png", "png", false, false, StubServer.png()))
        click(R.id.warningTextView)
        assertEquals(listOf("x-ray.png"), names())
    }

    @Test
    fun downloadsOpenImagesOnly() {
        launch("dictate://tasks/42/attachments")
        // Only the image opens a viewer: scan.png starts ACTION_VIEW, referral.pdf is saved but
        // opens nothing, and lab-results.pdf is refused with the quarantine text.
        row(list, 0).performClick()
        settle()
        assertTrue(downloaded("scan.png").readBytes().contentEquals(StubServer.png()))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        row(list, 1).performClick()
        settle()
        assertTrue(downloaded("referral.pdf").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
        row(list, 2).performClick()
        settle()
        assertTrue(alertText().contains("The download failed\nThe file is in quarantine and can't be downloaded."))
        // The error dialog must be the only one still showing.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun aCancelledDownloadKeepsNothing() {
        // 32 shl 20 is 33,554,432 bytes, large enough that the download can be cancelled part way.
        server.tasks[7]!!.add(StubServer.Attachment("b2", "still.png", "png", false, false, ByteArray(32 shl 20)))
        launch("dictate://tasks/7/attachments")
        row(list, 0).performClick()
        // The progress dialog opens once the file is on its way: cancel it while the file still comes.
        repeat(5000) { if (ShadowDialog.getShownDialogs().none { it.isShowing }) shadowOf(Looper.getMainLooper()).runOneTask().also { Thread.sleep(1) } }
        // Cancelling must leave no partial file, start no viewer and leave no dialog open.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertFalse(downloaded("still.png").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun errorDialogTextsByCode() {
        launch("dictate://tasks/42/attachments")
        val fragment = screen<TaskAttachmentsFragment>()
        for ((code, shown) in listOf(
            26951572 to "The file is in quarantine and can't be downloaded.", 90154522 to "The file is in quarantine and can't be downloaded.",
            74125313 to "The file could not be read on the server.", 600 to "Unknown error (600)", 601 to "No internet connection",
            602 to "The connection timed out", 429 to "Slow down", 500 to "Slow down\nError code: 500"
        )) {
            // The runnable is built and run directly for each code. The three large codes give
            // fixed file texts, and 600 to 602, 429 and 500 behave as on the settings screen.
            DownloadErrorDialogRunnable(fragment, ErrorMessage(code, "Slow down")).run()
            assertTrue(alertText(), alertText().contains("The download failed\n$shown\nCancel"))
            alert().dismiss()
        }
    }

    @Test
    fun pickedFilesAreCheckedAndUploaded() {
        launch("dictate://tasks/42/attachments")
        // A text file uploads at once; a PDF first asks about inclusion, and the positive answer
        // uploads it with include set.
        pick("notes.txt", "Call back on Monday".toByteArray())
        runUploadService()
        assertEquals("notes.txt", names().last())
        assertEquals("Attachment uploaded", uploadNotification())
        pick("report.pdf", "%PDF-1.4".toByteArray())
        assertTrue(alertText().contains("This PDF file can be included in the document."))
        press(DialogInterface.BUTTON_POSITIVE)
        runUploadService()
        assertTrue(server.tasks[42]!!.last().include)
        assertTrue(text().contains("report.pdf\nPDF · 8 B · included"))
        // Each pick is refused before upload: mp3 is not an allowed type, zero bytes is empty, and
        // 15 × 1024 × 1024 = 15,728,640 bytes is too big.
        for ((name, size, shown) in listOf(
            Triple("voice.mp3", 100, "File type not allowed"), Triple("empty.txt", 0, "The file is empty"),
            Triple("big.txt", 15 * 1024 * 1024, "The file is too big")
        )) {
            pick(name, ByteArray(size))
            assertTrue(alertText().startsWith(shown))
            alert().dismiss()
        }
        // The 3 starting attachments plus the 2 uploads make 5, and the refused picks started no
        // service.
        assertEquals(5, server.tasks[42]!!.size)
        assertEquals(null, shadowOf(activity.application).nextStartedService)
        // The piped pick must still upload, though its stream reports nothing available.
        pick("letter.txt", "Dear Ann".toByteArray(), piped = true)
        runUploadService()
        assertEquals("letter.txt", names().last())
    }

    @Test
    fun cameraPhotosAreUploaded() {
        launch("dictate://tasks/42/attachments")
        // The camera button asks first and is answered positively. The camera intent carries an
        // EXTRA_OUTPUT URI, which the test fills with PNG bytes and returns with RESULT_OK and no
        // data.
        click(R.id.openCameraButton, 600)
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(StubServer.png()) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        settle(600)
        runUploadService()
        // The upload is named with .jpg and carries exactly the bytes that were written.
        assertTrue(names().last().endsWith(".jpg"))
        assertTrue(server.tasks[42]!!.last().bytes.contentEquals(StubServer.png()))
    }

    @Test
    fun rowOptionsIncludeOnlyWhenIncludable() {
        launch("dictate://tasks/42/attachments")
        // Row 1 (referral.pdf, included) offers Exclude and Delete; the first item turns include
        // off on the server and drops included from the row.
        options(1)
        assertTrue(alertText().contains("Exclude from the document\nDelete"))
        alert().listView.performItemClick(null, 0, 0)
        settle()
        assertFalse(server.tasks[42]!![1].include)
        assertTrue(text().contains("referral.pdf\nPDF · 15 B\n"))
        server.failing.add("PUT attachments/{}/include")
        // With the include PUT failing, the same item shows the include error with the server's
        // busy text.
        options(1)
        alert().listView.performItemClick(null, 0, 0)
        settle()
        assertTrue(alertText().contains("The attachment could not be included\nThe server is busy"))
        alert().dismiss()
        // Row 0 (scan.png) offers only Delete, so item 0 deletes it; row 0 is then referral.pdf,
        // whose item 1 is Delete, and it fails with DELETE failing.
        options(0)
        assertEquals(1, alert().listView.count)
        alert().listView.performItemClick(null, 0, 0)
        settle()
        assertEquals(listOf("referral.pdf", "lab-results.pdf"), names())
        server.failing.add("DELETE attachments/{}")
        options(0)
        alert().listView.performItemClick(null, 1, 0)
        settle()
        assertTrue(alertText().contains("The attachment could not be deleted"))
    }

    @Test
    fun backReturnsToTheOpeningScreen() {
        launch()
        // Reached from settings by navigation with taskId 42 rather than by a link, so back has a
        // screen to return to.
        navController.navigate(R.id.taskAttachmentsFragment, bundleOf("taskId" to 42))
        settle()
        options(1)
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<android.widget.ImageButton>().first().performClick()
        // Include is tapped as the screen is left, so its answer comes after.
        alert().listView.performItemClick(null, 0, 0)
        settle()
        // Settings must be current, even though the include answer arrives after the screen was
        // left.
        assertEquals(R.id.settingsFragment, navController.currentDestination!!.id)
    }
}
