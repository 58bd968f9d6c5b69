package com.galnetix.fmd.custom

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Rewrites the field's digits as a US number while typing: "5551234567" shows as
 * "(555) 123-4567", and a leading country code 1 as "1 (555) 123-4567", forms that
 * Global.getPhoneNumber accepts. Other characters are dropped and extra digits ignored.
 */
class UsPhoneNumberFormatter(private val editText: WeakReference<EditText>) : TextWatcher {

    /**
     * Set while the field is rewritten, so the change this watcher makes is not handled again.
     */
    private var isFormatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (isFormatting || s == null) return

        val formatted = format(s.toString().filter { it.isDigit() })
        if (formatted == s.toString()) return

        isFormatting = true
        editText.get()?.let {
            it.setText(formatted)
            it.setSelection(formatted.length)
        }
        isFormatting = false
    }

    private fun format(allDigits: String): String {
        val builder = StringBuilder()
        var digits = allDigits
        if (digits.startsWith("1")) {
            builder.append("1")
            digits = digits.substring(1)
        }
        digits = digits.take(10)
        if (digits.isNotEmpty()) {
            // The space after a country code comes with the next digit, so backspace can remove it.
            if (builder.isNotEmpty()) builder.append(" ")
            builder.append("(").append(digits.take(3))
        }
        if (digits.length > 3) {
            builder.append(") ").append(digits.substring(3, minOf(6, digits.length)))
        }
        if (digits.length > 6) {
            builder.append("-").append(digits.substring(6))
        }
        return builder.toString()
    }
}
