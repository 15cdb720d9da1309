/*
 * Holds a start date, an end date and a property id as a row of the new_unavailabilities table,
 * with the property id indexed for lookups by property. The three-argument constructor sets all
 * three values and leaves the generated id at 0 until ORMLite inserts the row. toString renders
 * both bounds through AppUtils.formatUtcDateTime.
 */
package com.talranex.mobile.hosts.android.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "new_unavailabilities")
public class NewUnavailability {
    
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PROPERTY_ID = "propertyId";
    
    private static final long serialVersionUID = 1L;
    
    @DatabaseField(generatedId = true)
    private long id;
    
    /**
     * The bounds are stored as epoch milliseconds and, unlike the property id, are not indexed.
     * Neither the constructor nor the setters check their order or whether they are null.
     */
    @DatabaseField(columnName=START_DATE, dataType=DataType.DATE_LONG)
    private Date startDate;
    
    @DatabaseField(columnName=END_DATE, dataType=DataType.DATE_LONG)
    private Date endDate;
    
    @DatabaseField(index=true , columnName=PROPERTY_ID)
    private long propertyId;
    
    public NewUnavailability() {
    }
    
    public NewUnavailability(Date startDate, Date endDate, long propertyId) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.propertyId = propertyId;
    }
    
    /**
     * Kept out of JSON, so the local key does not appear in JSON output; it is 0 before insertion.
     */
    @JsonIgnore
    public long getId() {
        return id;
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    
    public long getPropertyId() {
        return propertyId;
    }
    
    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Unavailability[");
        builder.append("id=").append(id).append(", propId=").append(propertyId).append(", from ")
               .append(AppUtils.formatUtcDateTime(startDate)).append(", to ")
               .append(AppUtils.formatUtcDateTime(endDate));
        return builder.toString();

    }

}
