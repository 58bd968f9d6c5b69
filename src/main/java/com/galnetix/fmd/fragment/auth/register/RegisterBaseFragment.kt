/*
 * A base for registration steps that keeps the host RegisterActivity and turns the next and cancel
 * buttons into onNext and onCancel calls. Subclasses must assign btnNext and btnCancel in
 * onCreateView, because onResume attaches the listeners and sets them again on each resume. The
 * default onCancel asks for confirmation, signs out and finishes the activity.
 */
package com.galnetix.fmd.fragment.auth.register

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.RegisterActivity
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.utils.Global

open class RegisterBaseFragment : BaseFragment() {
    protected var registerActivity: RegisterActivity? = null
    protected open var btnNext: ImageButton? = null
    protected open var btnCancel: TextView? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Null when the host is not a RegisterActivity, for example a LoginActivity.
        registerActivity = context as? RegisterActivity
    }

    override fun onResume() {
        super.onResume()

        btnNext?.setOnClickListener {
            onNext()
        }

        btnCancel?.setOnClickListener {
            onCancel()
        }
    }

    protected open fun onNext() {

    }

    protected open fun onCancel() {
        // registerActivity!! throws when there is no register host, so subclasses shown in other
        // activities override onCancel.
        Global.showDialog(registerActivity!!, getString(R.string.cancel_registration), getString(R.string.youll_lost_all_register_info), getString(
            R.string.yes),getString(R.string.no), {
            // The sign-out in willCancel runs before finish closes the activity.
            willCancel()
            registerActivity?.finish()
        }, {

        })
    }

    protected open fun willCancel() {
        val firAuth = FirebaseAuth.getInstance()
        // Signs out only if a Firebase user is signed in.
        if (firAuth.currentUser != null) {
            FirebaseAuth.getInstance().signOut()
        }
    }

}
