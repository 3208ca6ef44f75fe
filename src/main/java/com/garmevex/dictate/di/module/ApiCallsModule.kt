/*
 * Creates the ApiCalls implementation from the Retrofit the component supplies, a new one for each
 * request.
 */
package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.request.ApiCalls
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit

@Module
class ApiCallsModule {
    @Provides
    fun apiCalls(retrofit: Retrofit): ApiCalls = retrofit.create(ApiCalls::class.java)
}
