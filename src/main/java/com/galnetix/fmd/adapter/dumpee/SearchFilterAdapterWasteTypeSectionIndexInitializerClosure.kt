/*
 * Returns the fixed value 3 on each call and keeps no state.
 */
package com.galnetix.fmd.adapter.dumpee

internal object SearchFilterAdapterWasteTypeSectionIndexInitializerClosure : () -> Int {
  override fun invoke(): Int = 3
}
