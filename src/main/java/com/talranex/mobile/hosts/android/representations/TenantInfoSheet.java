/*
 * Stored by ORMLite in tenant_info_sheets, filled from the sync's msgpack map and carried between
 * screens as a Parcelable. The msgpack constructor and the parcel pair both let SyncableEntity
 * handle its own fields first, then add the sheet's eight fields in one fixed order. The display
 * helpers combine the name parts and the address parts each time they are called, without storing
 * the result.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import org.msgpack.type.Value;

/**
 * The guest's information sheet for one booking. ownerId holds the server id of that booking.
 */
@DatabaseTable(tableName="tenant_info_sheets")
public class TenantInfoSheet extends SyncableEntity {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The ownerId column is what TenantInfoSheetsDaoUtil and TenantInfoSheetLoader query. */
	@DatabaseField(index=true)
	private long ownerId;

	/**
	 * The text fields come from msgpack keys of the same name in snake_case, such as first_name
	 * for firstName.
	 */
	@DatabaseField
	private String firstName;

	@DatabaseField
	private String lastName;

	@DatabaseField
	private String email;

	@DatabaseField
	private String mobilePhone;

	@DatabaseField
	private String address;

	@DatabaseField
	private String city;

	@DatabaseField
	private String zipCode;

	/**
	 * ORMLite builds rows through this no-argument constructor, then fills the fields itself.
	 */
	public TenantInfoSheet() {
	}

	/**
	 * Creates a sheet from its msgpack representation.
	 * @param src the msgpack map with field values.
	 * @param shouldExcludeFromChanges flag to force exclusion of object from list of changes.
	 */
	public TenantInfoSheet(Map<String, Value> src, boolean shouldExcludeFromChanges) {
		// Id, dates and UUID are read by SyncableEntity first.
		super(src, shouldExcludeFromChanges);

		// owner_id is the booking's server id, the key by which CheckinsLoader matches sheets to
		// bookings.
		ownerId = AppUtils.toLong(src.get("owner_id"));
		firstName = AppUtils.toText(src.get("first_name"));
		lastName = AppUtils.toText(src.get("last_name"));
		email = AppUtils.toText(src.get("email"));
		mobilePhone = AppUtils.toText(src.get("mobile_phone"));
		address = AppUtils.toText(src.get("address"));
		city = AppUtils.toText(src.get("city"));
		zipCode = AppUtils.toText(src.get("zip_code"));
	}

	/**
	 * @return the server id of the booking this sheet belongs to
	 */
	public long getOwnerId() {
		return ownerId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	/**
	 * Same contract as User.getDisplayedName: true gives "First Last", false gives the first name.
	 * A missing part falls back to the other one.
	 */
	@JsonIgnore
	public String getDisplayedName(boolean sortByFirstName) {
		// With first "Ann" and last "Lee": true gives "Ann Lee", false gives "Ann". With first
		// empty the result is the last name whatever the flag, and it is null when both parts are
		// missing. With last empty, true also gives "Ann".
		if (TextUtils.isEmpty(firstName)) {
			return lastName;
		}
		return (sortByFirstName && !TextUtils.isEmpty(lastName)) ? (firstName + " " + lastName) : firstName;
	}

	/**
	 * Address on one line, then city and zip code, as Property.getFullAddress builds it.
	 */
	@JsonIgnore
	public String getFullAddress() {
		return Property.fullAddress(address, city, zipCode);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must come first, because TenantInfoSheet(Parcel) calls super(in) before its own fields.
		super.writeToParcel(dest, flags);

		// The reads in TenantInfoSheet(Parcel) must follow this exact order, so a new field goes
		// at the same place in both.
		dest.writeLong(ownerId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeString(mobilePhone);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(zipCode);
	}

	/**
	 * Restore values from parcel, in the order writeToParcel wrote them.
	 *
	 * @param in the parcel to get values from
	 */
	private TenantInfoSheet(Parcel in) {
		super(in);

		ownerId = in.readLong();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
		mobilePhone = in.readString();
		address = in.readString();
		city = in.readString();
		zipCode = in.readString();
	}

	/**
	 * Android looks up this static CREATOR to rebuild the sheet from a parcel.
	 */
	public static final Parcelable.Creator<TenantInfoSheet> CREATOR = new Parcelable.Creator<TenantInfoSheet>() {
		@Override
		public TenantInfoSheet createFromParcel(Parcel in) {
			return new TenantInfoSheet(in);
		}

		@Override
		public TenantInfoSheet[] newArray(int size) {
			return new TenantInfoSheet[size];
		}
	}; // CREATOR
}
