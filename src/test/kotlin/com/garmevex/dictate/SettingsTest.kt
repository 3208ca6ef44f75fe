/*
 * Drives the settings screen through the AppTest base class and its server: each test launches the
 * activity, taps rows of the settings list by adapter position, and checks both the screen text
 * and what the server or the preferences recorded. Rows are reached by position, so which row a
 * number hits depends on the rows that the server's settings hide. The small helpers below wrap
 * the lookups that the tests repeat.
 */
package com.garmevex.dictate

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.util.intercomAvailable
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.ui.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private val list = R.id.settingsRecyclerView

    /**
     * Clicks the SwitchCompat inside the row at the given list position, then calls settle at
     * once, because every caller reads the server's state right after the tap.
     */
    private fun toggle(position: Int) {
        row(list, position).findViewById<SwitchCompat>(R.id.toggleSwitch).performClick()
        settle()
    }

    /**
     * Takes the button from the last row (itemCount - 1), so it is found however many rows above
     * it are hidden; the !! fails the test if the list has no adapter yet.
     */
    private fun logoutButton() = row(list, activity.findViewById<RecyclerView>(list).adapter!!.itemCount - 1).findViewById<android.view.View>(R.id.button)

    /**
     * Reads forceDarkMode from the AppSettings preferences, giving false when it was never
     * written, so the dark-mode switch is checked where its value is stored rather than on screen.
     */
    private fun darkMode() = activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("forceDarkMode", false)

    /**
     * The signed-out state is recognised only by this text on the screen.
     */
    private fun signedOut() = text().contains("Sign-in is not part of this build")

    @Test
    fun loadsTheUserAndRefreshesOnSwipe() {
        launch()
        assertTrue(text().contains("ann.smith@example.com\nContact e-mail\nConfigure"))
        assertTrue(text().contains("Chat with support"))
        // The app reports its version with the device it registers on the server, and the test
        // pins the value it expects.
        assertEquals("1.16.2", server.device!!["appVersion"])
        server.settings.addProperty("contactEmailAddress", "desk@clinic.example")
        // Calls loadSettings(true) on the fragment's presenter instead of swiping; the contact
        // e-mail that was just added to the server's settings must then appear in the list.
        screen<SettingsFragment>().settingsPresenter.loadSettings(true)
        settle()
        assertTrue(text().contains("Contact e-mail\ndesk@clinic.example"))
    }

    @Test
    fun aLoadErrorOrAnEndedSessionOpensTheLogin() {
        // With GET user failing, the very first load errors and the screen must end up signed out.
        server.failing.add("GET user")
        launch()
        assertTrue(signedOut())
        server.failing.clear()
        launch()
        // Clearing the server's sessions ends the session without the app knowing, so the logout
        // meets an ended session; that must still sign out, and a fresh launch stays signed out.
        server.sessions.clear()
        logoutButton().performClick()
        settle()
        assertTrue(signedOut())
        launch()
        assertTrue(signedOut())
    }

    @Test
    fun togglesAreSavedOnTheServer() {
        launch()
        // In the default layout, position 5 is the pending-approval switch (on at first, so the
        // tap turns it off), 15 is confirm upload and 14 is dark mode, as the assertion after each
        // tap shows.
        toggle(5)
        assertFalse(server.settings.get("notifyPendingApproval").asBoolean)
        toggle(15)
        assertTrue(server.user.get("confirmUploadEnabled").asBoolean)
        toggle(14)
        assertTrue(darkMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is static and process-wide, so it is set back here; otherwise
        // dark mode would carry into the tests that run later.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    @Test
    fun rowPositionsFollowTheHiddenRows() {
        // No PIN and none allowed: the PIN row goes, dark mode is 13 and confirm upload 14.
        server.settings.addProperty("allowSecurityPin", false)
        launch()
        toggle(14)
        assertTrue(server.user.get("confirmUploadEnabled").asBoolean)
        assertFalse(darkMode())
        // Intercom off as well: both move up one more.
        server.settings.addProperty("intercomEnabled", false)
        // intercomAvailable is a top-level variable that every test shares, so the finally block
        // puts it back even when an assertion fails.
        intercomAvailable = false
        try {
            launch()
            // With both rows hidden, confirm upload sits at 13. It was switched on at 80 and
            // server.user keeps its state across launches, so this second tap must turn it off
            // again.
            toggle(13)
            assertFalse(server.user.get("confirmUploadEnabled").asBoolean)
            assertFalse(text().contains("Chat with support"))
        } finally {
            intercomAvailable = true
        }
    }

    @Test
    fun priorityTextForEachRange() {
        // Value 4 shows its label, while 0 and 5 on either side both fall back to the placeholder.
        for ((priority, shown) in listOf(0 to "Select priority", 4 to "Urgent", 5 to "Select priority")) {
            server.user.addProperty("priority", priority)
            launch()
            // The trailing newline makes the match end where the value's own view ends, so a
            // longer text that only starts with the expected value does not pass.
            assertTrue(text().contains("Priority\n$shown\n"))
        }
    }

    @Test
    fun errorDialogTextsByCode() {
        launch()
        val fragment = screen<SettingsFragment>()
        for ((code, shown) in listOf(
            600 to "Unknown error (600)", 601 to "No internet connection", 602 to "The connection timed out",
            429 to "Slow down", 500 to "Slow down\nError code: 500"
        )) {
            // Called directly, so no failing request is needed. Codes 600 to 602 show fixed texts
            // in place of the message, 429 shows the message alone, and 500 shows the message
            // followed by an Error code line.
            fragment.showUserLogoutError(ErrorMessage(code, "Slow down"))
            settle()
            // alertText() is also passed as the failure message, so a failing check prints the
            // whole dialog.
            assertTrue(alertText(), alertText().contains("An error happened\n$shown\nCancel\nTry again"))
            alert().dismiss()
        }
    }

    @Test
    fun logoutRetriesAfterAnError() {
        launch()
        // Only the logout POST fails, and the dialog shows 503; once the failure is cleared,
        // tryAgain must repeat the logout, which empties the server's sessions and signs out.
        server.failing.add("POST logout")
        logoutButton().performClick()
        settle()
        assertTrue(alertText().contains("The server is busy\nError code: 503"))
        server.failing.clear()
        tryAgain()
        assertTrue(server.sessions.isEmpty())
        assertTrue(signedOut())
    }

    @Test
    fun contactMailIsSavedAndShown() {
        launch()
        // A toggle tapped as the contact e-mail opens: its answer comes after the list is gone.
        val toggleSwitch = row(list, 5).findViewById<SwitchCompat>(R.id.toggleSwitch)
        row(list, 8).performClick()
        toggleSwitch.performClick()
        settle()
        val field = activity.findViewById<EditText>(R.id.contactMailEditText)
        // A blank entry does not leave the form: after save, contactMailFragment is still the
        // current destination.
        field.setText(" ")
        click(R.id.saveButton)
        assertEquals(R.id.contactMailFragment, navController.currentDestination!!.id)
        field.setText("nomail")
        // The server, not the form, rejects nomail, and the dialog carries its 422. Retrying
        // against a failing PATCH then shows the busy text instead.
        click(R.id.saveButton, 2500)
        assertTrue(alertText().contains("Not an e-mail address\nError code: 422"))
        server.failing.add("PATCH user/settings")
        tryAgain()
        settle(1000)
        assertTrue(alertText().contains("The server is busy"))
        server.failing.clear()
        // The form is opened again from row 8, a real address is saved, and the list row then
        // shows it.
        row(list, 8).performClick()
        settle()
        activity.findViewById<EditText>(R.id.contactMailEditText).setText("desk@clinic.example")
        click(R.id.saveButton, 2500)
        assertTrue(alertText().contains("Contact e-mail saved"))
        assertTrue(text().contains("Contact e-mail\ndesk@clinic.example"))
    }

    @Test
    fun signatureIsDrawnAndUploaded() {
        launch()
        // The first upload fails so that the retry path is covered; the bytes sent on tryAgain are
        // decoded, and the image must be exactly as wide as the pad.
        server.failing.add("POST user/signature")
        row(list, 9).performClick()
        settle()
        val pad = activity.findViewById<android.view.View>(R.id.signaturePad)
        val time = SystemClock.uptimeMillis()
        // One stroke of down, move and up, from (10, 5) through (100, 100) wait (200, 100) to
        // (300, 150), since y is x / 2, all stamped with one time, so the pad has a line to save.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 300f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, x / 2, 0))
        }
        click(R.id.saveButton, 2500)
        assertTrue(alertText().contains("The server is busy"))
        server.failing.clear()
        tryAgain()
        val signature = BitmapFactory.decodeByteArray(server.signature, 0, server.signature!!.size)
        assertEquals(pad.width, signature.width)
    }

    @Test
    fun securityPinIsRegisteredAndRemoved() {
        launch()
        row(list, 10).performClick()
        settle()
        // The PIN is stored on the server user and the app returns to the list; opening row 10
        // again offers removal, which sets the PIN to JSON null and confirms it with a dialog.
        activity.findViewById<EditText>(R.id.pinEditText).setText("4711")
        click(R.id.saveButton)
        assertEquals("4711", server.user.get("securityPin").asString)
        assertEquals(R.id.settingsFragment, navController.currentDestination!!.id)
        row(list, 10).performClick()
        settle()
        click(R.id.removePinButton)
        assertTrue(server.user.get("securityPin").isJsonNull)
        assertTrue(alertText().contains("Your PIN has been removed."))
    }

    @Test
    fun upAndBackLeaveTheScreen() {
        launch()
        // The home item is fed in as a RoboMenuItem; both up and the back press must finish the
        // activity.
        screen<SettingsFragment>().onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
        launch()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
