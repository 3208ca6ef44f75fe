package com.garmevex.dictate.storage

import android.content.Context

/** Bytes of the app's own files and cache. */
fun calculateUsedStorage(context: Context): Long =
    listOf(context.filesDir, context.cacheDir).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }
