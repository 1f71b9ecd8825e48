// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point: ActionBarPullToRefresh.from(activity).options(..).listener(..).setup(layout).
 */
public final class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    private ActionBarPullToRefresh() {
    }

    public static final class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private OnRefreshListener mListener;
        private boolean mAllChildrenPullable;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        /**
         * A downward drag on any child of the layout can start a refresh. Without this only
         * setRefreshing shows the header.
         */
        public SetupWizard allChildrenArePullable() {
            mAllChildrenPullable = true;
            return this;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            Options options = mOptions != null ? mOptions : Options.create().build();
            layout.setup(mActivity, options, mListener, mAllChildrenPullable);
        }
    }
}
