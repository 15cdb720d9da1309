/*
 * Holds one booking-related message (an enquiry, an offer, an alternative offer or a denial) as an
 * ORMLite row in "booking_messages" and as an Android Parcelable. Instances are built from a plain
 * Object map, from a msgpack Value map, from a NewBookingMessage (which copies only the dates), or
 * from a Parcel. All of them read the same snake_case keys or the same field order. The type
 * string is mapped to a conversation status through a static table. Only the denial reason,
 * accept-or-deny and start/end date setters report changes through addChange. The date helpers
 * pass the check-in and check-out dates to DateFormatter.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * Android class for the booking message.
 */
@DatabaseTable(tableName = "booking_messages")
public class BookingMessage extends SyncableEntity {

    private static final long serialVersionUID = 1L;

    private static final String TAG = Booking.class.getSimpleName();

    /**
     * The column name comes from the AVAILABILITY_REQUEST_ID constant declared further down.
     * Annotation values must be compile-time constants, so that constant has to stay a static
     * final String literal. The column is indexed.
     */
    @DatabaseField(columnName = AVAILABILITY_REQUEST_ID, index = true)
    private long availabilityRequestId;

    /**
     * DATE_LONG persists the date as epoch milliseconds in a long column. Check-in is stored the
     * same way, but startDate and endDate use ORMLite's default Date persister.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date checkOutDate;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date checkInDate;

    @DatabaseField
    private long propertyId;

    /**
     * Like the availability request id, the column name is the PERSONALISED_MESSAGE constant and
     * the column is indexed.
     */
    @DatabaseField(columnName = PERSONALISED_MESSAGE, index = true)
    private String personalisedMessage;

    @DatabaseField
    private int numberOfGuests;

    @DatabaseField
    private double totalPriceOfStayForHost;

    @DatabaseField
    private String reasonForDenial;

    @DatabaseField
    private double totalPriceOfStay;

    @DatabaseField
    private long userId;

    @DatabaseField
    private String type;

    @DatabaseField
    private String authenticationToken;

    @DatabaseField
    private String optionChosen;

    @DatabaseField
    private String currencyCode;

    @DatabaseField
    private String acceptOrDeny;

    /**
     * No dataType is given here, so this date uses ORMLite's default Date persistence rather than
     * DATE_LONG.
     */
    @DatabaseField
    private Date startDate;

    @DatabaseField
    private Date endDate;

    @DatabaseField
    private long isReplyTo;

    @DatabaseField
    private long previousOffer;

    @DatabaseField
    private double totalPriceOfStayForHostOverride;

    /**
     * Maps the raw type string to a conversation status. Both the short names and the "Message::"
     * prefixed names are accepted, and each pair maps to the same status.
     */
    private static final HashMap<String, CONVERSATION_STATUS> convStatusMap;

    static {
        convStatusMap = new HashMap<String, CONVERSATION_STATUS>(4);
        // The short form of the type names. For example, "BookingOffer" maps to BOOK_OFFERED.
        convStatusMap.put("AvailabilityRequest", CONVERSATION_STATUS.ENQ_REQUEST);
        convStatusMap.put("BookingOffer", CONVERSATION_STATUS.BOOK_OFFERED);
        convStatusMap.put("AlternativeBookingOffer", CONVERSATION_STATUS.ALT_OFFERED);
        convStatusMap.put("AvailabilityRequestDenied", CONVERSATION_STATUS.ENQ_DENIED);
        // The prefixed form repeats the four statuses above. For example,
        // "Message::BookingOffered" also maps to BOOK_OFFERED.
        convStatusMap.put("Message::AvailabilityRequested", CONVERSATION_STATUS.ENQ_REQUEST);
        convStatusMap.put("Message::BookingOffered", CONVERSATION_STATUS.BOOK_OFFERED);
        convStatusMap.put("Message::AlternativeBookingOffered", CONVERSATION_STATUS.ALT_OFFERED);
        convStatusMap.put("Message::AvailabilityRequestDenied", CONVERSATION_STATUS.ENQ_DENIED);
    }

    /** Default constructor. */
    public BookingMessage() {
    }

    /**
     * Excluded from Jackson serialization because it is derived from type. A null type and any
     * string missing from convStatusMap both fall back to ENQ_DENIED. For example, "BookingOffer"
     * gives BOOK_OFFERED, but "Booking" gives ENQ_DENIED.
     */
    @JsonIgnore
    public CONVERSATION_STATUS getConversationStatus() {

        if (type == null) {
            return CONVERSATION_STATUS.ENQ_DENIED;
        }
        final CONVERSATION_STATUS status = convStatusMap.get(type);
        if (status == null) {
            return CONVERSATION_STATUS.ENQ_DENIED;
        }
        return status;
    }

    /**
     * Constructor that uses the {@link NewBookingMessage} as an input.
     *
     * @param message
     *            > The {@link NewBookingMessage}.
     */
    public BookingMessage(NewBookingMessage message) {
        // Fixing the type makes getConversationStatus return ALT_OFFERED. Every other field keeps
        // its default of 0, 0.0 or null, and the superclass no-arg constructor runs implicitly.
        type = "AlternativeBookingOffer";
        checkInDate = message.getCheckInDate();
        checkOutDate = message.getCheckOutDate();
    }

    /**
     * Constructor which uses the {@link Map}.
     *
     * @param map
     *            > The {@link Map}.
     */
    public BookingMessage(Map<String, Object> map) {
        // The superclass reads its own fields from the map first. Each field below then reads one
        // snake_case key.
        super(map);
        availabilityRequestId = AppUtils.toLong(map.get("availability_request_id"));
        // Date values must be Strings here. A non-String value under this key throws
        // ClassCastException before parseDate is called.
        checkOutDate = AppUtils.parseDate((String) map.get("check_out_date"));
        checkInDate = AppUtils.parseDate((String) map.get("check_in_date"));
        propertyId = AppUtils.toLong(map.get("property_id"));
        personalisedMessage = (String) map.get("personalised_message");
        numberOfGuests = AppUtils.toInt(map.get("number_of_guests"));
        totalPriceOfStayForHost = AppUtils.toDouble(map.get("total_price_of_stay_for_host"));
        reasonForDenial = (String) map.get("reason_for_denial");
        totalPriceOfStay = AppUtils.toDouble(map.get("total_price_of_stay"));
        userId = AppUtils.toLong(map.get("user_id"));
        // This string is what getConversationStatus looks up in convStatusMap.
        type = (String) map.get("type");
        authenticationToken = (String) map.get("authentication_token");
        optionChosen = (String) map.get("option_chosen");
        currencyCode = (String) map.get("currency_code");
        acceptOrDeny = (String) map.get("accept_or_deny");
        startDate = AppUtils.parseDate((String) map.get("start_date"));
        endDate = AppUtils.parseDate((String) map.get("end_date"));
        isReplyTo = AppUtils.toLong(map.get("is_reply_to"));
        previousOffer = AppUtils.toLong(map.get("previous_offer"));
        totalPriceOfStayForHostOverride = AppUtils.toDouble(map.get("total_price_of_stay_for_host_override"));
    }

    /**
     * Constructor which uses the {@link Map} and {@link Boolean}.
     *
     * @param map
     *            > The {@link Map}.
     * @param fromServer
     *            > A boolean flag which indicates if the data is from server.
     */
    public BookingMessage(Map<String, Value> map, boolean fromServer) {
        super(map, fromServer);
        availabilityRequestId = AppUtils.toLong(map.get("availability_request_id"));
        // Dates arrive as text and go through the same parseDate as in the Object-map path.
        checkOutDate = AppUtils.parseDate(AppUtils.toText(map.get("check_out_date")));
        checkInDate = AppUtils.parseDate(AppUtils.toText(map.get("check_in_date")));
        propertyId = AppUtils.toLong(map.get("property_id"));
        personalisedMessage = AppUtils.toText(map.get("personalised_message"));
        numberOfGuests = AppUtils.toInt(map.get("number_of_guests"));
        totalPriceOfStayForHost = AppUtils.toDouble(map.get("total_price_of_stay_for_host"));
        reasonForDenial = AppUtils.toText(map.get("reason_for_denial"));
        totalPriceOfStay = AppUtils.toDouble(map.get("total_price_of_stay"));
        userId = AppUtils.toLong(map.get("user_id"));
        type = AppUtils.toText(map.get("type"));
        authenticationToken = AppUtils.toText(map.get("authentication_token"));
        optionChosen = AppUtils.toText(map.get("option_chosen"));
        currencyCode = AppUtils.toText(map.get("currency_code"));
        acceptOrDeny = AppUtils.toText(map.get("accept_or_deny"));
        startDate = AppUtils.parseDate(AppUtils.toText(map.get("start_date")));
        endDate = AppUtils.parseDate(AppUtils.toText(map.get("end_date")));
        isReplyTo = AppUtils.toLong(map.get("is_reply_to"));
        previousOffer = AppUtils.toLong(map.get("previous_offer"));
        totalPriceOfStayForHostOverride = AppUtils.toDouble(map.get("total_price_of_stay_for_host_override"));
    }

    /**
     * Used as the ORMLite column name of availabilityRequestId, and available to queries that
     * filter on that column.
     */
    public static final String AVAILABILITY_REQUEST_ID = "availabilityRequestId";

    public long getAvailabilityRequestId() {
        return availabilityRequestId;
    }

    public void setAvailabilityRequestId(long availabilityRequestId) {
        this.availabilityRequestId = availabilityRequestId;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * Column name of personalisedMessage, used the same way as AVAILABILITY_REQUEST_ID.
     */
    public static final String PERSONALISED_MESSAGE = "personalisedMessage";

    public String getPersonalisedMessage() {
        return personalisedMessage;
    }

    public void setPersonalisedMessage(String personalisedMessage) {
        this.personalisedMessage = personalisedMessage;
    }

    public int getNumberOfGuests() {
        return numberOfGuests;
    }

    public void setNumberOfGuests(int numberOfGuests) {
        this.numberOfGuests = numberOfGuests;
    }

    public double getTotalPriceOfStayForHost() {
        return totalPriceOfStayForHost;
    }

    public void setTotalPriceOfStayForHost(double totalPriceOfStayForHost) {
        this.totalPriceOfStayForHost = totalPriceOfStayForHost;
    }

    public String getReasonForDenial() {
        return reasonForDenial;
    }

    public void setReasonForDenial(String reasonForDenial) {
        this.reasonForDenial = reasonForDenial;
        // Unlike most setters in this class, this one also records the new value under its
        // snake_case key through addChange, with the flag false.
        addChange("reason_for_denial", reasonForDenial, false);
    }

    public double getTotalPriceOfStay() {
        return totalPriceOfStay;
    }

    public void setTotalPriceOfStay(double totalPriceOfStay) {
        this.totalPriceOfStay = totalPriceOfStay;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    /**
     * No change is recorded here. Changing type immediately changes what getConversationStatus
     * returns.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getOptionChosen() {
        return optionChosen;
    }

    public void setOptionChosen(String optionChosen) {
        this.optionChosen = optionChosen;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getAcceptOrDeny() {
        return acceptOrDeny;
    }

    public void setAcceptOrDeny(String acceptOrDeny) {
        this.acceptOrDeny = acceptOrDeny;
        // This is the only setter that passes true to addChange.
        addChange("accept_or_deny", acceptOrDeny, true);
        // This is also the only setter that calls setzSyncModifiedLocallyExclude, and it must run
        // after addChange to keep this order.
        setzSyncModifiedLocallyExclude(true);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        // Recorded under "start_date", the same key the map constructors read. setEndDate follows
        // the same pattern with "end_date".
        addChange("start_date", startDate, false);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
        addChange("end_date", endDate, false);
    }

    /** @return true only if check in and check out dates for booking are in the same year */
    @JsonIgnore
    public boolean isCheckInOutSameYear() {
        // Compares the check-in and check-out dates only. startDate and endDate play no part here.
        return DateFormatter.isSameYear(checkInDate, checkOutDate);
    }

    /**
     * Format check-in date day and month in the given locale.
     * @param locale preference locale.
     * @return check-in day + month string.
     */
    @JsonIgnore
    public String getCheckInDay(Locale locale) {
        // The formatting depends entirely on DateFormatter and the locale passed in. Nothing is
        // cached on this object.
        return DateFormatter.formatDayMonth(locale, checkInDate);
    }

    /**
     * Format given locale check-out date day and month.
     * @param locale preference locale.
     * @return check-out date day and month.
     */
    @JsonIgnore
    public String getCheckOutDay(Locale locale) {
        return DateFormatter.formatDayMonth(locale, checkOutDate);
    }

    /** @return short year representation of the check-in date. */
    @JsonIgnore
    public String getCheckInYear() {
        return DateFormatter.formatShortYear(checkInDate);
    }

    /** @return short year representation of the check-out date. */
    @JsonIgnore
    public String getCheckOutYear() {
        return DateFormatter.formatShortYear(checkOutDate);
    }

    /**
     * Calculates number of days between check-in and check-out dates.
     * @return number of days between check-in and check-out dates.
     */
    @JsonIgnore
    public int getNumDays() {
        // Counts days from check-in to check-out through DateFormatter. A one-night stay from the
        // 3rd to the 4th yields whatever daysBetween returns for those two dates.
        return DateFormatter.daysBetween(checkInDate, checkOutDate);
    }

    /* (non-Javadoc)
     * @see com.talranex.mobile.hosts.android.representations.SyncableEntity#writeToParcel(android.os.Parcel, int) */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields are written first. The Parcel constructor calls super(in) first
        // too, so the two sequences line up.
        super.writeToParcel(dest, flags);

        // Every write below must match a read in BookingMessage(Parcel) of the same type and in
        // the same position. Adding or reordering a field on one side only would shift every later
        // value.
        dest.writeLong(availabilityRequestId);
        // A null check-out or check-in is written as -1, as start and end dates are below.
        dest.writeLong(checkOutDate != null ? checkOutDate.getTime() : -1);
        dest.writeLong(checkInDate != null ? checkInDate.getTime() : -1);
        dest.writeLong(propertyId);
        dest.writeLong(userId);
        dest.writeInt(numberOfGuests);
        dest.writeDouble(totalPriceOfStayForHost);
        dest.writeDouble(totalPriceOfStay);
        dest.writeString(personalisedMessage);
        dest.writeString(reasonForDenial);
        dest.writeString(type);
        dest.writeString(authenticationToken);
        dest.writeString(optionChosen);
        dest.writeString(currencyCode);
        dest.writeString(acceptOrDeny);
        // Start and end dates use the same -1 marker as the check-in and check-out dates.
        dest.writeLong(startDate != null ? startDate.getTime() : - 1);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        dest.writeLong(isReplyTo);
        dest.writeLong(previousOffer);
        dest.writeDouble(totalPriceOfStayForHostOverride);
    }

    /**
     * Reached only through CREATOR. It reads the fields in exactly the order writeToParcel wrote
     * them.
     */
    private BookingMessage(Parcel in) {
        super(in);

        availabilityRequestId = in.readLong();
        // Any value of -1 or below becomes null. For example, -1 gives null, and 1700000000000
        // gives that instant as a Date.
        long time = in.readLong();
        checkOutDate = time > -1 ? new Date(time) : null;
        time = in.readLong();
        checkInDate = time > -1 ? new Date(time) : null;
        propertyId = in.readLong();
        userId = in.readLong();
        numberOfGuests = in.readInt();
        totalPriceOfStayForHost = in.readDouble();
        totalPriceOfStay = in.readDouble();
        personalisedMessage = in.readString();
        reasonForDenial = in.readString();
        type = in.readString();
        authenticationToken = in.readString();
        optionChosen = in.readString();
        currencyCode = in.readString();
        acceptOrDeny = in.readString();
        // Only a value above -1 assigns a date. Otherwise startDate and endDate keep their null
        // default, which has the same effect as the ternaries used above.
        long date = in.readLong();
        if (date > -1) {
            startDate = new Date(date);
        }
        date = in.readLong();
        if (date > -1) {
            endDate = new Date(date);
        }
        isReplyTo = in.readLong();
        previousOffer = in.readLong();
        totalPriceOfStayForHostOverride = in.readDouble();
    }

    /**
     * Android builds Parcelable objects through a public static field that must be named CREATOR.
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<BookingMessage> CREATOR = new Parcelable.Creator<BookingMessage>() {
        @Override
        public final BookingMessage createFromParcel(Parcel in) {
            return new BookingMessage(in);
        }

        @Override
        public final BookingMessage[] newArray(int size) {
            return new BookingMessage[size];
        }
    };

}
