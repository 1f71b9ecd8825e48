package com.lanrenix.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.R;

import java.util.List;

/**
 * Adapter for the course navigation list.
 *
 */
public final class NavigationAdapter extends BaseAdapter {
    private Context mContext;
    private List<NavigationItem> navigationItems;

    public NavigationAdapter(Context context, List<NavigationItem> pNavigationItems) {
        mContext = context;
        navigationItems = pNavigationItems;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        int count = navigationItems != null ? navigationItems.size() : 0;
        return count;
    }

    @Override
    public Object getItem(int position) {
        return navigationItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across updateItems.
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     * Reuses convertView if possible.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows must come from this adapter, since their tag is cast to ItemTag.
        ItemTag tag = v != null ? (ItemTag) v.getTag() : null;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_course_navigation, parent, false);
            tag = new ItemTag(v);
            v.setTag(tag);
        }

        NavigationItem item = (NavigationItem) getItem(position);
        // Only the label is bound; icon and color are not used here.
        tag.label.setText(item.labelResId);

        return v;
    }

    /**
     * (Re)set this adapter's backing data.
     *
     * @param navigationItems The new list of navigation items
     */
    public void updateItems(List<NavigationItem> navigationItems) {
        // The list is stored by reference, not copied.
        this.navigationItems = navigationItems;
        notifyDataSetChanged();
    }

    /**
     * Caches the label lookup, so findViewById runs once per inflated row.
     */
    private static final class ItemTag {
        public TextView label;

        public ItemTag(View iconRoot) {
            label = (TextView) iconRoot.findViewById(R.id.label_text);
        }
    }
}
