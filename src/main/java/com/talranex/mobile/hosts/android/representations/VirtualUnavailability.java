/*
 * Stored in virtual_unavailabilities with both dates as epoch milliseconds (DATE_LONG) and the
 * property id indexed. Rows are built from the sync's msgpack map, and only the two dates are
 * exposed to callers.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * A range blocked on the server side that the host cannot toggle in the calendar. Either date may
 * be null, meaning the range is open on that side.
 */
@DatabaseTable(tableName="virtual_unavailabilities")
public class VirtualUnavailability extends SyncableEntity {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** ORMLite names the columns after the fields, which VirtualUnavailabilitiesDaoUtil queries. */
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date startDate;

	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date endDate;

	/**
	 * Indexed because rows are looked up by property.
	 */
	@DatabaseField(index=true)
	private long propertyId;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public VirtualUnavailability() {
	}

	/**
	 * Instantiates a new virtual unavailability from a msgpack map.
	 *
	 * @param src the source map to take values from.
	 */
	public VirtualUnavailability(Map<String, Value> src, boolean shouldExcludeFromChanges) {
		super(src, shouldExcludeFromChanges);
		// Both dates arrive as text and go through AppUtils.parseDate; a null result is read as an
		// open end of the range.
		startDate = AppUtils.parseDate(AppUtils.toText(src.get("start_date")));
		endDate = AppUtils.parseDate(AppUtils.toText(src.get("end_date")));
		propertyId = AppUtils.toLong(src.get("property_id"));
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}
}
