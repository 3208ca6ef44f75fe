// Stand-in for the Kotlin Android Extensions plugin, which a Maven build can't run: the view
// properties that its import of fragment_settings gives SettingsFragment, each a lookup by id.
@file:JvmName("FragmentSettingsViews")

package kotlinx.android.synthetic.main.fragment_settings

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevex.beacon.dictate.R

val Fragment.settingsToolbar: Toolbar get() = requireView().findViewById(R.id.settingsToolbar)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipeRefreshLayout)
val Fragment.settingsRecyclerView: RecyclerView get() = requireView().findViewById(R.id.settingsRecyclerView)
val Fragment.containerErrorView: View get() = requireView().findViewById(R.id.containerErrorView)
val Fragment.progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
val Fragment.warningView: View get() = requireView().findViewById(R.id.warningView)
val Fragment.startViewView: View get() = requireView().findViewById(R.id.startViewView)
