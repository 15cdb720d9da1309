/*
 * Collects everything a row in the bookings list shows, taken either from a pending BookingMessage
 * or from a confirmed Booking, together with its conversation, property, guest, latest message and
 * review. Both public constructors first call a shared private constructor, which sets the booking
 * status, the guest display name and the message and review flags. They then copy the dates,
 * currency, host price, guest count and a "since" timestamp from their source. The formatted
 * dates, the same-year check and the day count are computed lazily and cached. compareTo orders
 * rows by since, newest first.
 */
package com.talranex.mobile.hosts.android.representations;

import android.text.format.DateUtils;

import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.representations.Message.MESSAGE_TYPE;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An object with all of the data required to represent a booking in the
 * Bookings section.
 */
public class BookingUIData implements Comparable<BookingUIData> {

	private static final String TAG = BookingUIData.class.getSimpleName();

	private String currency;

	private double price;

	private Date checkInDay;
	private String mCheckInDay;
	private String mCheckInYear;

	private Date checkOutDay;
	private String mCheckOutDay;
	private String mCheckOutYear;

	private int numGuests;
	private String displayedName;
	private BookingMessage bookingMessage;
	private Conversation.BOOKING_STATUS status;
	private Conversation conv;
	private Property property;
	private Booking booking;
	private User user;
	private Message message;
	private Review review;
	private boolean isMessage;
	private boolean isReview;
	private TenantInfoSheet tis;
	private Integer numDays;
	private Boolean mIsSameYear;
	private Date since;

	public BookingUIData(Conversation conv, BookingMessage bookingMessage,
			Property property, User user, Message message) {

		// The message path has no tenant info sheet or review, so both are passed as null.
		this(conv, property, user, null, message, null);
		this.bookingMessage = bookingMessage;

		checkInDay = bookingMessage.getCheckInDate();
		checkOutDay = bookingMessage.getCheckOutDate();
		currency = bookingMessage.getCurrencyCode();
		price = bookingMessage.getTotalPriceOfStayForHost();
		numGuests = bookingMessage.getNumberOfGuests();
		// The activity time is the message's creation time when a message exists, and otherwise
		// the booking message's creation time.
		since = (message != null) ? message.getCreatedAt() : bookingMessage
				.getCreatedAt();
	}

	public BookingUIData(Conversation conv, Booking booking, Property property,
			User user, TenantInfoSheet tis, Message message, Review review,
			Message latestMessage) {

		this(conv, property, user, tis, message, review);

		this.booking = booking;
		checkInDay = booking.getCheckInDate();
		checkOutDay = booking.getCheckOutDate();
		currency = booking.getCurrencyCode();
		price = booking.getTotalPriceOfStayForHost();
		numGuests = booking.getNumberOfGuests();
		// The activity time takes the first non-null of: the latest message's time, the given
		// message's time, and the booking's creation time.
		since = (latestMessage != null) ? latestMessage.getCreatedAt()
				: (message != null) ? message.getCreatedAt() : booking
						.getCreatedAt();

	}

	/**
	 * Runs before the public constructors copy their source fields. It therefore sets up only what
	 * both paths share.
	 */
	private BookingUIData(Conversation conv, Property property, User user,
			TenantInfoSheet tis, Message message, Review review) {

		this.conv = conv;
		this.property = property;
		this.tis = tis;

		// A null user is replaced with an empty User. This keeps getDisplayedName below and
		// getUser free of null checks.
		if ((this.user = user) == null) {
			this.user = new User();
		}

		this.message = message;
		status = Conversation.getBookingStatus(conv);
		// Confirmed or cancelled bookings ask for the display name with true, and every other
		// status asks with false. A tenant info sheet, when present, takes priority over the user
		// for the name.
		if (status == BOOKING_STATUS.CONFIRMED
				|| status == BOOKING_STATUS.CANCELLED) {
			displayedName = tis != null ? tis.getDisplayedName(true) : this.user
					.getDisplayedName(true);
		} else {
			displayedName = tis != null ? tis.getDisplayedName(false) : this.user
					.getDisplayedName(false);
		}
		// When message is null, isMessage stays false.
		if (message != null) {
			MESSAGE_TYPE type = message.getMessageType();
			isMessage = (type == MESSAGE_TYPE.SIMPLE
					|| type == MESSAGE_TYPE.REVIEW || type == MESSAGE_TYPE.WITH_GUEST_BOOKING);
		}

		this.review = review;

		isReview = (review != null) ? true : false;

	}

	public Date getSince() {
		return since;
	}

	public boolean isMessage() {
		// A review outranks a message. When both are set, this returns false.
		return isMessage && !isReview;
	}

	public boolean isReview() {
		return isReview;
	}

	/**
	 * @return the status
	 */
	public BOOKING_STATUS getStatus() {
		return status;
	}

	/**
	 * A note counts only for the four closed statuses and only when a Booking is attached. Rows
	 * built from a BookingMessage return false unless setBooking was called.
	 */
	public boolean hasNote() {
		if (status == BOOKING_STATUS.CONFIRMED
				|| status == BOOKING_STATUS.CANCELLED
				|| status == BOOKING_STATUS.EXPIRED
				|| status == BOOKING_STATUS.REJECTED) {
			if (booking != null) {
				return (booking.getNote() != null);
			}
		}
		return false;
	}

	/**
	 * Offer and denial messages always count as read. For example, an unread BOOKING_OFFERED
	 * message returns true, while an unread SIMPLE message returns false.
	 */
	public boolean isMessageRead() {
		boolean isRead = true;
		if (message != null) {
			MESSAGE_TYPE type = message.getMessageType();
			if (type != MESSAGE_TYPE.BOOKING_DENIED
					&& type != MESSAGE_TYPE.AVAIL_DENIED
					&& type != MESSAGE_TYPE.BOOKING_OFFERED
					&& type != MESSAGE_TYPE.ALT_BOOKING_OFFERED) {
				if (message.isUnread()) {
					isRead = false;
				}
			}
		}

		return isRead;
	}

	public String getBookersName() {
		return displayedName;
	}

	/**
	 * Gets the total price of the stay for the host.
	 *
	 * @return the total price of the stay for the host.
	 */
	public double getMoney() {
		return price;
	}

	/**
	 * Gets the currency of the price.
	 *
	 * @return the currency code.
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Gets property name.
	 *
	 * @return property name.
	 */
	public String getPropertyName() {
		return property.getName();
	}

	/**
	 * The string is cached on the first call. A later call with a different locale still returns
	 * the text formatted with the first locale. The same applies to getCheckOutDay.
	 */
	public String getCheckInDay(Locale locale) {
		if (mCheckInDay == null) {
			mCheckInDay = DateFormatter.formatDayMonth(locale, checkInDay);
		}
		return mCheckInDay;
	}

	public Date getCheckInDate() {
		return checkInDay;
	}

	/** @return checkout date of the booking */
	public Date getCheckOutDate() {
		return checkOutDay;
	}

	/**
	 * Whether the conversation is flagged.
	 *
	 * @return Boolean value.
	 */
	public boolean isFlagged() {
		return conv.isFlagged();
	}

	public boolean isCheckInOutSameYear() {
		// The Boolean wrapper uses null to mean not yet computed. Once set, the cached value is
		// returned without calling DateFormatter again.
		if (mIsSameYear == null) {
			mIsSameYear = DateFormatter.isSameYear(checkInDay, checkOutDay);
		}
		return mIsSameYear;
	}

	/*
	 * @return short year representation of the check-in date.
	 */
	public String getCheckInYear() {
		if (mCheckInYear == null) {
			mCheckInYear = DateFormatter.formatShortYear(checkInDay);
		}
		return mCheckInYear;
	}

	public String getCheckOutDay(Locale locale) {
		if (mCheckOutDay == null) {
			mCheckOutDay = DateFormatter.formatDayMonth(locale, checkOutDay);
		}
		return mCheckOutDay;
	}

	/** @return short year representation of the check-out date. */
	public String getCheckOutYear() {
		if (mCheckOutYear == null) {
			mCheckOutYear = DateFormatter.formatShortYear(checkOutDay);
		}
		return mCheckOutYear;
	}

	/* Calculates number of days between check-in and check-out dates */
	public int getNumDays() {
		// Uses an Integer so that null can mean not computed yet. Dates changed after the first
		// call would not be reflected.
		if (numDays == null) {
			numDays = DateFormatter.daysBetween(checkInDay, checkOutDay);
		}
		return numDays;
	}

	public int getNumGuests() {
		return numGuests;
	}

	/**
	 * Gets the minutes passed since the booking's latest activity.
	 *
	 * @return minutes passed.
	 */
	public long getMinutesPassed() {
		final Calendar cal = AppUtils.createUtcCalendar();
		final long currentTime = cal.getTimeInMillis();
		// Integer division truncates the result. For example, 179,999 ms elapsed gives 2 minutes.
		// since must be non-null.
		return (currentTime - since.getTime()) / DateUtils.MINUTE_IN_MILLIS;
	}

	public long getMinutesToConfirm() {

		long res = -1;
		// Returns -1 unless the status is NEW or the conversation is an express enquiry.
		if (status != BOOKING_STATUS.NEW && !isExpressEnquiry())
			return res;
		else {
			final Calendar cal = AppUtils.createUtcCalendar();
			final long currentTime = cal.getTimeInMillis();
			// Express enquiries always count from the conversation's creation time. Other
			// conversations count from updatedAt and fall back to createdAt when that is null.
			Date createdAt = isExpressEnquiry() ? null : conv.getUpdatedAt();
			createdAt = createdAt == null ? conv.getCreatedAt() : createdAt;
			// minutes left of a 36 hour window
			res = (Conversation.CONV_EXP_TIME - (currentTime - createdAt
					.getTime()))
					/ DateUtils.MINUTE_IN_MILLIS;

			return res;
		}
	}

	/**
	 * @return the booking
	 */
	public Booking getBooking() {
		return booking;
	}

	public BookingMessage getBookingMessage() {
		return bookingMessage;
	}

	/**
	 * @param booking
	 *            the booking to set
	 */
	public void setBooking(Booking booking) {
		this.booking = booking;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(Message message) {
		this.message = message;
		// Passing null clears the message but leaves isMessage at its earlier value.
		if (message != null) {
			MESSAGE_TYPE type = message.getMessageType();
			isMessage = (type == MESSAGE_TYPE.SIMPLE
					|| type == MESSAGE_TYPE.REVIEW || type == MESSAGE_TYPE.WITH_GUEST_BOOKING);
		}

	}

	public boolean isExpressEnquiry() {
		// Requires a non-null conversation, as isFlagged does.
		return getConversation().getConversationStatus() == CONVERSATION_STATUS.ENQ_EXPRESS;
	}

	public void setReview(Review review) {
		this.review = review;

		// The review flag follows the argument, so passing null turns isMessage back on for a
		// simple message.
		isReview = (review != null) ? true : false;
	}

	/**
	 * @param bookingMessage
	 *            the bookingMessage to set
	 */
	public void setBookingMessage(BookingMessage bookingMessage) {
		this.bookingMessage = bookingMessage;
	}

	/**
	 * @return the message
	 */
	public Message getMessage() {
		return message;
	}

	/**
	 * @return the review
	 */
	public Review getReview() {
		return review;
	}

	/**
	 * @return the property
	 */
	public Property getProperty() {
		return property;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @return the conv
	 */
	public Conversation getConversation() {
		return conv;
	}

	/**
	 * @return the tis
	 */
	public TenantInfoSheet getTenantInfoSheet() {
		return tis;
	}

	@Override
	public int compareTo(BookingUIData another) {
		// The arguments are reversed so that a later since sorts first. For example, a row from
		// 10:05 comes before one from 09:00. Both since values must be non-null.
		return another.getSince().compareTo(since);
	}

}
