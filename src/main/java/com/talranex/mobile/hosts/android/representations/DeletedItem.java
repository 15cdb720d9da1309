/*
 * Records the id and optional name of a deleted item as a row of the deleted_items table, where
 * the id is the primary key, so each id has at most one row.
 */
package com.talranex.mobile.hosts.android.representations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "deleted_items")
public class DeletedItem {

	public static final String NAME = "name";
	public static final String ID = "id";

	public static final String NAME_UNAVAILABILITY = "unvailability";

	@DatabaseField(columnName = ID, id = true)
	private long id;

	@DatabaseField(columnName = NAME)
	private String name = null;

	public DeletedItem() {
		// Needed by ORM Lite
	}

	/**
	 * Leaves the name null.
	 */
	public DeletedItem(long id) {
		this.id = id;
	}

	public DeletedItem(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
