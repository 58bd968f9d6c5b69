/*
 * Click listener for one list row that captures the row's index and dumpster, and passes both to
 * the item-select handler on every click.
 */
package com.galnetix.fmd.adapter.dumpee

import android.view.View

import com.galnetix.fmd.models.Dumpster

internal class FilteredDumpstersAdapterOnBindViewHolderDumpsterClickClosure(
  private val itemSelectHandler: (Int, Dumpster) -> Unit,
  private val index: Int,
  private val dumpster: Dumpster)
  : View.OnClickListener {

  override fun onClick(view: View) {
    itemSelectHandler(index, dumpster)
  }
}
