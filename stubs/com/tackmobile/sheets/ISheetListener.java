// Stand-in for the Tack Mobile sheets library (com.tackmobile.sheets), which no registry serves:
// only the members this app calls.
package com.tackmobile.sheets;

/**
 * Receives requests to push and pop sheets, each sheet being one fragment described by a
 * SheetDescriptor.
 */
public interface ISheetListener {

    void addSheetFragment(SheetDescriptor sheet);

    void popTopSheetFragment();

    void popAllSheets();
}
