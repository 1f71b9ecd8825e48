// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user's pull starts a refresh.
 */
public interface OnRefreshListener {

    /**
     * @param view the pulled child of the PullToRefreshLayout
     */
    void onRefreshStarted(View view);
}
