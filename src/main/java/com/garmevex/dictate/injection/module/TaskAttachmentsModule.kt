/*
 * Provides a new TaskAttachmentsRouter for each injection, since the provider has no scope.
 */
package com.garmevex.dictate.injection.module

import com.garmevex.dictate.view.navigation.TaskAttachmentsRouter
import dagger.Module
import dagger.Provides

@Module
class TaskAttachmentsModule {
    @Provides
    fun taskAttachmentsRouter(): TaskAttachmentsRouter = TaskAttachmentsRouter()
}
