package com.dratetia.api.data;

import java.util.ArrayList;

/**
 * Wrapper of the "activityStream" JSON object. Only its items are kept; they are stored through
 * their own contracts.
 */
public class ActivityStream {

	private ArrayList<ActivityStreamItem> items;

	public ActivityStream() {
	}

	public ArrayList<ActivityStreamItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<ActivityStreamItem> items) {
		this.items = items;
	}
}
