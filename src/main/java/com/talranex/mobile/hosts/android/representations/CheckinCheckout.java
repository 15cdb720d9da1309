/*
 * Combines a booking with its property, tenant info sheet and conversation into one object for
 * check-in and check-out display. Most getters delegate straight to the booking. The hour getters
 * let the booking's own time override the property's default. getDaysForEvent sorts the next
 * relevant date against the current day. The constructors replace a null property or tenant info
 * sheet with an empty instance, so later getters can call them without checks; the booking and
 * conversation are stored as given.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CheckinCheckout {

	private static final String TAG = CheckinCheckout.class.getSimpleName();

	/**
	 * Buckets returned by getDaysForEvent; PAST is returned only once both the check-in day and
	 * the check-out day are behind today.
	 */
	public enum EVENT_DATE {
		PAST, TODAY, TOMORROW, THIS_MONTH, NEXT_MONTH, THIS_YEAR, NEXT_YEAR
	}

	private Booking booking;
	private Property property;
	private TenantInfoSheet tenantInfoSheet;
	private Conversation conversation;

	/**
	 * Uses a fresh tenant info sheet and no conversation.
	 */
	public CheckinCheckout(Booking booking, Property property){
		this(booking, property, new TenantInfoSheet(), null);
	}

	public CheckinCheckout(Booking booking, Property property, TenantInfoSheet tenantInfoSheet, Conversation conversation) {
		this.booking = booking;
		this.property = property;
		this.tenantInfoSheet = tenantInfoSheet;
		if (property==null) {
			this.property = new Property();
		}
		if (tenantInfoSheet==null) {
			this.tenantInfoSheet = new TenantInfoSheet();
		}
		this.conversation = conversation;
	}

	public String getTenantName() {
		return tenantInfoSheet.getFirstName() + " " + tenantInfoSheet.getLastName();
	}

	public String getPropertyName() {
		return property.getName();
	}

	/**
	 * A note counts as present whenever it is non-null, so an empty note still returns true.
	 */
	public boolean hasNote() {
		return booking.getNote() != null;
	}

	public boolean isCheckInOutSameYear() {
		return booking.isCheckInOutSameYear();
	}

	public String getCheckInDay(Locale locale) {
		return booking.getCheckInDay(locale);
	}

	public String getCheckOutDay(Locale locale) {
		return booking.getCheckOutDay(locale);
	}

	public String getCheckInYear() {
		return booking.getCheckInYear();
	}

	public String getCheckOutYear() {
		return booking.getCheckOutYear();
	}

	public int getNumDays() {
		return booking.getNumDays();
	}

	public int getNumGuests() {
		return booking.getNumberOfGuests();
	}

	public String getCheckInHour() {
		// Booking specific check-in time gets priority
		Date time = booking.getCheckInTime();
		// If not set, use the property check-in time
		if (time==null)
			time = property.getCheckInTime();
		// Returns null when neither the booking nor the property has a time, otherwise the time
		// formatted by DateFormatter.
		return time==null?null:DateFormatter.formatTime(time);
	}

	public String getCheckOutHour() {
		// Booking specific check-out time gets priority
		Date time = booking.getCheckOutTime();
		// If not set, use the property check-out time
		if (time==null)
			time = property.getCheckOutTime();
		return time==null?null:DateFormatter.formatTime(time);
	}

	/**
	 * Compares by year and day of year from the two calendars rather than by elapsed time, so any
	 * two instants on the same calendar day give TODAY.
	 */
	public EVENT_DATE getDaysForEvent() {
		Calendar nowCal = AppUtils.createUtcCalendar();

		Calendar eventCal = AppUtils.getUtcCalendar();
		eventCal.setTime(booking.getCheckInDate());
		// Use the check-in day, or the check-out day if check-in is already past
		int nowYear = nowCal.get(Calendar.YEAR);
		int nowDay = nowCal.get(Calendar.DAY_OF_YEAR);
		int eventYear = eventCal.get(Calendar.YEAR);
		int eventDay = eventCal.get(Calendar.DAY_OF_YEAR);

		// When check-in is strictly before today, the check-out date decides instead, so a stay in
		// progress is reported by how far away its check-out is.
		if (eventYear<nowYear || (eventYear==nowYear && eventDay<nowDay)) {
			eventCal.setTime(booking.getCheckOutDate());
			eventYear = eventCal.get(Calendar.YEAR);
			eventDay = eventCal.get(Calendar.DAY_OF_YEAR);
		}

		if (eventYear==nowYear) {
			int deltaDays = eventDay-nowDay;
			if (deltaDays<0)
				return EVENT_DATE.PAST;
			else if (deltaDays==0)
				return EVENT_DATE.TODAY;
			else if (deltaDays==1)
				return EVENT_DATE.TOMORROW;
			else {
				// Let's compare months to distinguish next_month
				// from the beginning to the end of the year.
				int nowMonth = nowCal.get(Calendar.MONTH);
				// Despite its name this holds the month of whichever date was chosen above, which
				// is the check-out date once check-in has passed. A month difference of exactly 1
				// gives NEXT_MONTH; larger gaps give THIS_YEAR.
				int checkinMonth = eventCal.get(Calendar.MONTH);
				return nowMonth==checkinMonth?EVENT_DATE.THIS_MONTH:checkinMonth-nowMonth==1?EVENT_DATE.NEXT_MONTH:EVENT_DATE.THIS_YEAR;
			}
		}
		else if (eventYear>nowYear) {
			// If the event is next year, check whether it is tomorrow across the year boundary
			if (eventDay+(nowCal.getActualMaximum(Calendar.DAY_OF_YEAR)-nowDay)==1) {
				return EVENT_DATE.TOMORROW;
			}else {
				int checkinMonth = eventCal.get(Calendar.MONTH);
				if (checkinMonth>0) {
					return EVENT_DATE.NEXT_YEAR;
				}
				// Event in January: it is next month only if we are now in December
				else if (nowCal.get(Calendar.MONTH)<nowCal.getMaximum(Calendar.MONTH)) {
					return EVENT_DATE.NEXT_YEAR;
				}
				else {
					return  EVENT_DATE.NEXT_MONTH;
				}
			}
		}
		else
			return EVENT_DATE.PAST;
	}

	public Date getCheckInDate() {
		return booking.getCheckInDate();
	}

	public Date getCheckOutDate() {
		return booking.getCheckOutDate();
	}

	public Booking getBooking() {
		return booking;
	}

	public void setBooking(Booking booking) {
		this.booking = booking;
	}

	public Property getProperty() {
		return property;
	}

	public TenantInfoSheet getTenantInfoSheet() {
		return tenantInfoSheet;
	}

	public Conversation getConversation() {
		return conversation;
	}
}
