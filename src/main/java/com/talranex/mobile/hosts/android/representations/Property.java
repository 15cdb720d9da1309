/*
 * Represents a rental property as a row of the ORMLite properties table, with the identity and
 * sync handling inherited from SyncableEntity. An instance can be built empty for ORMLite, from a
 * server id, from a plain object map, from a msgpack value map, or from an Android Parcel. It can
 * also be written back to a Parcel. After the superclass part, the Parcel write and read sequences
 * mirror each other field by field, so an added field must go into both at the same position.
 * getFullAddress joins the address parts into a two-line text.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "properties")
public class Property extends SyncableEntity {

	/**
	 * Fixes the serialization version id so it does not change when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Also serves as the column name of the published field, so queries can refer to that column
	 * through this constant.
	 */
	public static final String PUBLISHED = "published";

	/**
	 * Equals the field name numberOfProperBedrooms, which ORMLite uses as the column name when
	 * none is given.
	 */
	public static final String NUMBER_OF_PROPER_BEDROOMS = "numberOfProperBedrooms";

	@DatabaseField
	private String name;

	@DatabaseField
	private long userId;

	/**
	 * Stored as epoch milliseconds in a long column, as is checkOutTime below.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date checkInTime;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date checkOutTime;

	@DatabaseField
	private boolean directBookable;

	@DatabaseField(columnName = PUBLISHED)
	private boolean published;

	@DatabaseField
	private boolean multipleBookingsAllowed;

	@DatabaseField
	private String defaultPhotoSmall;

	@DatabaseField
	private String defaultPhotoNormal;

	@DatabaseField
	private String city;

	@DatabaseField
	private long countryId;

	@DatabaseField
	private String zipCode;

	@DatabaseField
	private String address;

	@DatabaseField
	private int numberOfBathrooms;

	@DatabaseField
	private int numberOfProperBedrooms;

	@DatabaseField
	private int maximumCapacity;

	@DatabaseField
	private double baseBookingCommission;

	/**
	 * Read from rank, and rankTotal below from rank_total. PropertyUIData orders properties by
	 * rank.
	 */
	@DatabaseField
	private long rank;

	@DatabaseField
	private long rankTotal;

	@DatabaseField
	private String region;

    @DatabaseField
    private String currencyCode;


	/**
	 * Default constructor for ORMLite
	 */
	public Property() {
	}

	/**
	 * Sets only the server id through SyncableEntity. Every other field keeps its Java default, so
	 * name and the other strings are null.
	 */
	public Property(long serverId) {
		setServerId(serverId);
	}

	/**
	 * Keys are snake_case forms of the field names. String fields are cast directly, so a
	 * non-String value under one of those keys throws ClassCastException, and a missing key leaves
	 * null. Numbers, booleans and dates are converted through AppUtils.
	 */
	public Property(Map<String, Object> propertyMap) {
		super(propertyMap);

		this.address = (String) propertyMap.get("address");
		this.baseBookingCommission = AppUtils.toDouble(propertyMap.get("base_booking_commission"));
		// The check-in and check-out times arrive as strings and are parsed by AppUtils.parseDate.
		this.checkInTime = AppUtils.parseDate((String) propertyMap.get("check_in_time"));
		this.checkOutTime = AppUtils.parseDate((String) propertyMap.get("check_out_time"));
		this.city = (String) propertyMap.get("city");
		this.countryId = AppUtils.toLong(propertyMap.get("country_id"));
		this.defaultPhotoNormal = (String) propertyMap.get("default_photo_normal");
		this.defaultPhotoSmall = (String) propertyMap.get("default_photo_small");
		this.directBookable = AppUtils.toBoolean(propertyMap.get("direct_bookable"));
		this.maximumCapacity = AppUtils.toInt(propertyMap.get("maximum_capacity"));
		this.multipleBookingsAllowed = AppUtils.toBoolean(propertyMap.get("multiple_bookings_allowed"));
		this.name = (String) propertyMap.get("name");
		this.numberOfBathrooms = AppUtils.toInt(propertyMap.get("number_of_bathrooms"));
		this.numberOfProperBedrooms = AppUtils.toInt(propertyMap.get("number_of_proper_bedrooms"));
		this.published = AppUtils.toBoolean(propertyMap.get("published"));
		this.userId = AppUtils.toLong(propertyMap.get("user_id"));
		this.zipCode = (String) propertyMap.get("zip_code");
		this.rank = AppUtils.toLong(propertyMap.get("rank"));
		this.rankTotal = AppUtils.toLong(propertyMap.get("rank_total"));
		this.region = (String) propertyMap.get("region");
        this.currencyCode = (String) propertyMap.get("currency_code");

	}

	/**
	 * The shouldExcludeFromChanges flag goes only to the superclass. Every field below is assigned
	 * from the map whether or not its key is present.
	 */
	public Property(Map<String, Value> propertyMap, boolean shouldExcludeFromChanges) {
		super(propertyMap, shouldExcludeFromChanges);

		this.address = AppUtils.toText(propertyMap.get("address"));
		this.baseBookingCommission = AppUtils.toDouble(propertyMap.get("base_booking_commission"));
		this.checkInTime = AppUtils.parseDate(AppUtils.toText(propertyMap.get("check_in_time")));
		this.checkOutTime = AppUtils.parseDate(AppUtils.toText(propertyMap.get("check_out_time")));
		this.city = AppUtils.toText(propertyMap.get("city"));
		this.countryId = AppUtils.toLong(propertyMap.get("country_id"));
		this.defaultPhotoNormal = AppUtils.toText(propertyMap.get("default_photo_normal"));
		this.defaultPhotoSmall = AppUtils.toText(propertyMap.get("default_photo_small"));
		this.directBookable = AppUtils.toBoolean(propertyMap.get("direct_bookable"));
		this.maximumCapacity = AppUtils.toInt(propertyMap.get("maximum_capacity"));
		this.multipleBookingsAllowed = AppUtils.toBoolean(propertyMap.get("multiple_bookings_allowed"));
		this.name = AppUtils.toText(propertyMap.get("name"));
		this.numberOfBathrooms = AppUtils.toInt(propertyMap.get("number_of_bathrooms"));
		this.numberOfProperBedrooms = AppUtils.toInt(propertyMap.get("number_of_proper_bedrooms"));
		this.published = AppUtils.toBoolean(propertyMap.get("published"));
		this.userId = AppUtils.toLong(propertyMap.get("user_id"));
		this.zipCode = AppUtils.toText(propertyMap.get("zip_code"));
		this.rank = AppUtils.toLong(propertyMap.get("rank"));
		this.rankTotal = AppUtils.toLong(propertyMap.get("rank_total"));
		this.region = AppUtils.toText(propertyMap.get("region"));
		this.currencyCode = AppUtils.toText(propertyMap.get("currency_code"));
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the checkOutTime
	 */
	public Date getCheckOutTime() {
		return checkOutTime;
	}

	/**
	 * @param checkOutTime
	 *            the checkOutTime to set
	 */
	public void setCheckOutTime(Date checkOutTime) {
		this.checkOutTime = checkOutTime;
	}

	/**
	 * @return the checkInTime
	 */
	public Date getCheckInTime() {
		return checkInTime;
	}

	/**
	 * @param checkInTime
	 *            the checkInTime to set
	 */
	public void setCheckInTime(Date checkInTime) {
		this.checkInTime = checkInTime;
	}

	/**
	 * @return the directBookable
	 */
	public boolean isDirectBookable() {
		return directBookable;
	}

	/**
	 * @param directBookable
	 *            the directBookable to set
	 */
	public void setDirectBookable(boolean directBookable) {
		this.directBookable = directBookable;
	}

	/**
	 * @return the published
	 */
	public boolean isPublished() {
		return published;
	}

	/**
	 * @param published
	 *            the published to set
	 */
	public void setPublished(boolean published) {
		this.published = published;
	}

	/**
	 * @return the defaultPhotoSmall
	 */
	public String getDefaultPhotoSmall() {
		return defaultPhotoSmall;
	}

	/**
	 * @param defaultPhotoSmall
	 *            the defaultPhotoSmall to set
	 */
	public void setDefaultPhotoSmall(String defaultPhotoSmall) {
		this.defaultPhotoSmall = defaultPhotoSmall;
	}

	/**
	 * @return the defaultPhotoNormal
	 */
	public String getDefaultPhotoNormal() {
		return defaultPhotoNormal;
	}

	/**
	 * @param defaultPhotoNormal
	 *            the defaultPhotoNormal to set
	 */
	public void setDefaultPhotoNormal(String defaultPhotoNormal) {
		this.defaultPhotoNormal = defaultPhotoNormal;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the countryId
	 */
	public long getCountryId() {
		return countryId;
	}

	/**
	 * @param countryId
	 *            the countryId to set
	 */
	public void setCountryId(long countryId) {
		this.countryId = countryId;
	}

	/**
	 * @return the zipCode
	 */
	public String getZipCode() {
		return zipCode;
	}

	/**
	 * @param zipCode
	 *            the zipCode to set
	 */
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the numberOfBathrooms
	 */
	public int getNumberOfBathrooms() {
		return numberOfBathrooms;
	}

	/**
	 * @param numberOfBathrooms
	 *            the numberOfBathrooms to set
	 */
	public void setNumberOfBathrooms(int numberOfBathrooms) {
		this.numberOfBathrooms = numberOfBathrooms;
	}

	/**
	 * @return the numberOfProperBedrooms
	 */
	public int getNumberOfProperBedrooms() {
		return numberOfProperBedrooms;
	}

	/**
	 * @param numberOfProperBedrooms
	 *            the numberOfProperBedrooms to set
	 */
	public void setNumberOfProperBedrooms(int numberOfProperBedrooms) {
		this.numberOfProperBedrooms = numberOfProperBedrooms;
	}

	/**
	 * @return the maximumCapacity
	 */
	public int getMaximumCapacity() {
		return maximumCapacity;
	}

	/**
	 * @param maximumCapacity
	 *            the maximumCapacity to set
	 */
	public void setMaximumCapacity(int maximumCapacity) {
		this.maximumCapacity = maximumCapacity;
	}

	/**
	 * @return the baseBookingCommission
	 */
	public double getBaseBookingCommission() {
		return baseBookingCommission;
	}

	/**
	 * @param baseBookingCommission
	 *            the baseBookingCommission to set
	 */
	public void setBaseBookingCommission(double baseBookingCommission) {
		this.baseBookingCommission = baseBookingCommission;
	}

	/**
	 * @return the multipleBookingsAllowed
	 */
	public boolean isMultipleBookingsAllowed() {
		return multipleBookingsAllowed;
	}

	/**
	 * @param multipleBookingsAllowed
	 *            the multipleBookingsAllowed to set
	 */
	public void setMultipleBookingsAllowed(boolean multipleBookingsAllowed) {
		this.multipleBookingsAllowed = multipleBookingsAllowed;
	}

    /**
     * PropertyUIData.compareTo sorts on this value.
     */
    public long getRank() {
        return rank;
    }

    public long getRankTotal() {
        return rankTotal;
    }

    public String getRegion() {
        return region;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }


    public void setRank(long rank) {
        this.rank = rank;
    }

    public void setRankTotal(long rankTotal) {
        this.rankTotal = rankTotal;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Joins the trimmed parts as address, a newline, city, a space, then zip. For example, " 1
     * Main St ", "Springfield" and "12345" give "1 Main St", a newline, then "Springfield 12345".
     * A null part is skipped along with its separator, so a city alone gives "Springfield " with a
     * trailing space, and all null gives an empty string.
     */
    public String getFullAddress() {
        return fullAddress(address, city, zipCode);
    }

    /** The joining that getFullAddress describes, for any address, city and zip code. */
    static String fullAddress(String address, String city, String zipCode) {

        StringBuilder fullAddress = new StringBuilder("");
        if (address != null) {
            fullAddress.append(address.trim()).append("\n");
        }

        if (city != null) {
            fullAddress.append(city.trim()).append(" ");
        }

        if (zipCode != null) {
            fullAddress.append(zipCode.trim());
        }

        return fullAddress.toString();
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass writes its fields first, matching the super(source) call that reads them
		// first in the Parcel constructor.
		super.writeToParcel(dest, flags);

		dest.writeString(name);
		dest.writeLong(userId);
		// A null date is written as -1, which the reader turns back into null.
		dest.writeLong(checkInTime != null ? checkInTime.getTime() : -1);
		dest.writeLong(checkOutTime != null ? checkOutTime.getTime() : -1);
		// Packs the three flags into one array. The reader allocates a three-element array and
		// takes them back in this same order.
		dest.writeBooleanArray(new boolean[] { directBookable, published, multipleBookingsAllowed });
		dest.writeString(defaultPhotoSmall);
		dest.writeString(defaultPhotoNormal);
		dest.writeString(city);
		dest.writeLong(countryId);
		dest.writeString(zipCode);
		dest.writeString(address);
		dest.writeInt(numberOfBathrooms);
		dest.writeInt(numberOfProperBedrooms);
		dest.writeInt(maximumCapacity);
		dest.writeDouble(baseBookingCommission);
		dest.writeLong(rank);
		dest.writeLong(rankTotal);
		dest.writeString(region);
		dest.writeString(currencyCode);
	}

	/**
	 * Parcelable.Creator that instantiates Property objects
	 */
	public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
		@Override
		public final Property createFromParcel(Parcel source) {
			// Delegates to the private Parcel constructor, which reads values in the order
			// writeToParcel wrote them.
			return new Property(source);
		}

		@Override
		public final Property[] newArray(int size) {
			return new Property[size];
		}
	};

	/**
	 * Private constructor called by CREATOR
	 */
	private Property(Parcel source) {
		// Must come first so the superclass reads its part before the fields below.
		super(source);

		this.name = source.readString();
		this.userId = source.readLong();
		long checkInMillis = source.readLong();
		// Only values above -1 become a Date, so the -1 marker leaves the field null.
		if (checkInMillis > -1) {
			this.checkInTime = new Date(checkInMillis);
		}
		long checkOutMillis = source.readLong();
		if (checkOutMillis > -1) {
			this.checkOutTime = new Date(checkOutMillis);
		}
		// Sized three to match the array that writeToParcel wrote, since readBooleanArray fills
		// the array it is given.
		boolean[] booleanData = new boolean[3];
		source.readBooleanArray(booleanData);
		this.directBookable = booleanData[0];
		this.published = booleanData[1];
		this.multipleBookingsAllowed = booleanData[2];
		this.defaultPhotoSmall = source.readString();
		this.defaultPhotoNormal = source.readString();
		this.city = source.readString();
		this.countryId = source.readLong();
		this.zipCode = source.readString();
		this.address = source.readString();
		this.numberOfBathrooms = source.readInt();
		this.numberOfProperBedrooms = source.readInt();
		this.maximumCapacity = source.readInt();
		this.baseBookingCommission = source.readDouble();
		this.rank = source.readLong();
		this.rankTotal = source.readLong();
		this.region = source.readString();
        this.currencyCode = source.readString();
	}

	@Override
	public String toString() {
		// Returns the name alone, which is null when no name was set.
		return getName();
	}

}
