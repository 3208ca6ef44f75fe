/*
 * Declares the server endpoints as a Retrofit interface and the shared way to send them. send
 * enqueues a call and routes the answer to success, to an invalid-session handler on 401, or to an
 * ErrorMessage. The two errorOf overloads build that ErrorMessage: one reads the server's JSON
 * error body, the other maps a network failure to the app's own codes.
 */
package com.garmevex.dictate.rules.domain.request

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.User
import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** The server's API. */
interface ApiCalls {
    @GET("user")
    fun user(): Call<User>

    /** Changes the named user settings (notifyPendingApproval, confirmUploadEnabled, contactEmailAddress). */
    @PATCH("user/settings")
    fun updateSettings(@Body changes: Map<String, @JvmSuppressWildcards Any>): Call<User>

    /**
     * Gson turns the map into a JSON object; the answer carries no body, so send hands null to
     * onSuccess.
     */
    @PUT("user/device")
    fun syncDevice(@Body device: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * One multipart file part; the server answers with the updated user.
     */
    @Multipart
    @POST("user/signature")
    fun uploadSignature(@Part file: MultipartBody.Part): Call<User>

    @PUT("user/security-pin")
    fun setSecurityPin(@Body pin: Map<String, String>): Call<User>

    @DELETE("user/security-pin")
    fun removeSecurityPin(): Call<User>

    @POST("logout")
    fun logout(): Call<Void>

    @GET("tasks/{taskId}/attachments")
    fun taskAttachments(@Path("taskId") taskId: Int): Call<List<TaskAttachment>>

    @Streaming
    @GET("attachments/{id}/file")
    fun download(@Path("id") id: String): Call<ResponseBody>

    /**
     * The id and include flag go in the query string, the file as the only multipart part.
     */
    @Multipart
    @POST("tasks/{taskId}/attachments")
    fun upload(
        @Path("taskId") taskId: Int,
        @Query("id") id: String,
        @Query("include") include: Boolean,
        @Part file: MultipartBody.Part
    ): Call<TaskAttachment>

    @DELETE("attachments/{id}")
    fun deleteAttachment(@Path("id") id: String): Call<Void>

    @PUT("attachments/{id}/include")
    fun includeAttachment(@Path("id") id: String, @Query("include") include: Boolean): Call<TaskAttachment>
}

/** The server's error answer, or the app's own code: 602 time-out, 601 no connection, 600 unknown. */
fun errorOf(response: Response<*>): ErrorMessage {
    // The error body can be read once; an IOException while reading gives null, which ends in the
    // generic error.
    val body = try { response.errorBody()?.string() } catch (e: IOException) { null }
    // fromJson returns null for a null body and throws JsonSyntaxException, a RuntimeException,
    // for malformed JSON; both end as null here.
    val error = try { Gson().fromJson(body, ErrorMessage::class.java) } catch (e: RuntimeException) { null }
    // A 500 answered with an HTML page gives ErrorMessage(600, "Internal Server Error"), the HTTP
    // reason phrase.
    return error ?: ErrorMessage(600, response.message())
}

/**
 * SocketTimeoutException is an IOException, so its branch must come first or time-outs would read
 * as 601.
 */
fun errorOf(failure: Throwable): ErrorMessage = when (failure) {
    is SocketTimeoutException -> ErrorMessage(602, failure.message ?: "")
    is IOException -> ErrorMessage(601, failure.message ?: "")
    else -> ErrorMessage(600, failure.message ?: "")
}

/**
 * Sends the call; the callbacks run on the main thread. A 401 answer means the session is no
 * longer valid: it goes to [onInvalidToken] where one is given, else to [onError].
 */
fun <T> Call<T>.send(onError: (ErrorMessage) -> Unit, onInvalidToken: (() -> Unit)? = null, onSuccess: (T?) -> Unit) {
    // enqueue returns at once; the callbacks run on the executor given in RetrofitCallsModule.
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            when {
                // Any 2xx is success; the body may be null, as for Call<Void> or an empty 204.
                response.isSuccessful -> onSuccess(response.body())
                // Without onInvalidToken a 401 is parsed like any other error.
                response.code() == 401 && onInvalidToken != null -> onInvalidToken()
                else -> onError(errorOf(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A cancelled call fails too; it is dropped so that a cancel reports nothing.
            if (!call.isCanceled) onError(errorOf(t))
        }
    })
}
