/*
 * Hosts the flow for creating a dumpster listing: it starts with a CreateEditDumpster screen and
 * swaps to CreateDumpsterEnableFragment when openEnableFragment receives a dumpster key.
 */
package com.galnetix.fmd.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.dumpster.CreateDumpsterEnableFragment
import com.galnetix.fmd.fragment.dumpster.CreateEditDumpster

class DumpsterCreateNewList: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dumpster_create_new_list)

        replaceFragment(CreateEditDumpster.newInstance(true, null), false, false)
    }

    /**
     * The inflated menu supplies the cancel item that finishes the flow.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dumpster_create_new_list, menu)

        return true
    }

    /**
     * Every item is reported as handled, even ones other than cancel, so none fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId

        when(id) {
            R.id.cancel -> {
                finish()
            }
        }

        return true
    }

    fun openEnableFragment(dumpsterKey: String) {
        replaceFragment(CreateDumpsterEnableFragment.newInstance(dumpsterKey), false)
    }

    /**
     * Returns null because this screen has no toolbar view; fragments go into mainContainer.
     */
    override fun toolbar(): Toolbar? {
        return null
    }

    override fun fragmentContainer(): Int {
        return R.id.mainContainer
    }
}
