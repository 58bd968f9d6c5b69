/*
 * Shows a dialog whose WebView loads the page named by the tos_resource_path string, and whose Yes
 * and Cancel buttons report to the host activity's tosListener and then dismiss the dialog. The
 * host is reached by casting the activity to DumpsterMainActivity. onResume widens the dialog
 * window to full width.
 */
package com.galnetix.fmd.fragment.common

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button

import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpsterMainActivity

class ToSFragment : DialogFragment() {
    /* Receives the dialog's button events.
    * Each method passes the DialogFragment in case the host needs to query it. */
    interface NoticeDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view returned by onCreateView is set by this point, so the non-null assertions hold.
        this.view!!.findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.tos_resource_path))
        // The listener is told first, then the dialog closes; any other host activity, or a null
        // tosListener, gets only the dismissal.
        this.view!!.findViewById<Button>(R.id.btnYes).setOnClickListener {
            (activity as? DumpsterMainActivity)?.tosListener?.onDialogPositiveClick(this)
            dialog?.dismiss()
        }
        this.view!!.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            (activity as? DumpsterMainActivity)?.tosListener?.onDialogNegativeClick(this)
            dialog?.dismiss()
        }

    }

    /**
     * On each resume, before super.onResume, the window is sized to full width and to a height
     * that fits its content.
     */
    override fun onResume() {
        // Assign window size
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)

        super.onResume()
    }
}
