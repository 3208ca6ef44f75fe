/*
 * Uploads a signature image as a multipart PNG, saves the user the server returns into the shared
 * Session and reports the outcome to the attached view. The file is kept so retry can upload it
 * again.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.request.ApiCalls
import com.garmevex.dictate.rules.domain.request.Session
import com.garmevex.dictate.rules.domain.request.send
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class SignaturePresenter @Inject constructor(private val api: ApiCalls, private val session: Session) {

    interface SignatureView {
        fun onSignatureUpdateSaved()
        fun onSignatureUpdateError(errorMessage: ErrorMessage)
    }

    private var view: SignatureView? = null
    private var lastSignature: File? = null

    fun attachView(view: SignatureView) {
        this.view = view
    }

    fun updateSignature(signature: File) {
        lastSignature = signature
        // The form field is named file and carries the file's own name; the body streams from disk
        // when the request is written, so the file must still exist then, on retry as well.
        val part = MultipartBody.Part.createFormData("file", signature.name, signature.asRequestBody("image/png".toMediaType()))
        api.uploadSignature(part).send({ view?.onSignatureUpdateError(it) }) { user ->
            session.user = user
            view?.onSignatureUpdateSaved()
        }
    }

    /** Uploads the last signature file again. */
    fun retry() {
        lastSignature?.let { updateSignature(it) }
    }
}
