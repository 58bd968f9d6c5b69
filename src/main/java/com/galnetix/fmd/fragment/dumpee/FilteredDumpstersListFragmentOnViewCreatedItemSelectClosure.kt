/*
 * Routes a tap on a list item by its type. A Dumpster opens its detail screen, a Rent opens the
 * complete-rent screen, and any other item is ignored. Nothing happens once the fragment is gone.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.BaseModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentOnViewCreatedItemSelectClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Int, BaseModel) -> Unit) {
    override fun invoke(position: Int, item: BaseModel) {
        if (item is Dumpster)
            fragmentRef.get()?.gotoDumpsterDetail(item)
        else if(item is Rent)
            fragmentRef.get()?.gotoCompleteRent(item)
    }

}
