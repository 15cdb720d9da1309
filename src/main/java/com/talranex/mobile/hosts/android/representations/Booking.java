/*
 * Represents one booking as an ORMLite row in the bookings table, built from a plain map or a
 * MessagePack map with the same snake_case keys, and passed between Android components as a
 * Parcelable. Raw server status strings are stored as they come and mapped to
 * Conversation.BOOKING_STATUS only when read through getBookingStatus. Some setters also record
 * the new value through the inherited addChange, while others only assign the field. The parcel
 * write and read methods must keep the same field order after the superclass data.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "bookings")
public class Booking extends SyncableEntity {
   /**
    * Parcelable entry point; createFromParcel delegates to the private Parcel constructor and
    * newArray only allocates.
    */
   public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
      @Override
      public Booking createFromParcel(Parcel in) {
         return new Booking(in);
      }

      @Override
      public Booking[] newArray(int size) {
         return new Booking[size];
      }
   };
   private static final String TAG = Booking.class.getSimpleName();
   private static final long serialVersionUID = 1L;
   /**
    * Collapses server status strings into the app's statuses; the four cancelled variants all give
    * CANCELLED.
    */
   private static final HashMap<String, BOOKING_STATUS> statusMap = new HashMap<String, BOOKING_STATUS>(8);
   /**
    * Column names used by the DatabaseField annotations below, so changing one renames the stored
    * column.
    */
   public static final String PROPERTY_ID = "propertyId";
   public static final String CHECK_IN_DATE = "checkInDate";
   public static final String CHECK_OUT_DATE = "checkOutDate";
   // statuses can include requested, accepted, cancelled, denied, no_response
   public static final String STATUS = "status";
   public static final String REJECTION_REASON = "rejectionReason";

   static {
      statusMap.put("requested", BOOKING_STATUS.NEW);
      statusMap.put("accepted", BOOKING_STATUS.CONFIRMED);
      statusMap.put("cancelled", BOOKING_STATUS.CANCELLED);
      statusMap.put("cancelled_by_host", BOOKING_STATUS.CANCELLED);
      statusMap.put("cancelled_by_talranex", BOOKING_STATUS.CANCELLED);
      statusMap.put("cancelled_by_guest", BOOKING_STATUS.CANCELLED);
      statusMap.put("no_response", BOOKING_STATUS.EXPIRED);
      statusMap.put("denied", BOOKING_STATUS.REJECTED);
   }

   @DatabaseField(columnName = PROPERTY_ID, index = true)
   private long propertyId;
   /**
    * DATE_LONG stores each date as its millisecond timestamp in a long column.
    */
   @DatabaseField(columnName = CHECK_IN_DATE, dataType = DataType.DATE_LONG)
   private Date checkInDate;
   @DatabaseField(columnName = CHECK_OUT_DATE, dataType = DataType.DATE_LONG, index = true)
   private Date checkOutDate;
   @DatabaseField
   private int numberOfGuests;
   @DatabaseField(columnName = STATUS)
   private String status;
   @DatabaseField
   private String cancellationPolicy;
   @DatabaseField
   private double totalPriceOfStay;
   @DatabaseField
   private double totalPriceOfStayForHost;
   @DatabaseField
   private String currencyCode;
   @DatabaseField(dataType = DataType.DATE_LONG)
   private Date checkInTime;
   @DatabaseField(dataType = DataType.DATE_LONG)
   private Date checkOutTime;
   @DatabaseField(columnName = REJECTION_REASON)
   private String rejectionReason;
   @DatabaseField
   private String authenticationToken;
   @DatabaseField
   private String note;

   public Booking() {
   }

   /**
    * Values are cast to String where dates and texts are read, so another type throws
    * ClassCastException; dates arrive as strings and go through AppUtils.parseDate.
    */
   public Booking(Map<String, Object> map) {
      super(map);
      propertyId = AppUtils.toLong(map.get("property_id"));
      checkInDate = AppUtils.parseDate((String) map.get("check_in_date"));
      checkOutDate = AppUtils.parseDate((String) map.get("check_out_date"));
      numberOfGuests = AppUtils.toInt(map.get("number_of_guests"));
      status = (String) map.get("status");
      cancellationPolicy = (String) map.get("cancellation_policy");
      totalPriceOfStay = AppUtils.toDouble(map.get("total_price_of_stay"));
      totalPriceOfStayForHost = AppUtils.toDouble(map.get("total_price_of_stay_for_host"));
      currencyCode = (String) map.get("currency_code");
      checkInTime = AppUtils.parseDate((String) map.get("check_in_time"));
      checkOutTime = AppUtils.parseDate((String) map.get("check_out_time"));
      rejectionReason = (String) map.get("rejection_reason");
      authenticationToken = (String) map.get("authentication_token");
      note = (String) map.get("note");
   }

   /**
    * MessagePack form with the same keys; the boolean goes to SyncableEntity unchanged.
    */
   public Booking(Map<String, Value> map, boolean shouldExcludeFromChanges) {
      // AppUtils.toText turns each MessagePack text value into a String before date parsing or
      // assignment.
      super(map, shouldExcludeFromChanges);
      propertyId = AppUtils.toLong(map.get("property_id"));
      checkInDate = AppUtils.parseDate(AppUtils.toText(map.get("check_in_date")));
      checkOutDate = AppUtils.parseDate(AppUtils.toText(map.get("check_out_date")));
      numberOfGuests = AppUtils.toInt(map.get("number_of_guests"));
      status = AppUtils.toText(map.get("status"));
      cancellationPolicy = AppUtils.toText(map.get("cancellation_policy"));
      totalPriceOfStay = AppUtils.toDouble(map.get("total_price_of_stay"));
      totalPriceOfStayForHost = AppUtils.toDouble(map.get("total_price_of_stay_for_host"));
      currencyCode = AppUtils.toText(map.get("currency_code"));
      checkInTime = AppUtils.parseDate(AppUtils.toText(map.get("check_in_time")));
      checkOutTime = AppUtils.parseDate(AppUtils.toText(map.get("check_out_time")));
      rejectionReason = AppUtils.toText(map.get("rejection_reason"));
      authenticationToken = AppUtils.toText(map.get("authentication_token"));
      note = AppUtils.toText(map.get("note"));
   }

   /**
    * A null status and any string missing from statusMap both give REJECTED, so accepted gives
    * CONFIRMED while an unknown value such as pending reads as rejected. JsonIgnore keeps this
    * derived value, and the other derived getters below, out of Jackson serialization.
    */
   @JsonIgnore
   public Conversation.BOOKING_STATUS getBookingStatus() {
      if (status == null) {
         return BOOKING_STATUS.REJECTED;
      }
      BOOKING_STATUS localStatus = statusMap.get(status);
      if (localStatus == null) {
         return BOOKING_STATUS.REJECTED;
      } else {
         return localStatus;
      }
   }

   public long getPropertyId() {
      return propertyId;
   }

   /**
    * This setter and the others that only assign their field record no change through addChange.
    */
   public void setPropertyId(long propertyId) {
      this.propertyId = propertyId;
   }

   public Date getCheckInDate() {
      return checkInDate;
   }

   public void setCheckInDate(Date checkInDate) {
      this.checkInDate = checkInDate;
   }

   public Date getCheckOutDate() {
      return checkOutDate;
   }

   public void setCheckOutDate(Date checkOutDate) {
      this.checkOutDate = checkOutDate;
   }

   public int getNumberOfGuests() {
      return numberOfGuests;
   }

   public void setNumberOfGuests(int numberOfGuests) {
      this.numberOfGuests = numberOfGuests;
   }

   public String getStatus() {
      return status;
   }

   /**
    * Records the change with true as the third addChange argument, as setNote does, while the time
    * and rejection setters pass false; it is also the only setter here that calls
    * setzSyncModifiedLocallyExclude(true).
    */
   public void setStatus(String status) {
      this.status = status;
      this.addChange("status", status, true);
      this.setzSyncModifiedLocallyExclude(true);
   }

   public String getCancellationPolicy() {
      return cancellationPolicy;
   }

   public void setCancellationPolicy(String cancellationPolicy) {
      this.cancellationPolicy = cancellationPolicy;
   }

   public double getTotalPriceOfStay() {
      return totalPriceOfStay;
   }

   public void setTotalPriceOfStay(double totalPriceOfStay) {
      this.totalPriceOfStay = totalPriceOfStay;
   }

   public double getTotalPriceOfStayForHost() {
      return totalPriceOfStayForHost;
   }

   public void setTotalPriceOfStayForHost(double totalPriceOfStayForHost) {
      this.totalPriceOfStayForHost = totalPriceOfStayForHost;
   }

   public String getCurrencyCode() {
      return currencyCode;
   }

   public void setCurrencyCode(String currencyCode) {
      this.currencyCode = currencyCode;
   }

   public Date getCheckInTime() {
      return checkInTime;
   }

   public void setCheckInTime(Date checkInTime) {
      this.checkInTime = checkInTime;
      // The Date as passed, possibly null, is recorded as the change value.
      this.addChange("check_in_time", checkInTime, false);
   }

   public Date getCheckOutTime() {
      return checkOutTime;
   }

   public void setCheckOutTime(Date checkOutTime) {
      this.checkOutTime = checkOutTime;
      this.addChange("check_out_time", checkOutTime, false);
   }

   public String getRejectionReason() {
      return rejectionReason;
   }

   public void setRejectionReason(String rejectionReason) {
      this.rejectionReason = rejectionReason;
      this.addChange("rejection_reason", rejectionReason, false);
   }

   public String getAuthenticationToken() {
      return authenticationToken;
   }

   /**
    * The change is recorded with the value as passed before an empty string becomes null, so
    * setNote of an empty string records an empty note while getNote then returns null.
    */
   public void setNote(String note) {
      this.note = note;
      this.addChange("note", note, true);
      if (note != null && note.equals("")) {
         this.note = null;
      }
   }

   public String getNote() {
      return note;
   }

   @JsonIgnore
   public boolean isCheckInOutSameYear() {
      return DateFormatter.isSameYear(checkInDate, checkOutDate);
   }

   @JsonIgnore
   public String getCheckInDay(Locale locale) {
      return DateFormatter.formatDayMonth(locale, checkInDate);
   }

   @JsonIgnore
   public String getCheckOutDay(Locale locale) {
      return DateFormatter.formatDayMonth(locale, checkOutDate);
   }

   @JsonIgnore
   public String getCheckInYear() {
      return DateFormatter.formatShortYear(checkInDate);
   }

   @JsonIgnore
   public String getCheckOutYear() {
      return DateFormatter.formatShortYear(checkOutDate);
   }

   /**
    * The day count comes from DateFormatter.daysBetween on the check-in and check-out dates only;
    * the separate check-in and check-out times play no part.
    */
   @JsonIgnore
   public int getNumDays() {
      return DateFormatter.daysBetween(checkInDate, checkOutDate);
   }

   /**
    * Write order must match Booking(Parcel) field for field, after the superclass data.
    * A null checkInDate or checkOutDate is written as -1, as the two times are.
    */
   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Superclass data goes first, matching the super(in) call that starts the Parcel
      // constructor.
      super.writeToParcel(out, flags);

      out.writeLong(propertyId);
      out.writeLong(checkInDate != null ? checkInDate.getTime() : -1L);
      out.writeLong(checkOutDate != null ? checkOutDate.getTime() : -1L);
      out.writeInt(numberOfGuests);
      out.writeString(status);
      out.writeString(cancellationPolicy);
      out.writeDouble(totalPriceOfStay);
      out.writeDouble(totalPriceOfStayForHost);
      out.writeString(currencyCode);

      out.writeLong((checkInTime != null) ? checkInTime.getTime() : -1L);
      out.writeLong((checkOutTime != null) ? checkOutTime.getTime() : -1L);

      out.writeString(rejectionReason);
      out.writeString(authenticationToken);

      out.writeString(note);
   }

   /**
    * Reads fields in exactly the order writeToParcel wrote them. Any stored date value of -1 or
    * below reads back as null, so a timestamp before the epoch does not survive the round trip.
    */
   private Booking(Parcel in) {
      super(in);
      propertyId = in.readLong();
      long date = in.readLong();
      checkInDate = date > -1L ? new Date(date) : null;
      date = in.readLong();
      checkOutDate = date > -1L ? new Date(date) : null;
      numberOfGuests = in.readInt();
      status = in.readString();
      cancellationPolicy = in.readString();
      totalPriceOfStay = in.readDouble();
      totalPriceOfStayForHost = in.readDouble();
      currencyCode = in.readString();

      // Unlike the two dates, which are set to null explicitly, the times are simply left
      // unassigned on -1, which keeps their null default.
      long tempCheckInTime = in.readLong();
      if (tempCheckInTime > -1L) {
         checkInTime = new Date(tempCheckInTime);
      }
      long tempCheckOutTime = in.readLong();
      if (tempCheckOutTime > -1L) {
         checkOutTime = new Date(tempCheckOutTime);
      }

      rejectionReason = in.readString();
      authenticationToken = in.readString();
      note = in.readString();
   }
}
