/*
 * Sets up the process once: a Dagger graph built lazily around one Session, errors that the code
 * catches sent to Logcat, and the product flavor parsed from a string resource.
 */
package com.garmevex.dictate

import android.app.Application
import android.util.Log
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.di.component.AppComponent
import com.garmevex.dictate.di.component.DaggerAppComponent
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.request.Session
import com.garmevex.dictate.statusbar.Product

class DictateApplication : Application() {

    val appComponent: AppComponent by lazy {
        DaggerAppComponent.builder().session(Session(this)).build()
    }

    override fun onCreate() {
        super.onCreate()
        LoggerDelegate.emitter = { Log.e("Dictate", it.message, it) }
        // valueOf throws IllegalArgumentException, and so stops the start, unless the resource
        // text equals a Product constant name exactly.
        Product.flavor = Product.valueOf(getString(R.string.product_flavor))
    }
}
