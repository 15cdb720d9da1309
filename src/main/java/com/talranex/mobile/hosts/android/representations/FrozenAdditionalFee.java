/*
 * Stores an additional fee attached to a booking as a row of the frozen_additional_fees table
 * through ORMLite. Each instance is built from one of two decoded server payload shapes. Both map
 * constructors hand the map to SyncableEntity first. They then read the same snake_case keys
 * through AppUtils converters and flatten the nested condition_data map into three conditionData
 * columns. Everything after the constructors is plain getters and setters, with no change
 * tracking.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

@DatabaseTable(tableName = "frozen_additional_fees")
public class FrozenAdditionalFee extends SyncableEntity {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private double amount;

	@DatabaseField
	private String currencyCode;

	@DatabaseField
	private String kind;

	@DatabaseField
	private double feePerAdditionalGuest;

	@DatabaseField
	private int appliesToNumberOfGuests;

	@DatabaseField
	private boolean optional;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date lateCheckInAt;

	@DatabaseField
	private String label;

	/**
	 * Indexed so that fees can be fetched by booking. ORMLite names each column after its field,
	 * so the BOOKING_ID and AMOUNT constants below are the column names of bookingId and amount
	 * for building queries.
	 */
	@DatabaseField(index = true)
	private long bookingId;

	@DatabaseField
	private String amountType;

	@DatabaseField
	private String conditionDataOptionalConditions;

	/**
	 * Neither map constructor fills this field, so it stays null until
	 * setConditionDataOptionalConditionsTranslated is called.
	 */
	@DatabaseField
	private String conditionDataOptionalConditionsTranslated;

	@DatabaseField
	private int conditionDataAppliesToLengthOfStay;

	@DatabaseField
	private int conditionDataAppliesToGroup;

	public static final String BOOKING_ID = "bookingId";
	public static final String AMOUNT = "amount";

	/**
	 * ORMLite needs this no-argument constructor to create an instance before it fills the fields
	 * from a row.
	 */
	public FrozenAdditionalFee() {
	}

	/**
	 * Builds a fee from a map of plain Java values. String fields are cast directly, so a
	 * non-String value under one of those keys throws ClassCastException; numbers and booleans go
	 * through AppUtils converters instead.
	 */
	public FrozenAdditionalFee(Map<String, Object> additionalFeeMap) {
		super(additionalFeeMap);

		amount = AppUtils.toDouble(additionalFeeMap.get("amount"));
		currencyCode = (String) additionalFeeMap.get("currency_code");
		kind = (String) additionalFeeMap.get("kind");
		feePerAdditionalGuest = AppUtils.toDouble(additionalFeeMap
				.get("fee_per_additional_guest"));
		appliesToNumberOfGuests = AppUtils.toInt(additionalFeeMap
				.get("applies_to_number_of_guests"));
		optional = AppUtils.toBoolean(additionalFeeMap.get("optional"));
		// The raw late_check_in_at value must already be a String, because it is cast before
		// AppUtils.parseDate turns it into a Date.
		lateCheckInAt = AppUtils.parseDate((String) additionalFeeMap.get("late_check_in_at"));
		label = (String) additionalFeeMap.get("label");
		bookingId = AppUtils.toLong(additionalFeeMap.get("booking_id"));
		amountType = (String) additionalFeeMap.get("amount_type");
		Object condData = additionalFeeMap.get("condition_data");
		// The condition fields are read only when condition_data is a Map. Otherwise they keep
		// their defaults: null for the text field and 0 for both ints.
		if (null != condData && condData instanceof Map) {
			Map<String, Object> cd = (Map)condData;
			conditionDataOptionalConditions = (String) cd.get("optional_conditions");
			conditionDataAppliesToLengthOfStay = AppUtils.toInt(cd.get("applies_to_length_of_stay"));
			conditionDataAppliesToGroup = AppUtils.toInt(cd.get("applies_to_group"));
		}

	}

	/**
	 * The boolean keeps this overload apart from the Map<String, Object> one, which would
	 * otherwise have the same signature after erasure. It goes to SyncableEntity unchanged.
	 */
	public FrozenAdditionalFee(Map<String, Value> additionalFeeMap, boolean shouldExcludeFromChanges) {
		super(additionalFeeMap, shouldExcludeFromChanges);

		amount = AppUtils.toDouble(additionalFeeMap.get("amount"));
		// Every value in this map is a msgpack Value, so string fields go through AppUtils.toText
		// where the other constructor casts.
		currencyCode = AppUtils.toText(additionalFeeMap.get("currency_code"));
		kind = AppUtils.toText(additionalFeeMap.get("kind"));
		feePerAdditionalGuest = AppUtils.toDouble(additionalFeeMap
				.get("fee_per_additional_guest"));
		appliesToNumberOfGuests = AppUtils.toInt(additionalFeeMap
				.get("applies_to_number_of_guests"));
		optional = AppUtils.toBoolean(additionalFeeMap.get("optional"));
		lateCheckInAt = AppUtils.parseDate(AppUtils.toText(additionalFeeMap.get("late_check_in_at")));
		label = AppUtils.toText(additionalFeeMap.get("label"));
		bookingId = AppUtils.toLong(additionalFeeMap.get("booking_id"));
		amountType = AppUtils.toText(additionalFeeMap.get("amount_type"));
		Object condData = additionalFeeMap.get("condition_data");
		if (null != condData && condData instanceof Map) {
			// Any exception inside this block is caught and ignored, so the object is still built.
			// Condition fields assigned before the failure keep their values, and the rest stay at
			// null or 0.
			try {
				// The nested entry is cast to a msgpack Value, and its map form is read through a
				// Converter.
				Converter conv = new Converter(((Value)condData).asMapValue());
				// Reading with a String-to-Value map template yields a String-keyed map. The same
				// three keys can then be looked up as in the plain-map constructor.
				Map<String, Value> cd = conv.read(Templates.tMap(Templates.TString, Templates.TValue));
				conditionDataOptionalConditions = AppUtils.toText(cd.get("optional_conditions"));
				conditionDataAppliesToLengthOfStay = AppUtils.toInt(cd.get("applies_to_length_of_stay"));
				conditionDataAppliesToGroup = AppUtils.toInt(cd.get("applies_to_group"));
			} catch (Exception e) { }
		}
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public double getFeePerAdditionalGuest() {
		return feePerAdditionalGuest;
	}

	public void setFeePerAdditionalGuest(double feePerAdditionalGuest) {
		this.feePerAdditionalGuest = feePerAdditionalGuest;
	}

	public int getAppliesToNumberOfGuests() {
		return appliesToNumberOfGuests;
	}

	public void setAppliesToNumberOfGuests(int appliesToNumberOfGuests) {
		this.appliesToNumberOfGuests = appliesToNumberOfGuests;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public Date getLateCheckInAt() {
		return lateCheckInAt;
	}

	public void setLateCheckInAt(Date lateCheckInAt) {
		this.lateCheckInAt = lateCheckInAt;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getBookingId() {
		return bookingId;
	}

	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}

	public String getAmountType() {
		return amountType;
	}

	public void setAmountType(String amountType) {
		this.amountType = amountType;
	}

	public String getConditionDataOptionalConditions() {
		return conditionDataOptionalConditions;
	}

	public String getConditionDataOptionalConditionsTranslated() {
		return conditionDataOptionalConditionsTranslated;
	}

	public int getConditionDataAppliesToLengthOfStay() {
		return conditionDataAppliesToLengthOfStay;
	}

	public int getConditionDataAppliesToGroup() {
		return conditionDataAppliesToGroup;
	}

	public void setConditionDataOptionalConditions(String conditionDataOptionalConditions) {
		this.conditionDataOptionalConditions = conditionDataOptionalConditions;
	}

	/**
	 * This setter is the only thing that gives the translated conditions a value, since neither
	 * map constructor reads one from the payload.
	 */
	public void setConditionDataOptionalConditionsTranslated(String conditionDataOptionalConditionsTranslated) {
		this.conditionDataOptionalConditionsTranslated = conditionDataOptionalConditionsTranslated;
	}

	public void setConditionDataAppliesToLengthOfStay(int conditionDataAppliesToLengthOfStay) {
		this.conditionDataAppliesToLengthOfStay = conditionDataAppliesToLengthOfStay;
	}

	public void setConditionDataAppliesToGroup(int conditionDataAppliesToGroup) {
		this.conditionDataAppliesToGroup = conditionDataAppliesToGroup;
	}
}
