/*
 * Stores a conversation between users about a property as a row of the conversations table, linked
 * by id to a booking, a booking offer and an availability request. Instances are built from an
 * object map, from a MessagePack value map, or from a Parcel, and are written back to a Parcel in
 * the same field order. The raw state string is translated through two static lookup tables into
 * either a conversation-level or a booking-level status, each with a fallback for unknown values.
 * Only the archived and flagged setters record their changes through addChange.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "conversations")
public class Conversation extends SyncableEntity {

	private static final String TAG = Booking.class.getSimpleName();

	/**
	 * Thirty-six hours in milliseconds: 36 * 60 * 60 * 1000 = 129,600,000.
	 */
	public static final long CONV_EXP_TIME = 36 * 60 * 60 * 1000L;

	public enum BOOKING_STATUS {NEW, CONFIRMED, CANCELLED, EXPIRED, REJECTED, ENQ_NEW, ENQ_CONF, ENQ_ALT, ENQ_DENIED}

	public enum CONVERSATION_STATUS {
		ENQ_EXPRESS,
		ENQ_REQUEST,
		ENQ_DENIED,
		ALT_OFFERED,
		BOOK_OFFERED,
		BOOK_REQUESTED,
		BOOK_ACCEPTED,
		BOOK_DENIED,
		BOOK_NO_RESP,
		BOOK_CANCELLED,
		ENQ_EXPRESS_DECLINED
	}

	private static final long serialVersionUID = 1L;

	/**
	 * These constants name the indexed columns for queries; ARCHIVED and FLAGGED also serve as
	 * change keys in the setters and as response keys.
	 */
	public static final String BOOKING_ID = "bookingId";
	public static final String BOOKING_OFFER_ID = "bookingOfferId";
	public static final String AVAILABILITY_REQUEST_ID = "availabilityRequestId";
	public static final String STATE = "state";
	public static final String PROPERTY_ID = "propertyId";
	public static final String WITH_USER_ID = "withUserId";
	public static final String ARCHIVED = "archived";
	public static final String FLAGGED = "flagged";

	@DatabaseField(columnName=BOOKING_ID, index=true)
	private long bookingId;
	@DatabaseField(columnName=WITH_USER_ID, index=true)
	private long withUserId;
	@DatabaseField
	private long userId;
	@DatabaseField(columnName=PROPERTY_ID, index=true)
	private long propertyId;
	@DatabaseField(columnName=BOOKING_OFFER_ID, index=true)
	private long bookingOfferId;
	@DatabaseField(columnName=AVAILABILITY_REQUEST_ID, index=true)
	private long availabilityRequestId;
	@DatabaseField(columnName=STATE, index=true)
	private String state;

	@DatabaseField
	private boolean unactioned;
	@DatabaseField(columnName=ARCHIVED, index=true)
	private boolean archived;
	@DatabaseField
	private boolean containsSimpleMessage;
	@DatabaseField(columnName=FLAGGED, index=true)
	private boolean flagged;

	/**
	 * Maps state strings to booking statuses; availability_requested and express_enquiry both map
	 * to ENQ_NEW, and express_enquiry_declined has no entry, so getBookingStatus reports it as
	 * REJECTED.
	 */
	private static final HashMap<String, BOOKING_STATUS> statusMap = new HashMap<String, BOOKING_STATUS>(5);

	static {
		statusMap.put("booking_requested", BOOKING_STATUS.NEW);
		statusMap.put("booking_accepted", BOOKING_STATUS.CONFIRMED);
		statusMap.put("booking_cancelled", BOOKING_STATUS.CANCELLED);
		statusMap.put("booking_no_response", BOOKING_STATUS.EXPIRED);
		statusMap.put("booking_denied", BOOKING_STATUS.REJECTED);
		statusMap.put("availability_requested", BOOKING_STATUS.ENQ_NEW);
		statusMap.put("express_enquiry", BOOKING_STATUS.ENQ_NEW);
		statusMap.put("booking_offered", BOOKING_STATUS.ENQ_CONF);
		statusMap.put("alternative_booking_offered", BOOKING_STATUS.ENQ_ALT);
		statusMap.put("availability_request_denied", BOOKING_STATUS.ENQ_DENIED);
	}

	/**
	 * Maps the same state strings one-to-one to conversation statuses and also covers
	 * express_enquiry_declined; a new state string needs an entry in each table, or it falls back
	 * to the default status.
	 */
	private static final HashMap<String, CONVERSATION_STATUS> convStatusMap = new HashMap<String, CONVERSATION_STATUS>(10);
	static {
		convStatusMap.put("booking_accepted", CONVERSATION_STATUS.BOOK_ACCEPTED);
		convStatusMap.put("booking_denied", CONVERSATION_STATUS.BOOK_DENIED);
		convStatusMap.put("booking_no_response", CONVERSATION_STATUS.BOOK_NO_RESP);
		convStatusMap.put("booking_requested", CONVERSATION_STATUS.BOOK_REQUESTED);
		convStatusMap.put("booking_cancelled", CONVERSATION_STATUS.BOOK_CANCELLED);
		convStatusMap.put("availability_requested", CONVERSATION_STATUS.ENQ_REQUEST);
		convStatusMap.put("booking_offered", CONVERSATION_STATUS.BOOK_OFFERED);
		convStatusMap.put("alternative_booking_offered", CONVERSATION_STATUS.ALT_OFFERED);
		convStatusMap.put("availability_request_denied", CONVERSATION_STATUS.ENQ_DENIED);
		convStatusMap.put("express_enquiry", CONVERSATION_STATUS.ENQ_EXPRESS);
		convStatusMap.put("express_enquiry_declined", CONVERSATION_STATUS.ENQ_EXPRESS_DECLINED);
	}

	public Conversation() {

	}

	/**
	 * Reads snake_case response keys while the column names above are camelCase; the flagged key
	 * is read through the FLAGGED constant, whose value matches.
	 */
	public Conversation(Map<String, Object> response) {
		super(response);

		bookingId = AppUtils.toLong(response.get("booking_id"));
		userId = AppUtils.toLong(response.get("user_id"));
		withUserId = AppUtils.toLong(response.get("with_user_id"));
		propertyId = AppUtils.toLong(response.get("property_id"));
		unactioned = AppUtils.toBoolean(response.get("unactioned"));
		archived = AppUtils.toBoolean(response.get("archived"));
		bookingOfferId = AppUtils.toLong(response.get("booking_offer_id"));
		containsSimpleMessage = AppUtils.toBoolean(response.get("contains_simple_message"));
		availabilityRequestId = AppUtils.toLong(response.get("availability_request_id"));
		// A cast, so a non-string state throws ClassCastException; a missing one stays null and
		// later resolves to the fallback statuses.
		state = (String)response.get("state");
		flagged = AppUtils.toBoolean(response.get(FLAGGED));
	}

	@SuppressWarnings("unchecked")
	public Conversation(Map<String, Value> response, boolean fromRemote) {
		super(response, fromRemote);

		bookingId = AppUtils.toLong(response.get("booking_id"));
		userId = AppUtils.toLong(response.get("user_id"));
		withUserId = AppUtils.toLong(response.get("with_user_id"));
		propertyId = AppUtils.toLong(response.get("property_id"));
		unactioned = AppUtils.toBoolean(response.get("unactioned"));
		archived = AppUtils.toBoolean(response.get(ARCHIVED));
		bookingOfferId = AppUtils.toLong(response.get("booking_offer_id"));
		containsSimpleMessage = AppUtils.toBoolean(response.get("contains_simple_message"));
		availabilityRequestId = AppUtils.toLong(response.get("availability_request_id"));
		state = AppUtils.toText(response.get("state"));
		flagged = AppUtils.toBoolean(response.get(FLAGGED));
	}

	public long getBookingId() {
		return bookingId;
	}

	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}

	public long getWithUserId() {
		return withUserId;
	}

	public void setWithUserId(long withUserId) {
		this.withUserId = withUserId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public boolean isUnactioned() {
		return unactioned;
	}

	public void setUnactioned(boolean unactioned) {
		this.unactioned = unactioned;
	}

	public boolean isArchived() {
		return archived;
	}

	/**
	 * Records the new value through addChange as well as setting the field; the third argument is
	 * true here but false in setFlagged.
	 */
	public void setArchived(boolean archived) {
		this.archived = archived;
		addChange(ARCHIVED, archived, true);
	}

	public long getBookingOfferId() {
		return bookingOfferId;
	}

	public void setBookingOfferId(long bookingOfferId) {
		this.bookingOfferId = bookingOfferId;
	}

	public boolean isContainsSimpleMessage() {
		return containsSimpleMessage;
	}

	public void setContainsSimpleMessage(boolean containsSimpleMessage) {
		this.containsSimpleMessage = containsSimpleMessage;
	}

	public long getAvailabilityRequestId() {
		return availabilityRequestId;
	}

	public void setAvailabilityRequestId(long availabilityRequestId) {
		this.availabilityRequestId = availabilityRequestId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
		addChange(FLAGGED, flagged, false);
	}

	public boolean isFlagged() {
		return flagged;
	}

	@JsonIgnore
	public CONVERSATION_STATUS getConversationStatus() {
		// Null and unrecognised states both yield BOOK_DENIED, so the result is never null.
		if (state==null)
			return CONVERSATION_STATUS.BOOK_DENIED;
		else {
			CONVERSATION_STATUS status = convStatusMap.get(state);
			if (status==null) {
				status = CONVERSATION_STATUS.BOOK_DENIED;
			}
			return status;
		}
	}

	/**
	 * A null or unrecognised state yields REJECTED. conversation must not be null.
	 */
	public static BOOKING_STATUS getBookingStatus(Conversation conversation) {
		String state = conversation.getState();
		if (state==null)
			return BOOKING_STATUS.REJECTED;
		else {
			// The lookup is exact and case-sensitive, since HashMap matches keys by equals.
			BOOKING_STATUS status = statusMap.get(state);
			if (status==null)
				status = BOOKING_STATUS.REJECTED;
			return status;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass writes first, and the private Parcel constructor calls super(in) first
		// and then reads the fields in exactly this order, so both sides must change together.
		super.writeToParcel(dest, flags);

		dest.writeLong(bookingId);
		dest.writeLong(withUserId);
		dest.writeLong(userId);
		dest.writeLong(propertyId);
		dest.writeLong(bookingOfferId);
		dest.writeLong(availabilityRequestId);
		dest.writeString(state);
		// The four booleans travel as one array, and the reader allocates a length-4 array to
		// match, so adding a flag means changing both sides.
		dest.writeBooleanArray(new boolean[]{unactioned, archived, containsSimpleMessage, flagged});
	}

	/**
	 * Reached only through CREATOR.
	 */
	private Conversation(Parcel in) {
		super(in);

		bookingId = in.readLong();
		withUserId = in.readLong();
		userId = in.readLong();
		propertyId = in.readLong();
		bookingOfferId = in.readLong();
		availabilityRequestId = in.readLong();
		state = in.readString();
		boolean[] booleans = new boolean[4];
		in.readBooleanArray(booleans);
		unactioned = booleans[0];
		archived = booleans[1];
		containsSimpleMessage = booleans[2];
		flagged = booleans[3];
	}

	/**
	 * Required by the Android Parcelable contract to rebuild conversations, and arrays of them,
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
		@Override
		public Conversation createFromParcel(Parcel source) {
			return new Conversation(source);
		}

		@Override
		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}

	};}
