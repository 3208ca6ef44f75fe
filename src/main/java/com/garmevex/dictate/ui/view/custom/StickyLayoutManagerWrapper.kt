package com.garmevex.dictate.ui.view.custom

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.garmevex.dictate.common.list.adapter.SettingsAdapter

/** The settings list's layout manager: a vertical list of the adapter's rows. */
class StickyLayoutManagerWrapper(context: Context, val adapter: SettingsAdapter) : LinearLayoutManager(context)
