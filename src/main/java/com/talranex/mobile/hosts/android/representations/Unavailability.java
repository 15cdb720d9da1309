package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * Rows are keyed by the server id inherited from SyncableEntity.
 */
@DatabaseTable(tableName="unavailabilities")
public class Unavailability extends SyncableEntity {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column names, kept public so queries can refer to them instead of repeating literals.
	 */
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String PROPERTY_ID = "propertyId";
	public static final String BOOKING_ID = "bookingId";
	
	@DatabaseField(columnName=START_DATE, dataType=DataType.DATE_LONG)
	private Date startDate;
	
	@DatabaseField(columnName=END_DATE, dataType=DataType.DATE_LONG)
	private Date endDate;
	
	@DatabaseField(columnName=PROPERTY_ID, index=true)
	private long propertyId;
	
	@DatabaseField(columnName=BOOKING_ID, index=true)
	private long bookingId;

	public Unavailability() {
	}
	
	/**
	 * Creates an entity carrying only its server id. Dates stay null and both ids stay 0.
	 */
	public Unavailability(long serverId) {
		setServerId(serverId);
	}

	/**
	 * Instantiates a new syncable entity from a Java map. 
	 * 
	 * @param src the source map to take values from.
	 */
	public Unavailability(Map<String, Object> src) {
		super(src);
		startDate = AppUtils.parseDate((String)src.get("start_date"));
		endDate = AppUtils.parseDate((String)src.get("end_date"));
		// Both ids go through AppUtils.toLong in either map form, unlike the direct Long cast used
		// for "id" in SyncableEntity.
		propertyId = AppUtils.toLong(src.get("property_id"));
		bookingId = AppUtils.toLong(src.get("booking_id"));
	}
		
	/**
	 * Instantiates a new syncable entity from a msgpack map. 
	 * 
	 * @param src the source map to take values from.
	 */
	public Unavailability(Map<String, Value> src, boolean shouldExcludeFromChanges) {
		super(src, shouldExcludeFromChanges);
		startDate = AppUtils.parseDate(AppUtils.toText(src.get("start_date")));
		endDate = AppUtils.parseDate(AppUtils.toText(src.get("end_date")));
		propertyId = AppUtils.toLong(src.get("property_id"));
		bookingId = AppUtils.toLong(src.get("booking_id"));
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the propertyId
	 */
	public long getPropertyId() {
		return propertyId;
	}

	/**
	 * @param propertyId the propertyId to set
	 */
	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	/**
	 * @return the bookingId
	 */
	public long getBookingId() {
		return bookingId;
	}

	/**
	 * @param bookingId the bookingId to set
	 */
	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}
	
	/**
	 * Both dates are printed in UTC, whatever the device time zone.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Unavailability[");
		sb.append("id=").append(getServerId());
		sb.append(", propId=").append(propertyId);
		sb.append(", bookingId=").append(bookingId);
		sb.append(", from ").append(AppUtils.formatUtcDateTime(startDate));
		sb.append(", to ").append(AppUtils.formatUtcDateTime(endDate));
		
		return sb.toString();
	}

}
