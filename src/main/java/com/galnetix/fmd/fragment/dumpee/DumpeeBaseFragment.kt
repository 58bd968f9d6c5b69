package com.galnetix.fmd.fragment.dumpee

import android.os.Bundle

import com.galnetix.fmd.fragment.BaseFragment

/**
 * A simple [Fragment] subclass.
 * Use the [DumpeeBaseFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
open class DumpeeBaseFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        retainInstance = true
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment DumpeeBaseFragment.
         */
        @JvmStatic
        fun newInstance() = DumpeeBaseFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
