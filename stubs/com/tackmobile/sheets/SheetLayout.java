// Stand-in for the Tack Mobile sheets library (com.tackmobile.sheets), which no registry serves:
// only the members this app calls.
package com.tackmobile.sheets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container for stacked sheets. The app only reaches it through SheetActivity's disabled
 * sheet-layout path, which needs layout params right after construction and an adapter.
 */
public class SheetLayout extends FrameLayout {

    private SimpleSheetFragmentAdapter mAdapter;

    public SheetLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(SimpleSheetFragmentAdapter adapter) {
        mAdapter = adapter;
    }
}
