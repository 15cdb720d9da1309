package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName="users")
public class User extends SyncableEntity {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constant names are used as they stand; statusMap ties them to the server strings.
	 */
	public static enum USER_STATUS {
		NON_SUSPISIOUS,
		SUSPISIOUS;
	}
	
	/**
	 * The map status maps statuses recevied from server to values from USER_STATUS enum.
	 */
	private static final HashMap<String, USER_STATUS> statusMap = new HashMap<String, User.USER_STATUS>(2);
	
	static {
		User.statusMap.put("non_suspicious", USER_STATUS.NON_SUSPISIOUS);
		User.statusMap.put("suspicious", USER_STATUS.SUSPISIOUS);
	}
	
	/**
	 * A null status counts as NON_SUSPISIOUS. Any non-null status not in statusMap counts as
	 * SUSPISIOUS. Passing a null user throws NullPointerException.
	 */
	public static USER_STATUS getUserStatus(User user) {
		// get status of user as text
		String status = user.getStatus();
		
		// check if status is null
		if (status == null) {
			// return default value of null
			return USER_STATUS.NON_SUSPISIOUS;
		}

		// map string value to enum
		USER_STATUS userStatus = statusMap.get(status);
		if (userStatus == null) {
			return USER_STATUS.SUSPISIOUS;
		}
		
		return userStatus;
	}

	/** The name of the current user. */
	@DatabaseField
	private String displayName;
	
	/** User type: Host or guest. */
	@DatabaseField
	private String userType;
	
	/** User's locale. */
	@DatabaseField
	private String locale;
	
	/** User's currency. */
	@DatabaseField
	private String currencyCode;
	
	/** The fast avatar url. */
	@DatabaseField
	private String fastAvatarUrl;
	
	/**
	 * Stored as one Java-serialized column, not as a separate table.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private String[] languages;

	/** Email of the current user. */
	@DatabaseField
	private String email;
	
	@DatabaseField
	private String phone;
	
	@DatabaseField
	private String firstName;
	
	@DatabaseField
	private String lastName;
	
	@DatabaseField
	private String status;

	/**
	 * Instantiates a new user.
	 */
	public User() {
	}
	
	public User(Map<String, Object> src) {
		super(src);
		
		displayName = (String)src.get("display_name");
		userType = (String)src.get("user_type");
		locale = (String)src.get("locale");
		currencyCode = (String)src.get("currency_code");
		fastAvatarUrl = (String)src.get("fast_avatar_url");
		
		// Unchecked cast: the elements must be Strings. A missing key leaves languages null rather
		// than empty.
		List<String> langList = (List<String>)src.get("languages");
		if (langList != null) {
			languages = new String[langList.size()];
			langList.toArray(languages);
		}
		
		email = (String)src.get("email");
		phone = (String)src.get("phone");
		firstName = (String)src.get("first_name");
		lastName = (String)src.get("last_name");
		status = (String)src.get("status");
	}
	
	/**
	 * Creates a new instance of user based on its msgpck representation.
	 * @param src the msgpack map with field values.
	 * @param shouldExcludeFromChanges flag to force exclusion of object from list of changes.
	 */
	public User(Map<String, Value> src, boolean shouldExcludeFromChanges) { 
		// Id, dates and UUID are read by SyncableEntity first.
		super(src, shouldExcludeFromChanges);
		
		displayName = AppUtils.toText(src.get("display_name"));
		userType = AppUtils.toText(src.get("user_type"));
		locale = AppUtils.toText(src.get("locale"));
		currencyCode = AppUtils.toText(src.get("currency_code"));
		fastAvatarUrl = AppUtils.toText(src.get("fast_avatar_url"));
		languages = AppUtils.toStringArray(src.get("languages"));
		email = AppUtils.toText(src.get("email"));
		phone = AppUtils.toText(src.get("phone"));
		firstName = AppUtils.toText(src.get("first_name"));
		lastName = AppUtils.toText(src.get("last_name"));
		status = AppUtils.toText(src.get("status"));
	}

	/**
	 * Gets User's type.
	 * 
	 * @return host or guest string
	 */
	public String getUserType() {
		return userType;
	}

	/**
	 * Gets currency used by user.
	 *
	 * @return the currency code
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * Gets the locale of the user.
	 *
	 * @return the locale of the user
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * Gets the email of the respective user.
	 *
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Gets the name of the respective user.
	 *
	 * @return the name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Gets the fast avatar url of the respective user.
	 *
	 * @return the fast avatar url
	 */
	public String getFastAvatarUrl() {
		return fastAvatarUrl;
	}

	/**
	 * Gets the languages of the respective user.
	 *
	 */
	public String[] getLanguages() {
		return languages;
	}

	/**
	 * Gets the phone of the respective user.
	 *
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}
	
	/**
	 * Gets the first name of the respective user.
	 *
	 * @return the name
	 */
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Gets the last name of the respective user.
	 *
	 * @return the name
	 */
	public String getLastName() {
		return lastName;
	}

	public String getStatus() {
		return status;
	}
	
	@JsonIgnore
	public String getDisplayedName(boolean sortByFirstName) {
		// With first "Ann" and last "Lee", true gives "Ann Lee" and false gives "Ann". With false
		// and no first name, it falls back to displayName, as it does when both name parts are
		// empty.
		if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
			if (sortByFirstName) {
				// sorting by first names, use full name string
				return (TextUtils.isEmpty(lastName))? firstName : (firstName + " " + lastName);
			} else if (!TextUtils.isEmpty(firstName)) {
				return firstName;
			}
		}
		
		return displayName; 	
	}
	
	/**
	 * Joins localized language names with ", ", for example two languages give "A, B". A null or
	 * empty array gives "".
	 */
	public String getSpokenLangs(Locale locale) {
		StringBuilder builder = new StringBuilder();
		
		if (languages != null && languages.length > 0) {
			for (String lang : languages) {
				builder.append(AppUser.getLocalisedStringFromLanguage(lang, locale)).append(", ");
			}
			
			// Remove ", " from end of string
			builder.deleteCharAt(builder.length() - 1);
			// Together with the call above, this drops the trailing ", " left by the loop.
			builder.deleteCharAt(builder.length() - 1);
		}
		
		return builder.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must come first, because User(Parcel) calls super(in) before reading its own fields.
		super.writeToParcel(dest, flags);
		
		// write values
		dest.writeString(displayName);
		// Field order here must match the reads in User(Parcel) exactly; reordering one side
		// corrupts every field after it.
		dest.writeString(userType);
		dest.writeString(locale);
		dest.writeString(currencyCode);
		dest.writeString(fastAvatarUrl);
		
		// written as a length (-1 for null) followed by the strings
		dest.writeStringArray(languages);
		
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(status);
	}
	
	/**
     * Restore values from parcel.
     *
     * @param in the parcel to get values from
     */
    private User(Parcel in) {
    	// Private, so parcel restoration happens only through CREATOR.
    	super(in);
    	
    	// read general attributes
    	displayName = in.readString();
    	userType = in.readString();
    	locale = in.readString();
    	currencyCode = in.readString();
    	fastAvatarUrl = in.readString();
    	
    	// read languages; a negative count stands for a null array
    	int langCount = in.readInt();
    	// A negative count restores null, mirroring writeStringArray on a null array. A count of 0
    	// gives an empty array.
    	if (langCount >= 0) {
    		languages = new String[langCount];
    		for (int i = 0; i < langCount; i++) {
    			languages[i] = in.readString();
    		}
    	}
    	
    	email = in.readString();
    	phone = in.readString();
    	firstName = in.readString();
    	lastName = in.readString();
    	status = in.readString();
    }

	
	// generate the creator
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }
        
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    }; // CREATOR
}
