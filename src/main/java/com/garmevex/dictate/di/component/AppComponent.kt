package com.garmevex.dictate.di.component

import com.garmevex.dictate.rules.domain.request.Session
import dagger.BindsInstance
import dagger.Component

/** Unscoped: the one Session comes in through the builder, so every screen shares it. */
@Component
interface AppComponent {
    fun session(): Session

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun session(session: Session): Builder

        fun build(): AppComponent
    }
}
