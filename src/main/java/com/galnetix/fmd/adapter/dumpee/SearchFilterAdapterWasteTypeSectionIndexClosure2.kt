package com.galnetix.fmd.adapter.dumpee

internal object SearchFilterAdapterWasteTypeSectionIndexClosure2 : () -> Int {
  override fun invoke(): Int = 3
}
