/*
 * Tests start from AppTest's launch on the settings screen, as the destination checks show.
 * Dialogs are opened over it with navigate, found as the newest child fragment of the
 * NavHostFragment and tapped by view id. Their answers are read from the savedStateHandle of the
 * settings back-stack entry. Channel and status-bar checks call the top-level functions directly
 * with the activity, and FeatureFlags.alerts is global, so it is restored in a finally block.
 */
package com.garmevex.dictate

import android.app.NotificationManager
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.notifications.ensureChannel
import com.garmevex.dictate.notifications.showNotification
import com.garmevex.dictate.statusbar.FeatureFlags
import com.garmevex.dictate.statusbar.updateStatusBarColorIfNeeded
import com.garmevex.dictate.ui.dialog.BaseDialog
import com.garmevex.dictate.ui.dialog.ConfirmApproveRejectDialog
import com.garmevex.dictate.ui.dialog.PermissionsDefaultDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notifications, the status bar and the three dialogs, as the launcher activity hosts them. */
class ShellTest : AppTest() {
    /**
     * A getter, read on every access, because the activity changes with each launch().
     */
    private val manager get() = activity.getSystemService(NotificationManager::class.java)

    /**
     * The newest child of the nav host is taken as the open dialog; the cast throws if it is not a
     * BaseDialog.
     */
    private fun dialog(): BaseDialog =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).childFragmentManager.fragments.last() as BaseDialog

    private fun open(destination: Int, arguments: android.os.Bundle? = null) {
        navController.navigate(destination, arguments)
        settle(300)
    }

    private fun tap(id: Int) {
        dialog().requireView().findViewById<View>(id).performClick()
        settle(500)
    }

    /**
     * Gives null when the dialog stored no value under that tag, which is how a cancel is told
     * apart; getBackStackEntry throws if settings is not on the back stack.
     */
    private fun result(tag: String): Boolean? = navController.getBackStackEntry(R.id.settingsFragment).savedStateHandle.get<Boolean>(tag)

    @Test
    fun channelsByTypeAndUnknownTypesThrow() {
        launch()
        // Each type maps to a fixed name and importance, and the default type is spelled with
        // notification in the singular; any other type must throw IllegalArgumentException.
        for ((type, name, importance) in listOf(
            Triple("com.garmevex.notifications.upload", "Uploads", NotificationManager.IMPORTANCE_MIN),
            Triple("com.garmevex.notifications.sync", "Synchronisation", NotificationManager.IMPORTANCE_NONE),
            Triple("com.garmevex.notification.default", "Messages", NotificationManager.IMPORTANCE_DEFAULT),
            Triple("com.garmevex.notifications.recorder", "Recorder", NotificationManager.IMPORTANCE_MIN),
            Triple("com.garmevex.notifications.recorder.stopped", "Recorder stopped", NotificationManager.IMPORTANCE_HIGH),
            Triple("com.garmevex.notifications.monitor", "Monitor", NotificationManager.IMPORTANCE_MIN)
        )) {
            ensureChannel(activity, type)
            assertEquals(name, manager.getNotificationChannel(type).name)
            assertEquals(importance, manager.getNotificationChannel(type).importance)
        }
        assertThrows(IllegalArgumentException::class.java) { ensureChannel(activity, "com.garmevex.notifications.other") }
        val stopped = manager.getNotificationChannel("com.garmevex.notifications.recorder.stopped")
        // Only the recorder-stopped channel gets a vibration pattern and a sound, and the sound
        // URI must end with the raw resource id of recorder_stopped.
        assertArrayEquals(longArrayOf(0, 100, 100, 100, 100, 100), stopped.vibrationPattern)
        assertTrue(stopped.sound.toString().endsWith("/" + R.raw.recorder_stopped))
    }

    @Test
    fun alertsApplyOnlyWhenTheChannelIsFirstCreated() {
        launch()
        val type = "com.garmevex.notifications.recorder.stopped"
        // With alerts off when the channel is first created, turning them on and calling
        // ensureChannel again must not add the vibration, because Android keeps a channel's
        // vibration as first created.
        FeatureFlags.alerts = false
        try {
            ensureChannel(activity, type)
            FeatureFlags.alerts = true
            ensureChannel(activity, type)
            assertNull(manager.getNotificationChannel(type).vibrationPattern)
        } finally {
            FeatureFlags.alerts = true
        }
    }

    @Test
    fun messagesGoToTheDefaultChannel() {
        launch()
        showNotification(activity, "m1", "Dictation approved", "Letter for A. Smith", true, Color.RED)
        // The notification is looked up by the fixed tag and by the id, which is the message key's
        // hashCode.
        val notification = shadowOf(manager).getNotification("com.garmevex.dictate", "m1".hashCode())
        assertEquals("com.garmevex.notification.default", notification.channelId)
        assertEquals("Letter for A. Smith", notification.extras.getString("android.text"))
        assertEquals(Color.RED, notification.color)
        showNotification(activity, "m2", "Title", "Text", false)
        // Without a colour argument the notification colour stays 0.
        assertEquals(0, shadowOf(manager).getNotification("com.garmevex.dictate", "m2".hashCode()).color)
    }

    @Test
    fun statusBarFollowsTheDestination() {
        launch()
        // lightIcons is true exactly when SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is set on the decor
        // view.
        fun check(color: Int, lightIcons: Boolean) {
            assertEquals(color, activity.window.statusBarColor)
            assertEquals(lightIcons, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        }
        fun color(id: Int) = ContextCompat.getColor(activity, id)
        // Settings uses the secondary background with the flag set, the PIN screen uses the dark
        // accent without it, and contact mail and auth use white with it.
        check(color(R.color.colorBackgroundSecondary), true)
        open(R.id.registerSecurityPinFragment)
        check(color(R.color.playAccentDarkColor), false)
        open(R.id.contactMailFragment)
        check(color(R.color.white), true)
        open(R.id.authFragment)
        check(color(android.R.color.white), true)
        // A null destination with an explicit colour applies that colour; after this call with
        // false, the bar is red and the flag is still set.
        activity.updateStatusBarColorIfNeeded(null, Color.RED, false)
        check(Color.RED, true)
    }

    @Test
    fun approveStoresItsResultOnTheOpeningScreen() {
        launch()
        open(R.id.confirmApproveRejectDialog, bundleOf("Approve" to true))
        assertTrue(text().endsWith("Approve document\nDo you want to approve this document?\nCancel\nApprove"))
        tap(R.id.approveButton)
        // Approve stores true under the dialog's tag in the saved state of the settings entry.
        assertEquals(true, result(ConfirmApproveRejectDialog.getTag()))
    }

    @Test
    fun deleteTextsAndCancelFadesOut() {
        launch()
        open(R.id.confirmApproveRejectDialog, bundleOf("Approve" to false))
        assertTrue(text().endsWith("Delete document\nDo you want to delete this document?\nCancel\nDelete"))
        tap(R.id.cancelButton)
        assertEquals(R.id.settingsFragment, navController.currentDestination!!.id)
        // Cancel returns to settings and stores nothing, so result gives null.
        assertNull(result(ConfirmApproveRejectDialog.getTag()))
    }

    @Test
    fun loadingCannotBeDismissedByTheUser() {
        launch()
        open(R.id.loadingDialog)
        // The user cannot cancel it, so only code closes it: dismissWithDelay(0) removes it and
        // settings is current again.
        assertFalse(dialog().isCancelable)
        dialog().dismissWithDelay(0)
        settle(300)
        assertEquals(R.id.settingsFragment, navController.currentDestination!!.id)
    }

    @Test
    fun permissionsSendTheInverseOfShowOpenSettings() {
        launch()
        for ((showOpenSettings, label) in listOf(true to "Open settings", false to "OK")) {
            open(R.id.permissionsDefaultDialog, bundleOf("showOpenSettings" to showOpenSettings))
            assertTrue(text().endsWith("Permissions needed\nThe app needs the microphone and storage to record and keep dictations.\n$label"))
            tap(R.id.okButton)
            // The button sends the opposite of showOpenSettings, so true gives false and false
            // gives true, and the dialog closes back to settings each time.
            assertEquals(!showOpenSettings, result(PermissionsDefaultDialog.getTag()))
            assertEquals(R.id.settingsFragment, navController.currentDestination!!.id)
        }
    }
}
