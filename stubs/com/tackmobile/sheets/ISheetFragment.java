// Stand-in for the Tack Mobile sheets library (com.tackmobile.sheets), which no registry serves:
// only the members this app calls.
package com.tackmobile.sheets;

/**
 * A fragment shown as a sheet; it is handed the listener it uses to open or close sheets.
 */
public interface ISheetFragment {

    void setSheetListener(ISheetListener listener);
}
