// The README's start: runs the app under Robolectric (the host) against the stub server, opens
// the settings screen, the attachments of task 42 and the three dialogs, and leaves what each
// shows under target/run/ as NAME.txt and NAME.png.
package com.garmevex.stub

import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ui.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {
    private val out = File(System.getProperty("dictate.out", "target/run"))

    @Test
    fun run() {
        val server = StubServer().start()
        System.setProperty("dictate.server", server.url)
        try {
            val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.waitFor { (settings.findViewById<RecyclerView>(R.id.settingsRecyclerView)?.childCount ?: 0) > 0 }
            Host.save(settings, "settings", out)

            // The link opens the activity that the package manager resolves it to, as Android would.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dictate://tasks/42/attachments"))
            val opener = Class.forName(settings.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            val attachments = Robolectric.buildActivity(opener.asSubclass(MainActivity::class.java), intent).setup().get()
            Host.waitFor { (attachments.findViewById<RecyclerView>(R.id.attachmentsRecyclerView)?.childCount ?: 0) > 0 }
            Host.save(attachments, "attachments", out)

            val navController = (attachments.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
            for ((name, destination, arguments) in listOf(
                Triple("dialog-approve", R.id.confirmApproveRejectDialog, bundleOf("Approve" to true)),
                Triple("dialog-delete", R.id.confirmApproveRejectDialog, bundleOf("Approve" to false)),
                Triple("dialog-loading", R.id.loadingDialog, null),
                Triple("dialog-permissions", R.id.permissionsDefaultDialog, bundleOf("showOpenSettings" to true))
            )) {
                navController.navigate(destination, arguments)
                Host.later(100)
                Host.save(attachments, name, out)
                navController.popBackStack()
                Host.later(100)
            }
            println("The screens are in ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
