/*
 * Rate maps one row of the ORMLite "rates" table: a date range, a property and template link, a
 * daily price flag, weekly and per-weekday nightly prices, a currency, discount and stay limits,
 * and two multipliers. Instances are built from a plain key/value map or a msgpack Value map with
 * snake_case keys, restored by ORMLite through the no-argument constructor, or rebuilt from a
 * Parcel. writeToParcel and the private Parcel constructor must move fields in exactly the same
 * order, each after the SyncableEntity part. Sorting by compareTo uses only startDate.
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

/**
 * Columns with no explicit name below take ORMLite's default, the Java field name, so their names
 * differ from the snake_case keys read by the map constructors.
 */
@DatabaseTable(tableName = "rates")
public class Rate extends SyncableEntity implements Comparable<Rate> {

	private static final long serialVersionUID = 1L;

	/**
	 * These constants are reused as the columnName of the indexed fields below, so a query that
	 * names a constant matches the column the annotation created.
	 */
	public static final String	PROPERTY_ID	= "propertyId";
	public static final String	RATE_TEMPLATE_ID = "rateTemplateId";
	public static final String	START_DATE = "startDate";
	public static final String	END_DATE = "endDate";

	/**
	 * DATE_LONG stores each date as epoch milliseconds in a numeric column, which is also the
	 * value the index on it orders by.
	 */
	@DatabaseField(columnName = START_DATE, dataType = DataType.DATE_LONG, index = true)
	private Date	startDate;
	@DatabaseField(columnName = END_DATE, dataType = DataType.DATE_LONG, index = true)
	private Date	endDate;
	@DatabaseField(columnName = PROPERTY_ID, index = true)
	private long	propertyId;
	@DatabaseField
	private boolean	dailyPrice;
	@DatabaseField
	private double	pricePerNight;
	@DatabaseField
	private double	pricePerWeek;
	@DatabaseField
	private double	pricePerNightSunday;
	@DatabaseField
	private double	pricePerNightMonday;
	@DatabaseField
	private double	pricePerNightTuesday;
	@DatabaseField
	private double	pricePerNightWednesday;
	@DatabaseField
	private double	pricePerNightThursday;
	@DatabaseField
	private double	pricePerNightFriday;
	@DatabaseField
	private double	pricePerNightSaturday;
	@DatabaseField
	private String	rateTemplateName;
	@DatabaseField
	private String	currencyCode;
	@DatabaseField
	private double	discountPercent;
	@DatabaseField
	private double	extraCostPerGuest;
	@DatabaseField
	private int		minimumDaysOfStay;
	@DatabaseField
	private int		discountMinimumNights;
	@DatabaseField
	private int		rateAppliesTo;
	@DatabaseField
	private double	fixedPrice;
	@DatabaseField	(columnName = RATE_TEMPLATE_ID, index = true)
	private long	rateTemplateId;
	/**
	 * Neither map constructor sets commissionMultiplier or discountMultiplier, so a map-built Rate
	 * keeps 0.0 for both until a setter runs; the Parcel path does carry them.
	 */
	@DatabaseField
	private double	commissionMultiplier;
	@DatabaseField
	private double	discountMultiplier;

	/**
	 * ORMLite needs this constructor to create instances reflectively when it reads rows; every
	 * field keeps its Java default until the columns are filled in.
	 */
	public Rate() {
	}
	
	/**
	 * Only the server id is set, through the inherited setter; all other fields keep their
	 * defaults.
	 */
	public Rate(long serverId) {
		setServerId(serverId);
	}
	
	/**
	 * Both date values are cast to String before parsing, so a non-String value under
	 * "start_date", "end_date", "rate_template_name" or "currency_code" throws ClassCastException.
	 * The numeric and boolean values go through AppUtils converters instead of casts.
	 */
	public Rate(final Map<String, Object> map) {
		super(map);
		startDate = AppUtils.parseDate((String) map.get("start_date"));
		endDate = AppUtils.parseDate((String) map.get("end_date"));
		propertyId = AppUtils.toLong(map.get("property_id"));
		dailyPrice = AppUtils.toBoolean(map.get("daily_price"));
		pricePerNight = AppUtils.toDouble(map.get("price_per_night"));
		pricePerWeek = AppUtils.toDouble(map.get("price_per_week"));
		pricePerNightSunday = AppUtils.toDouble(map.get("price_per_night_sunday"));
		pricePerNightMonday = AppUtils.toDouble(map.get("price_per_night_monday"));
		pricePerNightTuesday = AppUtils.toDouble(map.get("price_per_night_tuesday"));
		pricePerNightWednesday = AppUtils.toDouble(map.get("price_per_night_wednesday"));
		pricePerNightThursday = AppUtils.toDouble(map.get("price_per_night_thursday"));
		pricePerNightFriday = AppUtils.toDouble(map.get("price_per_night_friday"));
		pricePerNightSaturday = AppUtils.toDouble(map.get("price_per_night_saturday"));
		rateTemplateName = (String) map.get("rate_template_name");
		currencyCode = (String) map.get("currency_code");
		fixedPrice = AppUtils.toDouble(map.get("fixed_price"));
		discountPercent = AppUtils.toDouble(map.get("discount_percent"));
		rateTemplateId = AppUtils.toLong(map.get("rate_template_id"));
		minimumDaysOfStay = AppUtils.toInt(map.get("minimum_days_of_stay"));
		extraCostPerGuest = AppUtils.toDouble(map.get("extra_cost_per_guest"));
		discountMinimumNights = AppUtils.toInt(map.get("discount_minimum_nights"));
		rateAppliesTo = AppUtils.toInt(map.get("rate_applies_to"));
	}

	/**
	 * This mirrors the Object-map constructor key for key. Text fields first pass through
	 * AppUtils.toText because msgpack values are not Java Strings. The flag is handed to the
	 * superclass untouched.
	 */
	public Rate(final Map<String, Value> map, final boolean shouldExcludeFromChanges)  {
		super(map, shouldExcludeFromChanges);
		startDate = AppUtils.parseDate(AppUtils.toText(map.get("start_date")));
		endDate = AppUtils.parseDate(AppUtils.toText(map.get("end_date")));
		propertyId = AppUtils.toLong(map.get("property_id"));
		dailyPrice = AppUtils.toBoolean(map.get("daily_price"));
		pricePerNight = AppUtils.toDouble(map.get("price_per_night"));
		pricePerWeek = AppUtils.toDouble(map.get("price_per_week"));
		pricePerNightSunday = AppUtils.toDouble(map.get("price_per_night_sunday"));
		pricePerNightMonday = AppUtils.toDouble(map.get("price_per_night_monday"));
		pricePerNightTuesday = AppUtils.toDouble(map.get("price_per_night_tuesday"));
		pricePerNightWednesday = AppUtils.toDouble(map.get("price_per_night_wednesday"));
		pricePerNightThursday = AppUtils.toDouble(map.get("price_per_night_thursday"));
		pricePerNightFriday = AppUtils.toDouble(map.get("price_per_night_friday"));
		pricePerNightSaturday = AppUtils.toDouble(map.get("price_per_night_saturday"));
		rateTemplateName = AppUtils.toText(map.get("rate_template_name"));
		currencyCode = AppUtils.toText(map.get("currency_code"));
		fixedPrice = AppUtils.toDouble(map.get("fixed_price"));
		discountPercent = AppUtils.toDouble(map.get("discount_percent"));
		rateTemplateId = AppUtils.toLong(map.get("rate_template_id"));
		minimumDaysOfStay = AppUtils.toInt(map.get("minimum_days_of_stay"));
		extraCostPerGuest = AppUtils.toDouble(map.get("extra_cost_per_guest"));
		discountMinimumNights = AppUtils.toInt(map.get("discount_minimum_nights"));
		rateAppliesTo = AppUtils.toInt(map.get("rate_applies_to"));
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		// The change is logged under "start_date", the same key the map constructors read, not
		// under the START_DATE column name.
		this.startDate = startDate;
		super.addChange("start_date", startDate, false);
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		// The change is logged under "end_date", the same key the map constructors read.
		this.endDate = endDate;
		super.addChange("end_date", endDate, false);
	}

	/**
	 * @return the propertyId
	 */
	public long getPropertyId() {
		return propertyId;
	}

	/**
	 * @param propertyId the propertyId to set
	 */
	public void setPropertyId(long propertyId) {
		// From here down, every setter only assigns its field. Unlike setStartDate and setEndDate,
		// none of them records a change through addChange.
		this.propertyId = propertyId;
	}

	/**
	 * @return the dailyPrice
	 */
	public boolean isDailyPrice() {
		return dailyPrice;
	}

	/**
	 * @param dailyPrice the dailyPrice to set
	 */
	public void setDailyPrice(boolean dailyPrice) {
		this.dailyPrice = dailyPrice;
	}

	/**
	 * @return the pricePerNight
	 */
	public double getPricePerNight() {
		return pricePerNight;
	}

	/**
	 * @param pricePerNight the pricePerNight to set
	 */
	public void setPricePerNight(double pricePerNight) {
		this.pricePerNight = pricePerNight;
	}

	/**
	 * @return the pricePerWeek
	 */
	public double getPricePerWeek() {
		return pricePerWeek;
	}

	/**
	 * @param pricePerWeek the pricePerWeek to set
	 */
	public void setPricePerWeek(double pricePerWeek) {
		this.pricePerWeek = pricePerWeek;
	}

	/**
	 * @return the pricePerNightSunday
	 */
	public double getPricePerNightSunday() {
		return pricePerNightSunday;
	}

	/**
	 * @param pricePerNightSunday the pricePerNightSunday to set
	 */
	public void setPricePerNightSunday(double pricePerNightSunday) {
		this.pricePerNightSunday = pricePerNightSunday;
	}

	/**
	 * @return the pricePerNightMonday
	 */
	public double getPricePerNightMonday() {
		return pricePerNightMonday;
	}

	/**
	 * @param pricePerNightMonday the pricePerNightMonday to set
	 */
	public void setPricePerNightMonday(double pricePerNightMonday) {
		this.pricePerNightMonday = pricePerNightMonday;
	}

	/**
	 * @return the pricePerNightTuesday
	 */
	public double getPricePerNightTuesday() {
		return pricePerNightTuesday;
	}

	/**
	 * @param pricePerNightTuesday the pricePerNightTuesday to set
	 */
	public void setPricePerNightTuesday(double pricePerNightTuesday) {
		this.pricePerNightTuesday = pricePerNightTuesday;
	}

	/**
	 * @return the pricePerNightWednesday
	 */
	public double getPricePerNightWednesday() {
		return pricePerNightWednesday;
	}

	/**
	 * @param pricePerNightWednesday the pricePerNightWednesday to set
	 */
	public void setPricePerNightWednesday(double pricePerNightWednesday) {
		this.pricePerNightWednesday = pricePerNightWednesday;
	}

	/**
	 * @return the pricePerNightThursday
	 */
	public double getPricePerNightThursday() {
		return pricePerNightThursday;
	}

	/**
	 * @param pricePerNightThursday the pricePerNightThursday to set
	 */
	public void setPricePerNightThursday(double pricePerNightThursday) {
		this.pricePerNightThursday = pricePerNightThursday;
	}

	/**
	 * @return the pricePerNightFriday
	 */
	public double getPricePerNightFriday() {
		return pricePerNightFriday;
	}

	/**
	 * @param pricePerNightFriday the pricePerNightFriday to set
	 */
	public void setPricePerNightFriday(double pricePerNightFriday) {
		this.pricePerNightFriday = pricePerNightFriday;
	}

	/**
	 * @return the pricePerNightSaturday
	 */
	public double getPricePerNightSaturday() {
		return pricePerNightSaturday;
	}

	/**
	 * @param pricePerNightSaturday the pricePerNightSaturday to set
	 */
	public void setPricePerNightSaturday(double pricePerNightSaturday) {
		this.pricePerNightSaturday = pricePerNightSaturday;
	}

	/**
	 * @return the rateTemplateName
	 */
	public String getRateTemplateName() {
		return rateTemplateName;
	}

	/**
	 * @param rateTemplateName the rateTemplateName to set
	 */
	public void setRateTemplateName(String rateTemplateName) {
		this.rateTemplateName = rateTemplateName;
	}

	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @param currencyCode the currencyCode to set
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * @return the fixedPrice
	 */
	public double getFixedPrice() {
		return fixedPrice;
	}

	/**
	 * @param fixedPrice the fixedPrice to set
	 */
	public void setFixedPrice(double fixedPrice) {
		this.fixedPrice = fixedPrice;
	}

	/**
	 * @return the discountPercent
	 */
	public double getDiscountPercent() {
		return discountPercent;
	}

	/**
	 * @param discountPercent the discountPercent to set
	 */
	public void setDiscountPercent(double discountPercent) {
		this.discountPercent = discountPercent;
	}

	/**
	 * @return the rateTemplateId
	 */
	public long getRateTemplateId() {
		return rateTemplateId;
	}

	/**
	 * @param rateTemplateId the rateTemplateId to set
	 */
	public void setRateTemplateId(long rateTemplateId) {
		this.rateTemplateId = rateTemplateId;
	}

	/**
	 * @return the minimumDaysOfStay
	 */
	public int getMinimumDaysOfStay() {
		return minimumDaysOfStay;
	}

	/**
	 * @param minimumDaysOfStay the minimumDaysOfStay to set
	 */
	public void setMinimumDaysOfStay(int minimumDaysOfStay) {
		this.minimumDaysOfStay = minimumDaysOfStay;
	}

	/**
	 * @return the extraCostPerGuest
	 */
	public double getExtraCostPerGuest() {
		return extraCostPerGuest;
	}

	/**
	 * @param extraCostPerGuest the extraCostPerGuest to set
	 */
	public void setExtraCostPerGuest(double extraCostPerGuest) {
		this.extraCostPerGuest = extraCostPerGuest;
	}

	/**
	 * @return the discountMinimumNights
	 */
	public int getDiscountMinimumNights() {
		return discountMinimumNights;
	}

	/**
	 * @param discountMinimumNights the discountMinimumNights to set
	 */
	public void setDiscountMinimumNights(int discountMinimumNights) {
		this.discountMinimumNights = discountMinimumNights;
	}

	/**
	 * @return the rateAppliesTo
	 */
	public int getRateAppliesTo() {
		return rateAppliesTo;
	}

	/**
	 * @param rateAppliesTo the rateAppliesTo to set
	 */
	public void setRateAppliesTo(int rateAppliesTo) {
		this.rateAppliesTo = rateAppliesTo;
	}

	/**
	 * @return the commissionMultiplier
	 */
	public double getCommissionMultiplier() {
		return commissionMultiplier;
	}

	/**
	 * @param commissionMultiplier the commissionMultiplier to set
	 */
	public void setCommissionMultiplier(double commissionMultiplier) {
		this.commissionMultiplier = commissionMultiplier;
	}

	/**
	 * @return the discountMultiplier
	 */
	public double getDiscountMultiplier() {
		return discountMultiplier;
	}

	/**
	 * @param discountMultiplier the discountMultiplier to set
	 */
	public void setDiscountMultiplier(double discountMultiplier) {
		this.discountMultiplier = discountMultiplier;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The superclass part goes first because the Parcel constructor calls super(in) before
		// reading anything here.
		super.writeToParcel(out, flags);
		out.writeLong(propertyId);
		// The boolean travels as a one-element array; the reader must allocate exactly one slot to
		// read it back.
		out.writeBooleanArray(new boolean[] { dailyPrice });
		out.writeDouble(pricePerNight);
		out.writeDouble(pricePerWeek);
		out.writeDouble(pricePerNightSunday);
		out.writeDouble(pricePerNightMonday);
		out.writeDouble(pricePerNightTuesday);
		out.writeDouble(pricePerNightWednesday);
		out.writeDouble(pricePerNightThursday);
		out.writeDouble(pricePerNightFriday);
		out.writeDouble(pricePerNightSaturday);
		out.writeString(rateTemplateName);
		out.writeString(currencyCode);
		out.writeDouble(discountPercent);
		out.writeDouble(extraCostPerGuest);
		out.writeInt(minimumDaysOfStay);
		out.writeInt(discountMinimumNights);
		out.writeInt(rateAppliesTo);
		out.writeLong(rateTemplateId);
		// A null date is encoded as -1 and any other date as its epoch milliseconds. For example,
		// a date at millis 1000 writes 1000, and the reader rebuilds it because 1000 > -1; a null
		// writes -1 and reads back as null.
		out.writeLong(startDate == null ? -1 : startDate.getTime());
		out.writeLong(endDate == null ? -1 : endDate.getTime());
		// fixedPrice and the two multipliers come after the dates here, not in field declaration
		// order, and the reader follows this same sequence.
		out.writeDouble(fixedPrice);
		out.writeDouble(commissionMultiplier);
		out.writeDouble(discountMultiplier);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild a Rate from a Parcel; it delegates to
	 * the private constructor below.
	 */
	public static final Parcelable.Creator<Rate> CREATOR = new Parcelable.Creator<Rate>() {
		@Override
		public final Rate createFromParcel(final Parcel in) {
			return new Rate(in);
		}

		@Override
		public final Rate[] newArray(final int size) {
			// The array is only allocated; every slot stays null until filled by the caller.
			return new Rate[size];
		}
	};

	/**
	 * Reads mirror writeToParcel step for step, with the superclass state consumed first by
	 * super(in).
	 */
	private Rate(final Parcel in) {
		super(in);
		propertyId = in.readLong();
		// Parcel.readBooleanArray checks that the stored length matches the given array, so the
		// array must have length 1 to match the single-element write.
		boolean[] isDaily = new boolean[1];
		in.readBooleanArray(isDaily);
		dailyPrice = isDaily[0];
		pricePerNight = in.readDouble();
		pricePerWeek = in.readDouble();
		pricePerNightSunday = in.readDouble();
		pricePerNightMonday = in.readDouble();
		pricePerNightTuesday = in.readDouble();
		pricePerNightWednesday = in.readDouble();
		pricePerNightThursday = in.readDouble();
		pricePerNightFriday = in.readDouble();
		pricePerNightSaturday = in.readDouble();
		rateTemplateName = in.readString();
		currencyCode = in.readString();
		discountPercent = in.readDouble();
		extraCostPerGuest = in.readDouble();
		minimumDaysOfStay = in.readInt();
		discountMinimumNights = in.readInt();
		rateAppliesTo = in.readInt();
		rateTemplateId = in.readLong();
		// Any value greater than -1 is a real timestamp, including 0; only the -1 marker restores
		// a null date.
		long millis = in.readLong();
		if (millis  > -1) {
			startDate = new Date(millis);
		} else {
			startDate = null; 
		}

		// The same variable is reused for endDate, which was written immediately after startDate.
		millis = in.readLong();
		if (millis > -1) {
			endDate = new Date(millis);
		} else {
			endDate = null; 
		}
		// These three reads match the last three writes of writeToParcel.
		fixedPrice = in.readDouble();
		commissionMultiplier = in.readDouble();
		discountMultiplier = in.readDouble();

	} 

	/**
	 * Rates order by startDate alone, with null start dates before any real date. For example,
	 * null vs null gives 0, null vs a date gives -1, and a date vs null gives 1. Two rates with
	 * equal start dates compare 0 even when their end dates or prices differ.
	 */
	@Override
	public int compareTo(Rate another) {
		// The starting value of 1 is what a null argument returns, so a null Rate sorts before
		// this one.
		int ret = 1;
		if (another != null) {
			if (startDate == null && another.getStartDate() == null) {
				ret = 0;
			} else if (startDate == null) {
				ret = -1; 
			} else {
				if (another.getStartDate() == null) {
					ret = 1;
				} else {
					// Date.compareTo compares the epoch milliseconds, so for example 1000 vs 2000
					// gives a negative result.
					ret = startDate.compareTo(another.getStartDate());
				}
			}
		}
		return ret;
	}	
}
