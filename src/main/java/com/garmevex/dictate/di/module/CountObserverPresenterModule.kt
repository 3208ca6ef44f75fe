package com.garmevex.dictate.di.module

import com.garmevex.dictate.common.navigation.SettingsRouter
import dagger.Module
import dagger.Provides

/** What the settings screen observes besides its presenters: the router of its sub-screens. */
@Module
class CountObserverPresenterModule {
    @Provides
    fun settingsRouter(): SettingsRouter = SettingsRouter()
}
