/*
 * Filters the users given at construction by a typed prefix, matching against each user's full
 * name as built by TextUtil.fullname. performFiltering builds a new result list on the Filter
 * worker thread, and publishResults passes that list to the adapter's setData, which rebuilds the
 * header rows.
 */
package com.lanrenix.people;

import android.content.Context;
import android.widget.Filter;

import com.dratetia.api.data.User;
import com.dratetia.api.util.TextUtil;

import java.util.ArrayList;

public class PeopleFilter extends Filter {

    /**
     * Holds the most recent published results; it starts as a copy of all users.
     */
    public ArrayList<User> mObjects;
    /**
     * Never changed here; each filtering pass works on a fresh copy.
     */
    private ArrayList<User> mAllObjects;
    private Context mContext;
    private PeopleAdapter mAdapter;

    public PeopleFilter(ArrayList<User> objects, Context ctx, PeopleAdapter adapter) {
        mAllObjects = objects;
        mContext = ctx;
        mAdapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = new FilterResults();

        if (mObjects == null) {
            mObjects = new ArrayList<User>(mAllObjects);
        }

        // An empty or null prefix restores every user.
        if (prefix == null || prefix.length() == 0) {
            ArrayList<User> list = new ArrayList<User>(mAllObjects);
            results.values = list;
            results.count = list.size();
        } else {
            // Lowercased to match valueText, which makes the match case-insensitive.
            String prefixString = prefix.toString().toLowerCase();

            final ArrayList<User> values = new ArrayList<User>(mAllObjects);
            final int count = values.size();

            final ArrayList<User> newValues = new ArrayList<User>();

            for (int i = 0; i < count; i++) {
                final User user = values.get(i);
                final String valueText = TextUtil.fullname(mContext.getResources(), user).toLowerCase();

                    // A user matches if the whole name or any space-separated word starts with the
                    // prefix: for "mary ann lee", "an" matches through "ann", but "ry" does not
                    // match.
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(user);
                    } else {
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(user);
								// Stops at the first matching word so a user is added only once.
								break;
							}
                        }
                    }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        //noinspection unchecked
        mObjects = (ArrayList<User>) results.values;
		// The rows, including headers, are rebuilt from the matched users only.
		mAdapter.setData(mObjects);
    }
}
