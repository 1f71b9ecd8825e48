package com.dratetia.api.data;

/**
 * The item a dropbox basket belongs to, as sent in the basket's "associatedItem" JSON object.
 * Only its id and type are kept, copied into the basket.
 */
public class AssociatedItem {

	private long id;
	private String type;

	public AssociatedItem() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
