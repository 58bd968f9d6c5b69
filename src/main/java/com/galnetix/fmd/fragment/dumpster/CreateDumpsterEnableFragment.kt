/*
 * Creates a dumpster-enable screen built through newInstance, which puts the dumpster key into the
 * arguments bundle that onCreate reads back. Once the view exists, a switch sends each on or off
 * change for that key to FDatabaseManager. A button finishes the hosting activity.
 */
package com.galnetix.fmd.fragment.dumpster

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.utils.FDatabaseManager

class CreateDumpsterEnableFragment : BaseFragment() {

    /**
     * This stays null when there are no arguments or the key is missing, and then the switch sends
     * an empty string as the key.
     */
    private var dumpsterKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dumpsterKey = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_dumpster_enable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val switchEnable = this.view!!.findViewById<Switch>(R.id.switchEnable)
        // Each toggle makes its own database call with the new checked state. The fragment keeps
        // no local copy of the value.
        switchEnable.setOnCheckedChangeListener { _, enable ->
            FDatabaseManager.getInstance().dumpsterEnable(enable, dumpsterKey ?: "", null)
        }
        val buttonViewMyList = this.view!!.findViewById<Button>(R.id.buttonViewMyList)
        buttonViewMyList.setOnClickListener {
            // Finishing the whole activity ends the create flow, instead of popping only this
            // fragment.
            activity?.finish()
        }
    }

    companion object {
        /**
         * The same key is used by newInstance to store the value and by onCreate to read it, so
         * both stay in step.
         */
        private const val ARG_PARAM1 = "dumpsterId"

        @JvmStatic
        fun newInstance(dumpsterKey: String) =
            CreateDumpsterEnableFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, dumpsterKey)
                }
            }
    }
}
