/*
 * Shows a fixed error on a TextInputLayout when its text ends up empty after an edit; each change
 * clears the error first, and the emptiness check runs afterwards.
 */
package com.galnetix.fmd.fragment.dumpster

import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher

class VerifyTextWatcher(val layout: TextInputLayout, private val errorString: String) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        if (editable.toString().isEmpty()) layout.error = errorString
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        layout.error = ""
    }
}
