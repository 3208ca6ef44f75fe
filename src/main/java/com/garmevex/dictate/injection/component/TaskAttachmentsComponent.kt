/*
 * Dagger component for the task attachments screen and its upload service: the Session comes from
 * AppComponent, ApiCalls and its Retrofit and the TaskAttachmentsRouter come from the modules, and
 * the fragment and the service each get new instances.
 */
package com.garmevex.dictate.injection.component

import com.garmevex.dictate.di.component.AppComponent
import com.garmevex.dictate.di.module.ApiCallsModule
import com.garmevex.dictate.di.module.RetrofitCallsModule
import com.garmevex.dictate.injection.module.TaskAttachmentsModule
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.ui.fragment.TaskAttachmentsFragment
import dagger.Component

@Component(
    dependencies = [AppComponent::class],
    modules = [TaskAttachmentsModule::class, ApiCallsModule::class, RetrofitCallsModule::class]
)
interface TaskAttachmentsComponent {
    fun inject(fragment: TaskAttachmentsFragment)

    fun inject(service: TaskAttachmentUploadService)
}
