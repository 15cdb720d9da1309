/*
 * Holds a rate period for one property as a row of the new_rates table, copying a rate template's
 * prices and rules over a date range. createFromRateTemplate builds a row from a RateTemplate and
 * two epoch-millisecond bounds, and toRate turns a row back into a Rate with the same values.
 * Dates are kept as epoch milliseconds in indexed long columns, as are the property and template
 * ids, so rows can be looked up by range, property or template. Setters store values as given, so
 * an end before the start or a negative price passes through unchanged.
 */
package com.talranex.mobile.hosts.android.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "new_rates")
public class NewRate {

    /**
     * Column names shared with the annotations below so that query builders name the same columns;
     * each of these four columns is indexed.
     */
    public static final String START_DATE        = "startDate";

    public static final String END_DATE          = "endDate";

    public static final String PROPERTY_ID       = "propertyId";

    public static final String RATE_TEMPLATE_ID  = "rateTemplateId";

    @DatabaseField(generatedId = true)
    private long               id;

    /**
     * DATE_LONG stores the Date as epoch milliseconds in a long column, so range comparisons on it
     * are numeric.
     */
    @DatabaseField(index = true, columnName = START_DATE, dataType = DataType.DATE_LONG)
    private Date               startDate;

    @DatabaseField(index = true, columnName = END_DATE, dataType = DataType.DATE_LONG)
    private Date               endDate;

    @DatabaseField(index = true, columnName = PROPERTY_ID)
    private long               propertyId;

    /**
     * Copied as is from the template and into the Rate; nothing in this class reads it to pick
     * among the price fields below.
     */
    @DatabaseField
    private boolean            dailyPrice;

    @DatabaseField
    private double             pricePerNight;

    @DatabaseField
    private double             pricePerWeek;

    /**
     * One nightly price per weekday, kept separately alongside pricePerNight and pricePerWeek;
     * this class does no arithmetic on any of them.
     */
    @DatabaseField
    private double             pricePerNightSunday;

    @DatabaseField
    private double             pricePerNightMonday;

    @DatabaseField
    private double             pricePerNightTuesday;

    @DatabaseField
    private double             pricePerNightWednesday;

    @DatabaseField
    private double             pricePerNightThursday;

    @DatabaseField
    private double             pricePerNightFriday;

    @DatabaseField
    private double             pricePerNightSaturday;

    @DatabaseField
    private String             rateTemplateName;

    @DatabaseField
    private String             currencyCode;

    /**
     * Filled only through setFixedPrice. toRate passes whatever it holds, so a rate built from a
     * template and converted without that call reports 0.0.
     */
    @DatabaseField
    private double             fixedPrice;

    @DatabaseField
    private double             discountPercent;

    /**
     * Holds the template's server id rather than a local row id, because createFromRateTemplate
     * copies getServerId.
     */
    @DatabaseField(columnName = RATE_TEMPLATE_ID, index = true)
    private long               rateTemplateId;

    /**
     * minimumDaysOfStay and discountMinimumNights are separate counts, one copied from
     * getMinimumDaysOfStay and the other from getDiscountMinimumNights. Neither is checked against
     * the date range.
     */
    @DatabaseField
    private int                minimumDaysOfStay;

    @DatabaseField
    private double             extraCostPerGuest;

    @DatabaseField
    private int                discountMinimumNights;

    /**
     * Copied as an int in both directions; this class attaches no meaning to its values.
     */
    @DatabaseField
    private int                rateAppliesTo;

    /**
     * Snapshots the template at call time, so later edits to the template leave this row unchanged.
     * fixedPrice is not copied and stays 0.0.
     */
    public static NewRate createFromRateTemplate(RateTemplate template, long propertyId, long startDate, long endDate) {
        NewRate newRate = new NewRate();

        // The bounds are epoch milliseconds wrapped as they are, so 0 becomes
        // 1970-01-01T00:00:00Z. No check keeps the end after the start.
        newRate.setStartDate(new Date(startDate));
        newRate.setEndDate(new Date(endDate));
        newRate.setPropertyId(propertyId);

        // Pricing fields are copied one by one from the template's getters. A field added to both
        // classes must also be added here and in toRate, or it is lost.
        newRate.setDailyPrice(template.getDailyPrice());
        newRate.setPricePerNight(template.getPricePerNight());
        newRate.setPricePerWeek(template.getPricePerWeek());

        newRate.setPricePerNightSunday(template.getPricePerNightSunday());
        newRate.setPricePerNightMonday(template.getPricePerNightMonday());
        newRate.setPricePerNightTuesday(template.getPricePerNightTuesday());
        newRate.setPricePerNightWednesday(template.getPricePerNightWednesday());
        newRate.setPricePerNightThursday(template.getPricePerNightThursday());
        newRate.setPricePerNightFriday(template.getPricePerNightFriday());
        newRate.setPricePerNightSaturday(template.getPricePerNightSaturday());

        // A null name or currency in the template stays null in this row.
        newRate.setRateTemplateName(template.getName());
        newRate.setCurrencyCode(template.getCurrencyCode());

        newRate.setDiscountPercent(template.getDiscountPercent());

        // Links the row to the template by its server id; the template's own local key is not
        // used.
        newRate.setRateTemplateId(template.getServerId());

        newRate.setMinimumDaysOfStay(template.getMinimumDaysOfStay());
        newRate.setExtraCostPerGuest(template.getExtraCostPerGuest());
        newRate.setDiscountMinimumNights(template.getDiscountMinimumNights());
        newRate.setRateAppliesTo(template.getRateAppliesTo());

        return newRate;
    }

    /**
     * ORMLite uses this constructor when reading rows and then fills the fields. A fresh instance
     * has zero prices, null dates and id 0 until it is inserted.
     */
    public NewRate() {

    }

    /**
     * Zero until ORMLite inserts the row and assigns the generated key.
     */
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

    public boolean isDailyPrice() {
        return dailyPrice;
    }

    public void setDailyPrice(boolean dailyPrice) {
        this.dailyPrice = dailyPrice;
    }

    public double getPricePerNight() {
        return pricePerNight;
    }

    public void setPricePerNight(double pricePerNight) {
        this.pricePerNight = pricePerNight;
    }

    public double getPricePerWeek() {
        return pricePerWeek;
    }

    public void setPricePerWeek(double pricePerWeek) {
        this.pricePerWeek = pricePerWeek;
    }

    public double getPricePerNightSunday() {
        return pricePerNightSunday;
    }

    public void setPricePerNightSunday(double pricePerNightSunday) {
        this.pricePerNightSunday = pricePerNightSunday;
    }

    public double getPricePerNightMonday() {
        return pricePerNightMonday;
    }

    public void setPricePerNightMonday(double pricePerNightMonday) {
        this.pricePerNightMonday = pricePerNightMonday;
    }

    public double getPricePerNightTuesday() {
        return pricePerNightTuesday;
    }

    public void setPricePerNightTuesday(double pricePerNightTuesday) {
        this.pricePerNightTuesday = pricePerNightTuesday;
    }

    public double getPricePerNightWednesday() {
        return pricePerNightWednesday;
    }

    public void setPricePerNightWednesday(double pricePerNightWednesday) {
        this.pricePerNightWednesday = pricePerNightWednesday;
    }

    public double getPricePerNightThursday() {
        return pricePerNightThursday;
    }

    public void setPricePerNightThursday(double pricePerNightThursday) {
        this.pricePerNightThursday = pricePerNightThursday;
    }

    public double getPricePerNightFriday() {
        return pricePerNightFriday;
    }

    public void setPricePerNightFriday(double pricePerNightFriday) {
        this.pricePerNightFriday = pricePerNightFriday;
    }

    public double getPricePerNightSaturday() {
        return pricePerNightSaturday;
    }

    public void setPricePerNightSaturday(double pricePerNightSaturday) {
        this.pricePerNightSaturday = pricePerNightSaturday;
    }

    public String getRateTemplateName() {
        return rateTemplateName;
    }

    public void setRateTemplateName(String rateTemplateName) {
        this.rateTemplateName = rateTemplateName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public long getRateTemplateId() {
        return rateTemplateId;
    }

    public void setRateTemplateId(long rateTemplateId) {
        this.rateTemplateId = rateTemplateId;
    }

    public int getMinimumDaysOfStay() {
        return minimumDaysOfStay;
    }

    public void setMinimumDaysOfStay(int minimumDaysOfStay) {
        this.minimumDaysOfStay = minimumDaysOfStay;
    }

    public double getExtraCostPerGuest() {
        return extraCostPerGuest;
    }

    public void setExtraCostPerGuest(double extraCostPerGuest) {
        this.extraCostPerGuest = extraCostPerGuest;
    }

    public int getDiscountMinimumNights() {
        return discountMinimumNights;
    }

    public void setDiscountMinimumNights(int discountMinimumNights) {
        this.discountMinimumNights = discountMinimumNights;
    }

    public int getRateAppliesTo() {
        return rateAppliesTo;
    }

    public void setRateAppliesTo(int rateAppliesTo) {
        this.rateAppliesTo = rateAppliesTo;
    }
    
    /**
     * Returns a constant true with no backing field or column, so every instance reports it
     * whatever its dates or property. toRate does not carry it into the Rate.
     */
    public boolean getDoNotMergeUnavailabilities() {
        return true;
    }

    /**
     * Copies every stored field except the local id into a new Rate, including fixedPrice. Because
     * the id is not set on the Rate, the result is not tied to this row.
     */
    @JsonIgnore
    public Rate toRate() {
        Rate rate = new Rate();
        rate.setPropertyId(this.propertyId);
        rate.setCurrencyCode(this.currencyCode);
        rate.setDailyPrice(this.dailyPrice);
        rate.setDiscountMinimumNights(this.discountMinimumNights);
        rate.setDiscountPercent(this.discountPercent);
        rate.setExtraCostPerGuest(this.extraCostPerGuest);
        rate.setMinimumDaysOfStay(this.minimumDaysOfStay);
        rate.setRateTemplateName(this.rateTemplateName);
        rate.setPricePerNight(this.pricePerNight);
        rate.setPricePerNightFriday(this.pricePerNightFriday);
        rate.setPricePerNightMonday(this.pricePerNightMonday);
        rate.setPricePerNightSaturday(this.pricePerNightSaturday);
        rate.setPricePerNightSunday(this.pricePerNightSunday);
        rate.setPricePerNightThursday(this.pricePerNightThursday);
        rate.setPricePerNightTuesday(this.pricePerNightTuesday);
        rate.setPricePerNightWednesday(this.pricePerNightWednesday);
        rate.setPricePerWeek(this.pricePerWeek);
        rate.setRateAppliesTo(this.rateAppliesTo);
        rate.setRateTemplateId(this.rateTemplateId);
        rate.setStartDate(this.startDate);
        rate.setEndDate(this.endDate);
        rate.setFixedPrice(this.fixedPrice);
        return rate;
    }

}
