package com.garmevex.dictate.statusbar

import android.content.Context
import java.io.File

/** A status bar colour resource (or a raw colour where one was passed) and whether the bar is light, with dark icons. */
class StatusBarStyle(private val color: Int?, private val lightStatusBar: Boolean) {
    fun color(): Int? = color

    fun isLightStatusBar(): Boolean = lightStatusBar
}

enum class Product {
    DICTATE, STAT, ASDON, CAPPAGH, SSC, BEACON, SPEECH_WRITE, GALWAY_CLINIC;

    companion object {
        /** The build's one flavour, set by the application from its product_flavor setting. */
        var flavor = BEACON

        fun isFlavored(vararg products: Product): Boolean = flavor in products
    }
}

object FeatureFlags {
    /** Whether the recorder-stopped channel alerts with light, sound and vibration. */
    var alerts = true

    fun alertsEnabled(): Boolean = alerts
}

object AttachmentStorage {
    /** The folder that downloaded attachments go to. */
    fun getDirectoryPath(context: Context): String =
        File(context.filesDir, "attachments").apply { mkdirs() }.absolutePath
}
