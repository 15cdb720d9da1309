package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.msgpack.annotation.Message;
import org.msgpack.type.Value;

/**
 * Base for entities kept in sync with the server. The parcel layout is server id, created date,
 * updated date, then creation UUID. Subclasses write and read their own fields after these.
 */
@Message
public class SyncableEntity implements Parcelable, Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The Constant SERVER_ID. */
	public static final String SERVER_ID = "serverId";
	
	/** The Constant CREATED_AT. */
	public static final String CREATED_AT = "createdAt";
	
	/** The Constant UPDATED_AT. */
	public static final String UPDATED_AT = "updatedAt";
	
	/** The Constant LOCALLY_MODIFIED. */
	public static final String LOCALLY_MODIFIED = "zSyncModifiedLocally";
	
	/** The Constant LOCALLY_MODIFIED_EXCLUDE. */
	public static final String LOCALLY_MODIFIED_EXCLUDE = "zSyncModifiedLocallyExclude";
	
	/** The Constant MODIFIED_TSTAMP. */
	public static final String MODIFIED_TSTAMP = "zSyncModifiedDate";

    /** The Constant SIGNIFICANT. */
    public static final String SIGNIFICANT = "zSignificant";

    /**
     * Matches the creationUuid field name, which is the column name because that field sets no
     * columnName.
     */
    public static final String CREATION_UUID = "creationUuid";

	/** The server id. */
	@JsonProperty("id")
	@DatabaseField(id=true, columnName=SERVER_ID, index=true)
	private long serverId = 0;
	
	/** The created at. */
	@JsonIgnore
	@DatabaseField(columnName=CREATED_AT, dataType=DataType.DATE_LONG)
	private Date createdAt;
	
	/** The updated at. */
	@JsonProperty
	@DatabaseField(columnName=UPDATED_AT, dataType=DataType.DATE_LONG)
	private Date updatedAt;
	
	/** The flag showing that object has been modified locally. */
	@JsonIgnore
	@DatabaseField(columnName=LOCALLY_MODIFIED, index=true)
	private boolean zSyncModifiedLocally = false;

    /** The flag showing that object has any significant field changed. */
    @JsonIgnore
    @DatabaseField(columnName=SIGNIFICANT)
    private boolean zSignificant = false;

	/** The flag to show that object shall not be packed by changes interface but shall be updated by synchronizer. */
	@JsonIgnore
	@DatabaseField(columnName=LOCALLY_MODIFIED_EXCLUDE, index=true)
	private boolean zSyncModifiedLocallyExclude = false;
	
	/** The time the object was modificed largely. */
	@JsonIgnore
	@DatabaseField(columnName=MODIFIED_TSTAMP, dataType=DataType.DATE_LONG, index=true)
	private Date zSyncModifiedDate = null;
	
	/**
	 * Stored as one Java-serialized column. It stays null until the first addChange.
	 * ConcurrentHashMap refuses null keys and values, so recording a null new value throws
	 * NullPointerException.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ConcurrentHashMap<String, Object> changes = null;

    /** The random UUID fixed during instance creation to be globally unique. */
    @DatabaseField(index = true)
    private String creationUuid;
	
	/**
	 * Instantiates a new syncable entity.
	 */
	public SyncableEntity() {
	}

	/**
	 * Instantiates a new syncable entity.
	 * <p>Parcel constructor.</p>
	 *
	 * @param in the parcel to restore values from.
	 */
	protected SyncableEntity(Parcel in) {
		// read the server ID
		serverId = in.readLong();
		
		// parse the createdAt date
		long time = in.readLong();
		// -1 is the null marker written by writeToParcel. Any negative time is read back as an
		// absent date.
		if (time > -1) {
			createdAt = new Date(time);
		}
		
		// parse the updatedAt date
		time = in.readLong();
		if (time > -1) {
			updatedAt = new Date(time);
		}

        // Must stay the last read here, matching the last write in writeToParcel.
        creationUuid = in.readString();
	}
	
	/**
	 * Instantiates a new syncable entity from a Java map. 
	 * 
	 * @param src the source map to take values from.
	 */
	protected SyncableEntity(Map<String, Object> src) {
		// Unboxing cast: a missing "id" throws NullPointerException, and an id held as Integer
		// throws ClassCastException.
		serverId = (Long)src.get("id");
		createdAt = AppUtils.parseDate((String)src.get("created_at"));
		updatedAt = AppUtils.parseDate((String)src.get("updated_at"));
        creationUuid = (String) src.get("creation_uuid");
	}
	
	/**
	 * Instantiates a new syncable entity from MesagePack map. 
	 * 
	 * @param src the source map to take values from.
	 */
	protected SyncableEntity(Map<String, Value> src, boolean shouldExcludeFromChanges) {
		// "id" must be present; a missing key gives null here and a NullPointerException.
		serverId = src.get("id").asIntegerValue().longValue();
	
		// parse 'createdAt' field
		Value v = src.get("created_at");
		String dateAsString = null;
		// created_at is read as a raw value directly, so it must be present. updated_at and
		// creation_uuid go through AppUtils.toText instead.
		dateAsString = v.asRawValue().getString();
		createdAt = AppUtils.parseDate(dateAsString);
		
		// parse 'updatedAt' field
		v = src.get("updated_at");
		dateAsString = AppUtils.toText(v);
		updatedAt = AppUtils.parseDate(dateAsString);

        creationUuid = AppUtils.toText(src.get("creation_uuid"));
        zSyncModifiedLocallyExclude = shouldExcludeFromChanges;
	}

	/**
	 * Gets the server id.
	 *
	 * @return the server id
	 */
	public long getServerId() {
		return serverId;
	}

	/**
	 * Sets the server id.
	 * <p>Shall be used by subclasses only.</p>
	 *
	 * @param serverId the new server id
	 */
	protected void setServerId(long serverId) {
		this.serverId = serverId;
	}

	/**
	 * Gets the date when object was created at.
	 *
	 * @return the created at
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

    /**
     * Sets the date when object was created at.
     * <p>Shall only be called by subclasses during deserialization.</p>
     *
     * @param createdAt new created at date.
     */
    protected void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

	/**
	 * Gets the date when object was updated at.
	 *
	 * @return the updated at
	 */
	public Date getUpdatedAt() {
		return updatedAt;
	}

    /**
     * Sets the date when object was updated at.
     * <p>Shall only be called by subclasses during deserialization.</p>
     *
     * @param updatedAt new updated at date.
     */
    protected void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets the unique identifier of entity created automatically during entity instance creation.
     * <p>Such ID helps to identify entities created locally to
     *   - match entities from different devices,
     *   - match server-side entities with entities created locally before initial sync.</p>
     *
     * @return the creationUuid unique ID of entity created locally on end device.
     */
    public String getCreationUuid() {
        return creationUuid;
    }

    /**
     * Sets the unique identifier of entity created automatically during entity instance creation.
     *
     * <p>Shall only be called for creation of new instaces of Property, Borking, etc.</p>
     *
     * @param creationUuid unique ID of entity created locally on end device.
     */
    public void setCreationUuid(String creationUuid) {
        this.creationUuid = creationUuid;
    }

    /**
	 * Gets the happened locally.
	 *
	 * @return the happened locally
	 */
	public boolean iszSyncModifiedLocally() {
		return zSyncModifiedLocally;
	}

	/**
	 * Sets up if this object shall be excluded from list of modifications
	 * detected during comparison and shall only be fetched from server.
	 * @param value is updated by synchronizer
	 */
	protected void setzSyncModifiedLocallyExclude(boolean value) {
		zSyncModifiedLocallyExclude = value;
		// Excluding also marks the object as locally modified, which stamps or clears
		// zSyncModifiedDate.
		setzSyncModifiedLocally(value);
	}
	
	/**
	 * Sets if object has been modified locally and shall be send to server during synchronization.
	 * @param value the new modified locally flag
	 */
	public void setzSyncModifiedLocally(boolean value) {
		zSyncModifiedLocally = value;
		if (value) {
			// The timestamp comes from a UTC calendar. Clearing the flag also clears the date, so
			// a non-null date implies the flag was last set true.
			zSyncModifiedDate= AppUtils.createUtcCalendar().getTime();
		} else {
			zSyncModifiedDate = null;
		}
	}
	
	/**
	 * Sets the date when object was modified largely or reset it to null.
	 * @param value the new date or null
	 */
	public void setzSyncModifiedDate(Date value) {
		zSyncModifiedDate = value;
	}
	
	/**
	 * Gets the date when object was modified largely or null if it was not modified recently.
	 *
	 * @return the last modified date
	 */
	public Date getzSyncModifiedDate() {
		return zSyncModifiedDate;
	}

    /**
     * Gets the map with differences from original entity corresponding to created copy.
     *
     * @return the map with changes.
     */
    @JsonAnyGetter
    public synchronized Map<String, Object> getChanges() {
        // Returns the live map or null. With @JsonAnyGetter, Jackson writes each entry as a
        // top-level JSON property of this object.
        return changes;
    }

    /**
     * Add a change record to the list of changes made on a copy of SyncableEntity object
     *   such as Property, Booking, etc.
     *
     * @param fieldName the name of field that at this moment is corresponding to
     *                  name of respective JSON property.
     * @param newValue the new value.
     * @param isSignificant <code>true</code> if change if field is significant for Booking Management
     *                     and shall be synchronized with blocking UI, <code>false</code> - otherwise.
     */
    protected synchronized void addChange(String fieldName, Object newValue, boolean isSignificant) {
        if (changes == null) {
            // Created lazily, so entities without edits keep a null map in the database.
            changes = new ConcurrentHashMap<String, Object>(2);
        }

        changes.put(fieldName, newValue);

        if (isSignificant) {
            // Only ever raises zSignificant. Nothing in this class sets it back to false.
            zSignificant = isSignificant;
        }
    }

    /**
     * Check if JSON property with given name has added into the list of changes.
     *
     * @param fieldName the name of the JSON property.
     * @return <code>true</code> if field has been changed, <code>false</code> - otherwise.
     */
    public synchronized boolean hasChange(String fieldName) {
        // A null map means nothing has been changed yet.
        return (changes == null)? false : changes.containsKey(fieldName);
    }

    /**
     * Get value of field with given name from the list of changes.
     *
     * @param fieldName is a name of field corresponding to SyncableEntity subclass field.
     * @return the new value or <code>null</code> if there is no such property in the list of changes.
     */
    public synchronized Object getChange(String fieldName) {
        return (changes == null)? null : changes.get(fieldName);
    }

    /**
     * Check if object contains any changes of its properties in comparison to object in List of Properties
     * either true or false
     *
     * @return <code>true</code> if object properties has been changed, <code>false</code> - otherwise.
     */

    public synchronized boolean hasChanges() {
        return changes != null && changes.size() > 0;
    }

    /**
     * No file descriptors are written to the parcel.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the general properties of SyncableEntity to parcel.
	 *
	 * @param dest the parcel to write into.
	 * @param flags the flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor: id, created, updated, UUID. A null date
		// is written as -1.
		dest.writeLong(serverId);
		
		// write createdAt as long
		dest.writeLong(this.createdAt != null ? this.createdAt.getTime() : -1);
		
		// write updatedAt as long
		dest.writeLong(this.updatedAt != null ? this.updatedAt.getTime() : -1);

        dest.writeString(creationUuid);
	}
}
