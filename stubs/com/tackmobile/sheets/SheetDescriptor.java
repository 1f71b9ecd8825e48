// Stand-in for the Tack Mobile sheets library (com.tackmobile.sheets), which no registry serves:
// only the members this app calls.
package com.tackmobile.sheets;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Names the fragment class of a sheet and the arguments it is created with. The arguments may be
 * null.
 */
public class SheetDescriptor {

    /**
     * Float argument: the sheet's width as a fraction of the screen width.
     */
    public static final String KEY_SHEET_WIDTH = "com.tackmobile.sheets.KEY_SHEET_WIDTH";

    public final Class<? extends Fragment> clazz;
    public final Bundle args;

    public SheetDescriptor(Class<? extends Fragment> clazz, Bundle args) {
        this.clazz = clazz;
        this.args = args;
    }
}
