/*
 * Models a conversation message stored in the messages ORMLite table, which is also passed between
 * Android components as a Parcelable. An instance is built from either a plain map or a msgpack
 * map. The server's raw type string maps to a MESSAGE_TYPE through the static messageTypes table,
 * and that result drives shouldTranslate and the UI layer's choice of body. Only setUnread and
 * setHiddenFromRecipient record a change through SyncableEntity's addChange; the other setters
 * just assign the field. Parceling writes SyncableEntity's state first, then this class's fields,
 * and the private Parcel constructor reads them back in that same order.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "messages")
public class Message extends SyncableEntity {
	private static final long serialVersionUID = 1L;

	private static final String TAG = Message.class.getSimpleName();
	/**
	 * BOOKING_MESSAGE has no entry in messageTypes, so getMessageType never returns it.
	 * MessageUIData assigns it to items that hold only a BookingMessage.
	 */
	public static enum MESSAGE_TYPE {EXPRESS_ENQUIRY,EXPRESS_ENQUIRY_DECLINED,AVAIL_REQUESTED,AVAIL_DENIED,ALT_BOOKING_OFFERED,BOOKING_OFFERED,
		BOOKING_REQUESTED,BOOKING_ACCEPTED,BOOKING_DENIED,BOOKING_NO_RESP,BOOKING_CANCELLED,BOOKING_MESSAGE,SIMPLE,REVIEW,WITH_GUEST_BOOKING}

	/**
	 * These strings serve as the column names in the annotations below and as the names used when
	 * querying those columns.
	 */
	public static final String UNREAD = "unread";
	public static final String UNACTIONED = "unactioned";
	public static final String BOOKING_MESSAGE_ID = "bookingMessageId";
	public static final String SENDER_ID = "senderId";
	public static final String RECIPIENT_CONVERSATION_ID = "recipientConversationId";
	public static final String SENDER_CONVERSATION_ID = "senderConversationId";
	public static final String HIDDEN_FROM_RECIPIENT = "hiddenFromRecipient";
	public static final String TYPE = "type";

	/**
	 * Holds the server's raw type string, such as "Message::Simple", not an enum constant name;
	 * getMessageType translates it.
	 */
	@DatabaseField(columnName = TYPE, index = true)
	private String type;

	@DatabaseField
	private String bodyForSender;

	@DatabaseField
	private String bodyForRecipient;

	@DatabaseField(columnName = SENDER_ID, index = true)
	private long senderId;

	@DatabaseField
	private long recipientId;

	@DatabaseField
	private long propertyId;

	@DatabaseField
	private long bookingId;

	@DatabaseField(columnName = SENDER_CONVERSATION_ID)
	private long senderConversationId;

	@DatabaseField(columnName = RECIPIENT_CONVERSATION_ID, index = true)
	private long recipientConversationId;

	@DatabaseField(columnName = BOOKING_MESSAGE_ID, index = true)
	private long bookingMessageId;

	@DatabaseField(columnName = UNREAD, index=true)
	private boolean unread;

	@DatabaseField(columnName = UNACTIONED, index=true)
	private boolean unactioned;

	@DatabaseField(columnName = HIDDEN_FROM_RECIPIENT, index=true)
	private boolean hiddenFromRecipient;

	/**
	 * The SERIALIZABLE data type stores the whole Translation as Java-serialized bytes in one
	 * column, so Translation must be Serializable. Neither map constructor nor the Parcel path
	 * sets this field.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private Translation translation;

	/**
	 * JsonIgnore keeps Jackson from emitting this derived value as a property. The lookup returns
	 * null when type is null or is none of the mapped strings; for example, "Message::Unknown"
	 * gives null.
	 */
	@JsonIgnore
	public MESSAGE_TYPE getMessageType() {
		return messageTypes.get(type);
	}

	/**
	 * The initial capacity of 14 equals the number of entries the static block puts. The map is
	 * public and can be modified by other code.
	 */
	public static final HashMap<String, MESSAGE_TYPE> messageTypes = new HashMap<String, MESSAGE_TYPE>(14);

	static {
		messageTypes.put("Message::Review", MESSAGE_TYPE.REVIEW);
		messageTypes.put("Message::Simple", MESSAGE_TYPE.SIMPLE);
		messageTypes.put("Message::BookingAccepted", MESSAGE_TYPE.BOOKING_ACCEPTED);
		messageTypes.put("Message::BookingRequested", MESSAGE_TYPE.BOOKING_REQUESTED);
		messageTypes.put("Message::BookingNoResponse", MESSAGE_TYPE.BOOKING_NO_RESP);
		messageTypes.put("Message::BookingDenied", MESSAGE_TYPE.BOOKING_DENIED);
		messageTypes.put("Message::BookingCancelled", MESSAGE_TYPE.BOOKING_CANCELLED);
		messageTypes.put("Message::WithGuestBooking", MESSAGE_TYPE.WITH_GUEST_BOOKING);
		messageTypes.put("Message::AvailabilityRequested", MESSAGE_TYPE.AVAIL_REQUESTED);
		messageTypes.put("Message::BookingOffered", MESSAGE_TYPE.BOOKING_OFFERED);
		messageTypes.put("Message::AlternativeBookingOffered", MESSAGE_TYPE.ALT_BOOKING_OFFERED);
		messageTypes.put("Message::AvailabilityRequestDenied", MESSAGE_TYPE.AVAIL_DENIED);
		messageTypes.put("Message::ExpressEnquiry", MESSAGE_TYPE.EXPRESS_ENQUIRY);
		messageTypes.put("Message::ExpressEnquiryDeclined", MESSAGE_TYPE.EXPRESS_ENQUIRY_DECLINED);
	}

	public Message() {
	}

	/**
	 * Reads the plain-map payload. String fields are cast, so a non-String value under those keys
	 * throws ClassCastException, while ids and flags go through AppUtils converters.
	 */
	public Message(Map<String, Object> messageMap) {
		super(messageMap);

		type = (String) messageMap.get("type");
		bodyForSender = (String) messageMap.get("body_for_sender");
		bodyForRecipient = (String) messageMap.get("body_for_recipient");
		senderId = AppUtils.toLong(messageMap.get("sender_id"));
		recipientId = AppUtils.toLong(messageMap.get("recipient_id"));
		propertyId = AppUtils.toLong(messageMap.get("property_id"));
		bookingId = AppUtils.toLong(messageMap.get("booking_id"));
		senderConversationId = AppUtils.toLong(messageMap.get("sender_conversation_id"));
		recipientConversationId = AppUtils.toLong(messageMap.get("recipient_conversation_id"));
		unread = AppUtils.toBoolean(messageMap.get("unread"));
		unactioned = AppUtils.toBoolean(messageMap.get("unactioned"));
		hiddenFromRecipient = AppUtils.toBoolean(messageMap.get("hidden_from_recipient"));
		bookingMessageId = AppUtils.toLong(messageMap.get("booking_message_id"));
	}

	/**
	 * The boolean keeps this overload distinct from the Map<String, Object> one after erasure. It
	 * goes to SyncableEntity unchanged.
	 */
	public Message(Map<String, Value> messageMap, boolean shouldExcludeFromChanges) {
		super(messageMap, shouldExcludeFromChanges);

		// Reads the same keys as the plain-map constructor, but from msgpack Values, so strings go
		// through AppUtils.toText instead of a cast.
		type = AppUtils.toText(messageMap.get("type"));
		bodyForSender = AppUtils.toText(messageMap.get("body_for_sender"));
		bodyForRecipient = AppUtils.toText(messageMap.get("body_for_recipient"));
		senderId = AppUtils.toLong(messageMap.get("sender_id"));
		recipientId = AppUtils.toLong(messageMap.get("recipient_id"));
		propertyId = AppUtils.toLong(messageMap.get("property_id"));
		bookingId = AppUtils.toLong(messageMap.get("booking_id"));
		senderConversationId = AppUtils.toLong(messageMap.get("sender_conversation_id"));
		recipientConversationId = AppUtils.toLong(messageMap.get("recipient_conversation_id"));
		unread = AppUtils.toBoolean(messageMap.get("unread"));
		unactioned = AppUtils.toBoolean(messageMap.get("unactioned"));
		hiddenFromRecipient = AppUtils.toBoolean(messageMap.get("hidden_from_recipient"));
		bookingMessageId = AppUtils.toLong(messageMap.get("booking_message_id"));
	}

	public long getBookingMessageId() {
		return bookingMessageId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBodyForSender() {
		return bodyForSender;
	}

	public void setBodyForSender(String bodyForSender) {
		this.bodyForSender = bodyForSender;
	}

	public String getBodyForRecipient() {
		return bodyForRecipient;
	}

	public void setBodyForRecipient(String bodyForRecipient) {
		this.bodyForRecipient = bodyForRecipient;
	}

	public long getSenderId() {
		return senderId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(long recipientId) {
		this.recipientId = recipientId;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
		
		// Records the edit through SyncableEntity's addChange under "unread". That string is both
		// the column name and the payload key the constructors read.
		addChange(UNREAD, unread, false);
	}

	public long getBookingId() {
		return bookingId;
	}

	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}

	public boolean isUnactioned() {
		return unactioned;
	}

	public void setUnactioned(boolean unactioned) {
		this.unactioned = unactioned;
	}

	public long getSenderConversationId() {
		return senderConversationId;
	}

	public void setSenderConversationId(long senderConversationId) {
		this.senderConversationId = senderConversationId;
	}

	public long getRecipientConversationId() {
		return recipientConversationId;
	}

	public void setRecipientConversationId(long recipientConversationId) {
		this.recipientConversationId = recipientConversationId;
	}

	public boolean isHiddenFromRecipient() {
		return hiddenFromRecipient;
	}

	public void setHiddenFromRecipient(boolean hiddenFromRecipient) {
		this.hiddenFromRecipient = hiddenFromRecipient;

		// Records the edit under "hidden_from_recipient", the payload key the constructors read,
		// not under the HIDDEN_FROM_RECIPIENT column name "hiddenFromRecipient".
		addChange("hidden_from_recipient", hiddenFromRecipient, false);
	}

	public Translation getTranslation() {
		return translation;
	}

	public void setTranslation(Translation translation) {
		this.translation = translation;
	}

	/**
	 * Returns true only for SIMPLE, REVIEW and WITH_GUEST_BOOKING. For example,
	 * "Message::BookingAccepted" maps to BOOKING_ACCEPTED and gives false, and an unmapped type
	 * gives null and so also false.
	 */
	public boolean shouldTranslate() {
		MESSAGE_TYPE messageType = getMessageType();
		return messageType == MESSAGE_TYPE.SIMPLE ||
			   messageType == MESSAGE_TYPE.REVIEW ||
			   messageType == MESSAGE_TYPE.WITH_GUEST_BOOKING;
	}

	/**
	 * Android rebuilds parceled instances through this static CREATOR, which hands each Parcel to
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(final Parcel source) {
			return new Message(source);
        }

		@Override
		public Message[] newArray(final int size) {
			return new Message[size];
		}
    };

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The superclass state must come first because the Parcel constructor calls super(source)
		// before it reads any field of this class. Any reordering here must be mirrored there, or
		// every later value would be read into the wrong field.
		super.writeToParcel(dest, flags);

		dest.writeString(type);
		dest.writeString(bodyForSender);
		dest.writeString(bodyForRecipient);
		dest.writeLong(senderId);
		dest.writeLong(recipientId);
		dest.writeLong(propertyId);
		dest.writeLong(bookingId);
		dest.writeLong(senderConversationId);
		dest.writeLong(recipientConversationId);
		dest.writeLong(bookingMessageId);

		// The three flags travel as one boolean array. The reader allocates exactly three slots,
		// and Parcel.readBooleanArray rejects an array of a different length, so adding a flag
		// means changing both sides. The translation is not written, so an unparceled copy has
		// none.
		dest.writeBooleanArray(new boolean[] {unread, unactioned, hiddenFromRecipient});
	}

	private Message(final Parcel source) {
		super(source);

		this.type = source.readString();
		this.bodyForSender = source.readString();
		this.bodyForRecipient = source.readString();
		this.senderId = source.readLong();
		this.recipientId = source.readLong();
		this.propertyId = source.readLong();
		this.bookingId = source.readLong();
		this.senderConversationId = source.readLong();
		this.recipientConversationId = source.readLong();
		this.bookingMessageId = source.readLong();

		// Indexes 0, 1 and 2 follow the write order: unread, unactioned, hiddenFromRecipient.
		final boolean[] booleans = new boolean[3];
		source.readBooleanArray(booleans);
		this.unread = booleans[0];
		this.unactioned = booleans[1];
		this.hiddenFromRecipient = booleans[2];
	}

	@Override
	public String toString() {
		// Includes only identifying fields and never the message bodies, giving output such as
		// "Message[id=12, sender=7, type=Message::Simple]".
		final StringBuilder builder = new StringBuilder("Message[");

		return builder
			.append("id=").append(getServerId())
			.append(", ").append("sender=").append(senderId)
			.append(", ").append("type=").append(type)
			.append("]").toString();
	}
}
