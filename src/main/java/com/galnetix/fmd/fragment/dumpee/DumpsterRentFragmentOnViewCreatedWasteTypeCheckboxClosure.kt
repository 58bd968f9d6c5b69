/*
 * For each waste-type key, the checkbox is enabled and clickable only when the map holds true for
 * that key, and a missing key counts as false.
 */
package com.galnetix.fmd.fragment.dumpee

import android.widget.CheckBox

internal class DumpsterRentFragmentOnViewCreatedWasteTypeCheckboxClosure(private val wasteType: HashMap<String, Boolean>) : (String, CheckBox) -> Unit {
    override fun invoke(key: String, checkbox: CheckBox) {
        val enabled = wasteType.get(key) ?: false
        checkbox.isClickable = enabled
        checkbox.isEnabled = enabled
    }
}
