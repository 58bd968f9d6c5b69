/*
 * Open fragment base whose factory attaches an empty arguments bundle; subclasses inherit its
 * retained-instance setup.
 */
package com.galnetix.fmd.fragment.dumpster

import android.os.Bundle
import com.galnetix.fmd.fragment.BaseFragment

open class DumpsterBaseFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): DumpsterBaseFragment {
            return DumpsterBaseFragment().apply { arguments = Bundle() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {}
        // Keeps this instance through activity recreation, such as rotation, instead of rebuilding
        // it.
        retainInstance = true
    }
}
