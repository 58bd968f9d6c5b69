/*
 * A LinearLayout that inflates a search-filter layout into itself and exposes its title, done
 * button and list, so callers can fill them and react to them.
 */
package com.galnetix.fmd.custom

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.galnetix.fmd.R

class SearchFilterView : LinearLayout {

    lateinit var txtTitle: TextView
    lateinit var btnDone: Button
    lateinit var recyclerView: RecyclerView

    constructor(context: Context): super(context){
        initView()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle){
        initView()
    }

    /**
     * Every constructor runs this, so the three lateinit fields are set before the view is used.
     * The inflated layout's children are added as children of this view.
     */
    private fun initView() {
        inflate(context, R.layout.nav_view_search_filter, this)
        txtTitle = findViewById(R.id.txtTitle)
        recyclerView = findViewById(com.fmd.R.id.recyclerView)
        // Vertical and not reversed, so items stack from top to bottom.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        btnDone = findViewById(R.id.buttonDone)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun getOptionValues() {

    }

}
