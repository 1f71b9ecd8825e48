package com.lanrenix.navigation;

import com.tackmobile.sheets.SheetDescriptor;

/**
 * Implemented by the host to react to navigation selections and course intro readiness.
 */
public interface NavigationListener {
    /**
     * Called when a navigation item is selected.
     * @param sheet The sheet to show
     */
    void onNavigationItemSelected(SheetDescriptor sheet);

    /**
     * Called when the course intro is ready.
     */
    void courseIntroReady();
}
