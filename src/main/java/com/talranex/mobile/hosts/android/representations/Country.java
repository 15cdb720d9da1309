/*
 * Keeps a country's name as a row of the countries table. It is built from an object map, a
 * MessagePack value map or a Parcel, on top of the fields that SyncableEntity handles.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "countries")
public class Country extends SyncableEntity {

	private static final String TAG = Country.class.getSimpleName();

	private static final long serialVersionUID = 1L;

	@DatabaseField
	private String name;

	public Country() {

	}

	public Country(Map<String, Object> response) {
		super(response);

		// A cast, so a non-string name throws ClassCastException.
		this.name = (String) response.get("name");
	}

	@SuppressWarnings("unchecked")
	public Country(Map<String, Value> response, boolean fromRemote) {
		super(response, fromRemote);

		this.name = AppUtils.toText(response.get("name"));
	}

	public String getName() {
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name follows the superclass data, and the private Parcel constructor reads it back
		// in the same order after super(in).
		super.writeToParcel(dest, flags);
		dest.writeString(name);
	}

	private Country(Parcel in) {
		super(in);

		this.name = in.readString();
	}

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel source) {
			return new Country(source);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}

	};
}
