/*
 * Final registration step: fills one spinner with waste types from AppManager and another with
 * dumpster sizes, and on Next saves both choices through FDatabaseManager.updateUserSetting. A
 * successful save signs the user out of FirebaseAuth and shows a congratulation dialog whose OK
 * closes the register activity; a failed save shows the returned message as a toast.
 */
package com.galnetix.fmd.fragment.auth.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.jaredrummler.materialspinner.MaterialSpinner
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import java.lang.ref.WeakReference

class RegisterDumpsterSizeWasteType : RegisterBaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_dumpster_size_waste_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            onNext()
        }
        // The waste-type list comes from AppManager; sizes are the half-yard steps a listing's size
        // bar offers, 0.5 to 10.0.
        val wasteTypes = AppManager.getInstance().wasteTypes
        requireView().findViewById<MaterialSpinner>(R.id.spinnerWasteType).setItems(wasteTypes)
        // Each index from 1 to 20 is halved and printed with one decimal, so 1 gives "0.5", 7
        // gives "3.5" and 20 gives "10.0"; with no locale given, the decimal separator follows the
        // device default.
        requireView().findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize).setItems((1..20).map { String.format("%.1f", it / 2.0) })
    }

    override fun onNext() {
        // Both values are the spinners' displayed text, so the saved strings are exactly the
        // labels shown.
        val dumpsterSize = requireView().findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize).text.toString()
        val wasteType = requireView().findViewById<MaterialSpinner>(R.id.spinnerWasteType).text.toString()
        // The callback dismisses this HUD before anything else, whatever the outcome.
        val hud = showProgressHUD(registerActivity, getString(R.string.saving))
        val weakReference : WeakReference<RegisterDumpsterSizeWasteType> = WeakReference(this)
        // The weak reference lets the callback run after the fragment is gone without keeping it
        // alive; a fragment that is no longer added shows nothing.
        FDatabaseManager.getInstance().updateUserSetting(dumpsterSize, wasteType) { isSuccess, message ->
            hud.dismiss()
            // Sign-out comes before the isAdded check, so a successful save ends the Firebase
            // session even if the fragment has already left the screen.
            if(isSuccess) FirebaseAuth.getInstance().signOut()
            if (weakReference.get()?.isAdded != true) return@updateUserSetting
            if (isSuccess) {
                Global.showSimpleDialog(weakReference.get()?.registerActivity!!,
                        getString(R.string.congratulation),
                        getString(R.string.success_register_account),
                        getString(R.string.ok)) { weakReference.get()?.registerActivity?.finish() }
            } else Toast.makeText(weakReference.get()?.registerActivity, message, Toast.LENGTH_LONG).show()
        }
    }
    companion object {
        @JvmStatic
        fun newInstance(): RegisterDumpsterSizeWasteType {
            // The empty Bundle makes the arguments check in onCreate see a non-null value.
            val fragment = RegisterDumpsterSizeWasteType()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
