package com.galnetix.fmd.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * A GridView for use inside a scrolling parent: when expanded it measures to the height of all
 * its rows instead of scrolling on its own.
 */
class ExpandableHeightGridView : GridView {

    var isExpanded = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The same as assigning isExpanded, for callers that use the method form. Its JVM name
     * differs so it does not clash with the property's setter.
     */
    @JvmName("expand")
    fun setExpanded(expanded: Boolean) {
        isExpanded = expanded
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // The largest size a measure spec holds, so every row fits.
            val expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
