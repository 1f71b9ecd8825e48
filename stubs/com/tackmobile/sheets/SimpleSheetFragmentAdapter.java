// Stand-in for the Tack Mobile sheets library (com.tackmobile.sheets), which no registry serves:
// only the members this app calls.
package com.tackmobile.sheets;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Supplies the fragments of a SheetLayout from the given fragment manager. The app only reaches
 * it through SheetActivity's disabled sheet-layout path.
 */
public class SimpleSheetFragmentAdapter {

    private final FragmentActivity mActivity;
    private final FragmentManager mFragmentManager;

    public SimpleSheetFragmentAdapter(FragmentActivity activity, FragmentManager fm) {
        mActivity = activity;
        mFragmentManager = fm;
    }
}
