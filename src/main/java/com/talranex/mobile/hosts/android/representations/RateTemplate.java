/*
 * Defines a stored pricing template for one property: a base nightly and weekly price, seven
 * weekday nightly prices, a discount, a per-guest extra cost and stay limits. ORMLite persists the
 * fields into the rate_templates table. Instances are built from a map keyed by snake_case names,
 * either plain Java objects or msgpack Values, and are passed between Android components as a
 * Parcel. Most setters also report the new value to the inherited change tracker under the same
 * snake_case key the map constructors read.
 */
package com.talranex.mobile.hosts.android.representations;

import android.os.Parcel;
import android.os.Parcelable;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "rate_templates")
public class RateTemplate extends SyncableEntity {

	/**
	 * Column name of propertyId, kept as a constant so queries can filter templates by property
	 * without repeating the string.
	 */
	public static final String PROPERTY_ID = "propertyId";
	
	private static final long serialVersionUID = 1L;
	
	@DatabaseField
	private boolean dailyPrice;
	
	@DatabaseField
	private double pricePerNight;

	@DatabaseField
	private double pricePerWeek;

	/**
	 * Per-weekday nightly prices, Sunday through Saturday, each with its own map key and column,
	 * kept alongside the single pricePerNight value.
	 */
	@DatabaseField
	private double pricePerNightSunday;

	@DatabaseField
	private double pricePerNightMonday;

	@DatabaseField
	private double pricePerNightTuesday;

	@DatabaseField
	private double pricePerNightWednesday;

	@DatabaseField
	private double pricePerNightThursday;

	@DatabaseField
	private double pricePerNightFriday;

	@DatabaseField
	private double pricePerNightSaturday;

	@DatabaseField
	private String name;
	
	@DatabaseField
	private String currencyCode;

	@DatabaseField
	private double discountPercent;

	@DatabaseField
	private double extraCostPerGuest;

	@DatabaseField
	private int minimumDaysOfStay;
	
	@DatabaseField
	private int discountMinimumNights;
	
	@DatabaseField
	private int rateAppliesTo;
	
	/**
	 * Indexed so that lookups of all templates for one property avoid a full table scan.
	 */
	@DatabaseField(columnName = PROPERTY_ID, index = true)
	private long propertyId;
	
	/**
	 * ORMLite needs a no-argument constructor to create instances when it reads rows; fields are
	 * then filled from the columns.
	 */
	public RateTemplate(){}

	/**
	 * Builds a template from a map of plain Java values. The superclass reads its own keys first,
	 * then each field is converted from its snake_case key by the AppUtils helpers, so a changed
	 * server key must be renamed both here and in the matching setter's addChange call.
	 */
	public RateTemplate(Map<String, Object> representation) {
		super(representation);
		propertyId = AppUtils.toLong(representation.get("property_id"));
		dailyPrice = AppUtils.toBoolean(representation.get("daily_price"));
		pricePerNight = AppUtils.toDouble(representation.get("price_per_night"));
		pricePerWeek = AppUtils.toDouble(representation.get("price_per_week"));
		pricePerNightSunday = AppUtils.toDouble(representation.get("price_per_night_sunday"));
		pricePerNightMonday = AppUtils.toDouble(representation.get("price_per_night_monday"));
		pricePerNightTuesday = AppUtils.toDouble(representation.get("price_per_night_tuesday"));
		pricePerNightWednesday = AppUtils.toDouble(representation.get("price_per_night_wednesday"));
		pricePerNightThursday = AppUtils.toDouble(representation.get("price_per_night_thursday"));
		pricePerNightFriday = AppUtils.toDouble(representation.get("price_per_night_friday"));
		pricePerNightSaturday = AppUtils.toDouble(representation.get("price_per_night_saturday"));
		// Text fields are cast directly, so a null entry gives null but a non-String value throws
		// ClassCastException.
		name = (String) representation.get("name");
		currencyCode = (String) representation.get("currency_code");
		discountPercent = AppUtils.toDouble(representation.get("discount_percent"));
		minimumDaysOfStay = AppUtils.toInt(representation.get("minimum_days_of_stay"));
		extraCostPerGuest = AppUtils.toDouble(representation.get("extra_cost_per_guest"));	
		discountMinimumNights = AppUtils.toInt(representation.get("discount_minimum_nights"));
		rateAppliesTo = AppUtils.toInt(representation.get("rate_applies_to"));
	}
	
	/**
	 * Same field mapping as the Object-map constructor, but for msgpack Values. The fromServer
	 * flag is only forwarded to the superclass, and text is converted through toText instead of a
	 * cast.
	 */
	public RateTemplate(Map<String, Value> map, boolean fromServer) {
		super(map, fromServer);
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
		name = AppUtils.toText(map.get("name"));
		currencyCode = AppUtils.toText(map.get("currency_code"));
		discountPercent = AppUtils.toDouble(map.get("discount_percent"));
		minimumDaysOfStay = AppUtils.toInt(map.get("minimum_days_of_stay"));
		extraCostPerGuest = AppUtils.toDouble(map.get("extra_cost_per_guest"));	
		discountMinimumNights = AppUtils.toInt(map.get("discount_minimum_nights"));
		rateAppliesTo = AppUtils.toInt(map.get("rate_applies_to"));
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public boolean getDailyPrice() {
		return dailyPrice;
	}

	/**
	 * Records the change under "daily_price", the same key both map constructors read, so the
	 * value round-trips through the map form under one name.
	 */
	public void setDailyPrice(boolean dailyPrice) {
		this.dailyPrice = dailyPrice;
		addChange("daily_price", dailyPrice, true);
	}

	public double getPricePerNight() {
		return pricePerNight;
	}

	public void setPricePerNight(double pricePerNight) {
		this.pricePerNight = pricePerNight;
		addChange("price_per_night", pricePerNight, true);
	}

	public double getPricePerWeek() {
		return pricePerWeek;
	}

	public void setPricePerWeek(double pricePerWeek) {
		this.pricePerWeek = pricePerWeek;
		addChange("price_per_week", pricePerWeek, true);
	}

	public double getPricePerNightSunday() {
		return pricePerNightSunday;
	}

	public void setPricePerNightSunday(double pricePerNightSunday) {
		this.pricePerNightSunday = pricePerNightSunday;
		addChange("price_per_night_sunday", pricePerNightSunday, true);		
	}

	public double getPricePerNightMonday() {
		return pricePerNightMonday;
	}

	public void setPricePerNightMonday(double pricePerNightMonday) {
		this.pricePerNightMonday = pricePerNightMonday;
		addChange("price_per_night_monday", pricePerNightMonday, true);
	}

	public double getPricePerNightTuesday() {
		return pricePerNightTuesday;
	}

	public void setPricePerNightTuesday(double pricePerNightTuesday) {
		this.pricePerNightTuesday = pricePerNightTuesday;
		addChange("price_per_night_tuesday", pricePerNightTuesday, true);
	}

	public double getPricePerNightWednesday() {
		return pricePerNightWednesday;
	}

	public void setPricePerNightWednesday(double pricePerNightWednesday) {
		this.pricePerNightWednesday = pricePerNightWednesday;
		addChange("price_per_night_wednesday", pricePerNightWednesday, true);
	}

	public double getPricePerNightThursday() {
		return pricePerNightThursday;
	}

	public void setPricePerNightThursday(double pricePerNightThursday) {
		this.pricePerNightThursday = pricePerNightThursday;
		addChange("price_per_night_thursday", pricePerNightThursday, true);
	}

	public double getPricePerNightFriday() {
		return pricePerNightFriday;
	}

	public void setPricePerNightFriday(double pricePerNightFriday) {
		this.pricePerNightFriday = pricePerNightFriday;
		addChange("price_per_night_friday", pricePerNightFriday, true);
	}

	public double getPricePerNightSaturday() {
		return pricePerNightSaturday;
	}

	public void setPricePerNightSaturday(double pricePerNightSaturday) {
		this.pricePerNightSaturday = pricePerNightSaturday;
		addChange("price_per_night_saturday", pricePerNightSaturday, true);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		addChange("name", name, true);
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public double getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(double discountPercent) {
		this.discountPercent = discountPercent;
		addChange("discount_percent", discountPercent, true);
	}

	public int getMinimumDaysOfStay() {
		return minimumDaysOfStay;
	}

	public void setMinimumDaysOfStay(int minimumDaysOfStay) {
		this.minimumDaysOfStay = minimumDaysOfStay;
		addChange("minimum_days_of_stay", minimumDaysOfStay, true);		
	}

	public double getExtraCostPerGuest() {
		return extraCostPerGuest;
	}

	public void setExtraCostPerGuest(double extraCostPerGuest) {
		this.extraCostPerGuest = extraCostPerGuest;
		addChange("extra_cost_per_guest", extraCostPerGuest, true);
	}
	
	public int getDiscountMinimumNights() {
		return discountMinimumNights;
	}

	public void setDiscountMinimumNights(int discountMinimumNights) {
		this.discountMinimumNights = discountMinimumNights;
		addChange("discount_minimum_nights", discountMinimumNights, true);		
	}

	public int getRateAppliesTo() {
		return rateAppliesTo;
	}

	public void setRateAppliesTo(int rateAppliesTo) {
		this.rateAppliesTo = rateAppliesTo;
		addChange("rate_applies_to", rateAppliesTo, true);		
	}
	
	/**
	 * Writes the superclass state first, then this class's fields in a fixed order. The private
	 * Parcel constructor reads them back in exactly this order, so adding or moving a field
	 * requires the same edit in both places. For example, extraCostPerGuest is written before
	 * minimumDaysOfStay, and it is read back in that order.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeLong(propertyId);
		// Parcel has no single-boolean writer here, so the flag travels as a one-element boolean
		// array.
		parcel.writeBooleanArray(new boolean[] {dailyPrice});
		parcel.writeDouble(pricePerNight);
		parcel.writeDouble(pricePerWeek);
		parcel.writeDouble(pricePerNightSunday);
		parcel.writeDouble(pricePerNightMonday);
		parcel.writeDouble(pricePerNightTuesday);
		parcel.writeDouble(pricePerNightWednesday);
		parcel.writeDouble(pricePerNightThursday);
		parcel.writeDouble(pricePerNightFriday);
		parcel.writeDouble(pricePerNightSaturday);
		parcel.writeString(name);
		parcel.writeString(currencyCode);
		parcel.writeDouble(discountPercent);
		parcel.writeDouble(extraCostPerGuest);
		parcel.writeInt(minimumDaysOfStay);
		parcel.writeInt(discountMinimumNights);
		parcel.writeInt(rateAppliesTo);
	}
		
	/**
	 * Android calls this creator to rebuild templates and template arrays from a Parcel;
	 * createFromParcel delegates to the private constructor below.
	 */
	public static final Parcelable.Creator<RateTemplate> CREATOR = new Parcelable.Creator<RateTemplate>() {
		
		@Override
		public RateTemplate[] newArray(int size) {
			return new RateTemplate[size];
		}
		
		@Override
		public RateTemplate createFromParcel(Parcel parcel) {
			return new RateTemplate(parcel);
		}
	};
	
	/**
	 * Mirror of writeToParcel: super(parcel) consumes the inherited fields first, leaving the
	 * parcel positioned at propertyId.
	 */
	private RateTemplate(Parcel parcel){
		super(parcel);
		propertyId = parcel.readLong();
		// The target array has length one, matching the one-element array written for dailyPrice,
		// and its single entry is copied out.
		boolean[] valDailyPrice = new boolean [1];
		parcel.readBooleanArray(valDailyPrice);
		dailyPrice = valDailyPrice[0];
		pricePerNight = parcel.readDouble();
		pricePerWeek = parcel.readDouble();
		pricePerNightSunday = parcel.readDouble();
		pricePerNightMonday = parcel.readDouble();
		pricePerNightTuesday = parcel.readDouble();
		pricePerNightWednesday = parcel.readDouble();
		pricePerNightThursday = parcel.readDouble();
		pricePerNightFriday = parcel.readDouble();
		pricePerNightSaturday = parcel.readDouble();
		name = parcel.readString();
		currencyCode = parcel.readString();
		discountPercent = parcel.readDouble();
		extraCostPerGuest = parcel.readDouble();
		minimumDaysOfStay = parcel.readInt();
		discountMinimumNights = parcel.readInt();
		rateAppliesTo = parcel.readInt();
	}
	
}
