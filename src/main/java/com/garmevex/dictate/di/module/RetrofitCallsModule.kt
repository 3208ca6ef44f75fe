/*
 * Builds the Retrofit behind ApiCalls: an OkHttp client that adds a bearer token header to every
 * request, the Session's base URL, Gson conversion, and callbacks delivered on the main thread.
 */
package com.garmevex.dictate.di.module

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.request.Session
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class RetrofitCallsModule {
    @Provides
    fun retrofit(session: Session): Retrofit {
        // Every call carries the signed-in session.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${session.token}").build())
            }
            .build()
        // Enqueued calls, including those sent through send, post their callbacks here, so views
        // can be touched from them directly.
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(session.baseUrl)
            .client(client)
            .callbackExecutor { mainThread.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
