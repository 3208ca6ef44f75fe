/*
 * Dagger component for the settings screens: it takes the Session from AppComponent and builds
 * ApiCalls, Retrofit and SettingsRouter from its modules. Unscoped, so every injection gets new
 * instances.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.module.ApiCallsModule
import com.garmevex.dictate.di.module.CountObserverPresenterModule
import com.garmevex.dictate.di.module.RetrofitCallsModule
import com.garmevex.dictate.ui.fragment.RegisterSecurityPinFragment
import com.garmevex.dictate.ui.fragment.SettingsFragment
import dagger.Component

@Component(
    dependencies = [AppComponent::class],
    modules = [ApiCallsModule::class, RetrofitCallsModule::class, CountObserverPresenterModule::class]
)
interface SettingsComponent {
    fun inject(fragment: SettingsFragment)

    fun inject(fragment: RegisterSecurityPinFragment)
}
