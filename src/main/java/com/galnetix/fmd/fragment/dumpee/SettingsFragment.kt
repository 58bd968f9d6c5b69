package com.galnetix.fmd.fragment.dumpee

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.jaredrummler.materialspinner.MaterialSpinner
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.getSingleValue
import java.lang.ref.WeakReference

/**
 * The user's dumpster size and waste type, the same choice RegisterDumpsterSizeWasteType offers
 * at sign-up. The values saved under the user's settings are shown again when the screen opens.
 */
class SettingsFragment : DumpeeBaseFragment() {

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(false, getString(R.string.settings))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same lists as at sign-up.
        val wasteTypes = AppManager.getInstance().wasteTypes
        requireView().findViewById<MaterialSpinner>(R.id.spinnerWasteType).setItems(wasteTypes)
        requireView().findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize).setItems(dumpsterSizes)
        requireView().findViewById<Button>(R.id.buttonSave).setOnClickListener {
            save()
        }
        showSavedSettings()
    }

    /**
     * Reads the settings that updateUserSetting writes. A value missing from its list, or no
     * saved settings at all, leaves the spinners as they are.
     */
    private fun showSavedSettings() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val weakThis = WeakReference(this)
        mDatabaseRef.child("users/$uid/settings").getSingleValue { snapshot ->
            val view = weakThis.get()?.view ?: return@getSingleValue
            val dumpsterSize = snapshot?.child("dumpsterSize")?.getValue(String::class.java)
            val wasteType = snapshot?.child("wasteType")?.getValue(String::class.java)
            val sizeIndex = dumpsterSizes.indexOf(dumpsterSize)
            if (sizeIndex >= 0) {
                view.findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize).selectedIndex = sizeIndex
            }
            val index = AppManager.getInstance().wasteTypes.indexOf(wasteType)
            if (index >= 0) {
                view.findViewById<MaterialSpinner>(R.id.spinnerWasteType).selectedIndex = index
            }
        }
    }

    /**
     * Both spinners are saved as their displayed text, as at sign-up.
     */
    private fun save() {
        val dumpsterSize = requireView().findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize).text.toString()
        val wasteType = requireView().findViewById<MaterialSpinner>(R.id.spinnerWasteType).text.toString()
        val hud = showProgressHUD(mContext, getString(R.string.saving))
        val weakThis = WeakReference(this)
        FDatabaseManager.getInstance().updateUserSetting(dumpsterSize, wasteType) { isSuccess, message ->
            hud.dismiss()
            val context = weakThis.get()?.mContext ?: return@updateUserSetting
            if (isSuccess) {
                Toast.makeText(context, R.string.update_successful, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        // Half-yard steps from 0.5 to 10.0, as RegisterDumpsterSizeWasteType offers them.
        private val dumpsterSizes = (1..20).map { String.format("%.1f", it / 2.0) }

        @JvmStatic
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
