/*
 * Property delegate for the fragment's dumpster count that rewrites the fragment's message label
 * after every change to the count.
 */
package com.galnetix.fmd.fragment.dumpee

import android.widget.TextView

import com.galnetix.fmd.models.FilterOptions
import com.galnetix.fmd.utils.AppManager

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class FilteredDumpstersListFragmentNumberDumpsterObservableClosure(
    initialValue: Int,
    value: Int,
    private val fragment: FilteredDumpstersListFragment
) : ObservableProperty<Int>(value) {
    // Refreshes the message label whenever the dumpster count changes
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Nothing happens when the label is null. The text is built from fragment.numberDumpster
        // and the current user's filter distance. With no current user, or no filter options, the
        // text is set to null.
        fragment.messageLabel?.run {
            val currentUser = AppManager.getInstance().currentUser
            text = if (currentUser != null) {
                val filterOptions: FilterOptions? = currentUser.filterOptions
                filterOptions?.let {
                    fragment.buildMessage(fragment.numberDumpster, filterOptions.distance)
                }
            } else null
        }
    }
}
