// Stand-in for the borax12 range picker's RadialPickerLayout: the view holding the time range dialog's two pickers.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.LinearLayout;

public class RadialPickerLayout extends LinearLayout {

    public RadialPickerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
