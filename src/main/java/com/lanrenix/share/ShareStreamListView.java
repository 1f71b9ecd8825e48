package com.lanrenix.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the share stream, named by the stream layout.
 */
public class ShareStreamListView extends ListView {

    public ShareStreamListView(Context context) {
        super(context);
    }

    public ShareStreamListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareStreamListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
