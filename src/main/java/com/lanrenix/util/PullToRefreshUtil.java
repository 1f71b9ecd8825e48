/*
 * Attaches pull-to-refresh to an activity's PullToRefreshLayout in a light or a dark style. Each
 * public method builds a CustomisedHeaderTransformer with the given progress bar color, style 0
 * and a 3 dp bar, and pairs it with a header layout in an Options object. It then passes
 * everything to setup, which makes every child of the layout pullable and wires up the refresh
 * listener.
 */
package com.lanrenix.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import com.lanrenix.R;
import com.lanrenix.view.CustomisedHeaderTransformer;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshUtil {

    public static void setupPullToRefresh(Activity activity,
                                          int colorRes,
                                          OnRefreshListener onRefresh,
                                          PullToRefreshLayout layout) {
        CustomisedHeaderTransformer transformer = new CustomisedHeaderTransformer();
        transformer.setCustomProgressBarColor(colorRes);
        transformer.setProgressBarStyle(0);
        // Converts 3 dp to pixels for the current density. At density 2.0 that is 6 px, and the
        // int cast drops any fraction, so at 1.5 it gives 4.
        float height = 3;
        int height_int = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                                                         activity.getResources()
                                                                 .getDisplayMetrics());
        transformer.setCustomProgressBarHeight(height_int);
        setup(activity, onRefresh, layout, Options.create()
                                                  .headerLayout(R.layout.default_header)
                                                  .headerTransformer(transformer)
                                                  .build());
    }

    public static void setupDarkPullToRefresh(Activity activity,
                                              int colorRes,
                                              OnRefreshListener onRefresh,
                                              PullToRefreshLayout layout) {
        CustomisedHeaderTransformer transformer = new CustomisedHeaderTransformer();
        transformer.setCustomProgressBarColor(colorRes);

        Resources res = activity.getResources();
        // The dark variant passes the dark action bar background color and opaque white
        // (0xFFFFFFFF as ARGB) to the transformer and uses its own header layout.
        transformer.setUseCustomColor(res.getColor(R.color.action_bar_dark_background), 0xFFFFFFFF);
        transformer.setProgressBarStyle(0);

        float height = 3;
        final int height_int = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, res.getDisplayMetrics());
        transformer.setCustomProgressBarHeight(height_int);
        setup(activity, onRefresh, layout, Options.create()
                                                  .headerLayout(R.layout.refresh_dark_header)
                                                  .headerTransformer(transformer)
                                                  .build());
    }

    private static void setup(Activity activity,
                              OnRefreshListener onRefresh,
                              PullToRefreshLayout layout,
                              Options options) {
        // allChildrenArePullable lets a pull start from any child view of the layout, and the
        // listener receives the refresh callback.
        ActionBarPullToRefresh.from(activity)
                              .allChildrenArePullable()
                              .options(options)
                              .listener(onRefresh)
                              .setup(layout);
    }

}
