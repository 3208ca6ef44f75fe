/*
 * Base class for Robolectric tests that drive the whole app from MainActivity. Before each test a
 * new StubServer starts and its URL is set as the "dictate.server" system property; after each
 * test the server stops. launch builds and shows the activity, then settle keeps the app's work
 * running for a time. The other helpers read screen and dialog text, press dialog buttons, click
 * views and fetch list rows.
 */
package com.garmevex.dictate

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ui.activity.MainActivity
import com.garmevex.stub.Host
import com.garmevex.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Runs the app from its launcher activity against a fresh stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
abstract class AppTest {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServer() {
        server = StubServer().start()
        // Set before any launch, so the app under test can be pointed at this server.
        System.setProperty("dictate.server", server.url)
    }

    @After
    fun stopServer() = server.stop()

    fun launch(link: String? = null) {
        // A link opens the app as an ACTION_VIEW of that Uri. Without a link it is a plain
        // ACTION_MAIN start.
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        // setup() moves the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /** Lets the app's calls and delayed work run for [millis] ms of both clocks. */
    fun settle(millis: Long = 1200) {
        // Loops by wall-clock time, sleeping 15 ms per pass, so the default 1200 ms gives at most
        // 80 passes.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Host.later(25)
            Thread.sleep(15)
        }
    }

    val navController: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    /**
     * The cast is unchecked, so asking for the wrong fragment type only fails where the caller
     * uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> screen(): T =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment as T

    fun text(): String = Host.screen(activity)

    /**
     * Takes the latest dialog still showing. It throws NoSuchElementException when no dialog is
     * showing.
     */
    fun alert(): AlertDialog = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog

    fun alertText(): String = Host.texts(alert().window!!.decorView).joinToString("\n")

    fun press(button: Int) {
        // Settles after the click, so the work the button starts has run before the test checks
        // anything.
        alert().getButton(button).performClick()
        settle()
    }

    fun tryAgain() = press(DialogInterface.BUTTON_POSITIVE)

    fun click(id: Int, millis: Long = 1200) {
        activity.findViewById<View>(id).performClick()
        settle(millis)
    }

    /**
     * The row is scrolled to and given time to lay out before its holder is looked up. The !!
     * fails if the row is still not bound.
     */
    fun row(listId: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        list.scrollToPosition(position)
        Host.later(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
