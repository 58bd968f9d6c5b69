/*
 * A registration or login step where the user must tick an agreement before going on. A tap on the
 * check row flips isAgreed through setAgreed, which also enables or dims the Next button. Next
 * shows a confirmation dialog, and its OK runs confirmAndNext. Which of registerActivity (set in
 * the base onAttach) or loginActivity was captured on attach decides what confirmAndNext and
 * onCancel do.
 */
package com.galnetix.fmd.fragment.auth.register

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.LoginActivity
import com.galnetix.fmd.utils.AlertType
import com.galnetix.fmd.utils.Global

/**
 * A simple [Fragment] subclass.
 * Use the [RegisterAgreeTermPrivacy.newInstance] factory method to
 * create an instance of this fragment.
 *
 */


class RegisterAgreeTermPrivacy : RegisterBaseFragment() {
    /**
     * Mirrors the check icon; it is reset to false in onViewCreated each time the view is built.
     */
    private var isAgreed: Boolean = false
    private var loginActivity: LoginActivity? = null

    /**
     * Uses view!!, so call it only after onCreateView has returned a view; false disables Next and
     * sets it to half alpha.
     */
    private fun setAgreed(value: Boolean) {
        isAgreed = value
        btnNext?.isEnabled = value

        if (value) {
            view!!.findViewById<ImageView>(R.id.imageViewCheck).setImageResource(R.mipmap.icon_checked_black)
            btnNext?.alpha = 1.0f
        } else {
            view!!.findViewById<ImageView>(R.id.imageViewCheck).setImageResource(R.mipmap.icon_unchecked_black)
            btnNext?.alpha = 0.5f
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Stays null unless the host is a LoginActivity; super.onAttach sets registerActivity by
        // the same kind of cast.
        loginActivity = context as? LoginActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register_agree_term_privacy, container, false)

        // These fill the base class fields, whose click listeners are attached later in onResume.
        this.btnNext = view.findViewById(com.fmd.R.id.buttonNext)
        this.btnCancel = view.findViewById(com.fmd.R.id.buttonCancel)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts unticked so Next stays disabled until the user agrees.
        setAgreed(false)

        this.view!!.findViewById<LinearLayout>(R.id.buttonAgreeCheck).setOnClickListener {
            this.setAgreed(!isAgreed)
        }
    }

    override fun onNext() {
        context?.let {
            // The dialog has no cancel button, so OK is the only way to move on.
            Global.showDialog(it, R.string.popup_confirm_title, R.string.popup_confirm_text, R.string.ok, cancelTextId = null, okFunction = {
                this.confirmAndNext()
            }, cancelFunction = null, alertType = AlertType.WARNING)
        }
    }

    private fun confirmAndNext() {
        // The register host is checked first; if neither activity was captured, nothing happens.
        if (registerActivity != null) {
            registerActivity?.updateUserEnable()
            // In the register flow, OK signs out of Firebase and finishes the activity instead of
            // opening the main screen.
            Global.showSimpleDialog(registerActivity!!, getString(R.string.no_verification), getString(R.string.no_verification_description), getString(R.string.ok), okFunction =  {
                FirebaseAuth.getInstance().signOut()
                registerActivity!!.finish()
            })


        } else if (loginActivity != null) {
            loginActivity?.updateUserEnable()
            loginActivity?.gotoMainActivity()
        }
    }

    override fun onCancel() {
        // Register hosts get the base confirm-and-sign-out dialog, while login hosts go back to
        // the login start fragment without signing out.
        if (registerActivity != null) {
            super.onCancel()
        } else if (loginActivity != null) {
            loginActivity?.loadLoginStartFragment()
        }
    }
    




    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment RegisterAgreeTermPrivacy.
         */
        @JvmStatic
        fun newInstance() =
            RegisterAgreeTermPrivacy().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
