package com.garmevex.dictate.common.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.fragment.app.Fragment
import java.io.File

/** Implemented by screens that handle the back key themselves; false means it was handled. */
interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}

fun appVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

/** A forced dark mode needs Android 10 or later. */
fun isDarkModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

/** Stand-in for the Intercom SDK, which is not part of this build: available unless turned off. */
var intercomAvailable = true

fun isIntercomAvailable(): Boolean = intercomAvailable

/** Stand-in for the analytics service, which is not part of this build: it only logs the screen. */
fun trackScreen(activity: Activity, screenName: String) {
    Log.d("Analytics", "${activity.javaClass.simpleName}: $screenName")
}

/** Writes the bitmap as PNG into the cache and hands the file on. */
fun Fragment.saveBitmapToFile(bitmap: Bitmap, onSaved: (File) -> Unit) {
    val file = File(requireContext().cacheDir, "signature.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    onSaved(file)
}
