/*
 * Shows the transaction history in a vertical list. The adapter is created along with the fragment
 * and starts empty. onViewCreated attaches the adapter to the RecyclerView and then starts a
 * one-off lookup, whose callback passes the result to the adapter. The callback holds the fragment
 * weakly, so an answer that arrives after the fragment is gone is dropped.
 */
package com.galnetix.fmd.fragment.dumpee

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.adapter.dumpee.TransactionHistoryAdapter
import com.galnetix.fmd.utils.FDatabaseManager
import java.lang.ref.WeakReference

/**
 * The signed-in user's payments (dumpee) or earnings (dumpster), as getTransactionHistory returns
 * them. The list stays empty when there are none or the lookup fails.
 */
class TransactionHistoryFragment : DumpeeBaseFragment() {

    /**
     * Kept for the whole life of the fragment, so a recreated view shows the earlier data until
     * the new lookup replaces it.
     */
    private val adapter = TransactionHistoryAdapter(mutableListOf())

    override fun onResume() {
        // Runs on every resume, so the title and menu icon come back after returning from a pushed
        // screen.
        super.onResume()
        (mContext as BaseActivity).showBackButton(false, getString(R.string.menu_transaction_history))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transaction_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactionHistory)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        loadHistory()
    }

    private fun loadHistory() {
        // Without a signed-in user no lookup is made.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val weakThis = WeakReference(this)
        // The second callback value is not used, and a null history becomes an empty list.
        FDatabaseManager.getInstance().getTransactionHistory(uid) { history, _ ->
            weakThis.get()?.adapter?.updateData(history ?: listOf())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): TransactionHistoryFragment {
            val fragment = TransactionHistoryFragment()
            // An empty Bundle is attached so that arguments is never null.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
