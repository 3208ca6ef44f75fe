/*
 * Shows a signature pad and posts its drawing under TAG when Save is pressed. Cancel posts null
 * under the same TAG.
 */
package com.garmevex.dictate.ui.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.navigation.setResult
import com.garmevex.dictate.ui.view.custom.SignaturePadView

/** A pad to sign on: save hands the drawing to the settings screen, cancel hands null. */
class SignatureFragment : BaseFragment() {

    override fun getLayoutResId(): Int = R.layout.fragment_signature

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pad = view.findViewById<SignaturePadView>(R.id.signaturePad)
        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            // The bitmap has the pad's current size, drawn on white.
            setResult(TAG, pad.toBitmap())
        }
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            // The type argument is spelled out because a bare null gives no type to infer.
            setResult<Bitmap?>(TAG, null)
        }
    }

    companion object {
        val TAG: String = SignatureFragment::class.java.name
    }
}
