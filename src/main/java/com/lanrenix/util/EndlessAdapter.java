package com.lanrenix.util;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import timber.log.Timber;

/**
 * Wraps a ListAdapter and adds a pending row after its last row. When the pending row is shown,
 * cacheInBackground() is called to fetch more data; appendCachedData() then adds it to the wrapped
 * adapter. The pending row is dropped once cacheInBackground() returns false.
 * <p/>
 * With setRunInBackground(false), cacheInBackground() runs on the UI thread and is expected to
 * start the work only; the host calls onDataReady() when the data has arrived.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter mWrapped;
    private boolean mKeepOnAppending = true;
    private boolean mRunInBackground = true;
    /**
     * Set while a fetch started from the pending row has not finished, so showing the pending row
     * again does not start a second fetch.
     */
    private boolean mIsLoading;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public EndlessAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Returns the view shown as the last row while more data is being fetched.
     */
    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Fetches more data. Returns whether still more data may follow after it.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the data fetched by cacheInBackground() to the wrapped adapter. Runs on the UI thread.
     */
    protected abstract void appendCachedData();

    public void setRunInBackground(boolean runInBackground) {
        mRunInBackground = runInBackground;
    }

    /**
     * Tells the adapter that the data asked for by cacheInBackground() is in place. The pending row
     * may then start the next fetch.
     */
    public void onDataReady() {
        mIsLoading = false;
        notifyDataSetChanged();
    }

    private boolean isPendingRow(int position) {
        return mKeepOnAppending && position == mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row is kept out of the list's recycler.
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < mWrapped.getCount() && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (!mIsLoading) {
            mIsLoading = true;
            if (mRunInBackground) {
                new AppendTask().execute();
            } else {
                boolean keepOnAppending;
                try {
                    keepOnAppending = cacheInBackground();
                } catch (Exception e) {
                    Timber.e(e, "Fetching more rows failed");
                    keepOnAppending = false;
                }
                if (!keepOnAppending) {
                    // The row count drops by the pending row. The list is laying out this row
                    // now and must not see the count change under it (a list with a header
                    // view would look the row up past its end), so the drop comes after it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mKeepOnAppending = false;
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        return getPendingView(parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                Timber.e(e, "Fetching more rows failed");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            mKeepOnAppending = keepOnAppending;
            appendCachedData();
            onDataReady();
        }
    }
}
