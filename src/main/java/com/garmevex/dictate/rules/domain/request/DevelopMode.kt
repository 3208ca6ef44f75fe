package com.garmevex.dictate.rules.domain.request

/** Whether the app talks to a development server; off unless a developer turns it on. */
class DevelopMode private constructor() {
    var enabled = false

    companion object {
        private val instance = DevelopMode()

        fun getInstance(): DevelopMode = instance
    }
}

/** The label shown beside the version while develop mode is on. */
fun checkDevelopMode(): String = if (DevelopMode.getInstance().enabled) "develop" else ""
