package com.garmevex.dictate.di.component

import android.content.Context
import com.garmevex.dictate.rules.domain.request.Session
import dagger.BindsInstance
import dagger.Component
/** Unscoped: the one Session comes in through the builder, so every screen shares it. */
@Component
interface AppComponent {
    fun context(): Context

    fun session(): Session

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun context(context: Context): Builder

        @BindsInstance
        fun session(session: Session): Builder

        fun build(): AppComponent
    }
}
