/*
 * Stores a rate template's pricing and stay rules as a row of the new_rate_templates table, found
 * by the indexed property id. The String constructor derives creationUuid from a base supplied by
 * the caller. The no-argument constructor is the one ORMLite uses to rebuild rows, and it leaves
 * creationUuid to be read from its column. Values go in through setters as given and come out
 * through toRateTemplate, which copies them onto a fresh RateTemplate.
 */
package com.talranex.mobile.hosts.android.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Local row for a rate template keyed by property, turned into a RateTemplate by
 * toRateTemplate. Prices, discount and extra cost are ints here, while NewRate holds them as
 * doubles.
 */
@DatabaseTable(tableName = "new_rate_templates")
public class NewRateTemplate {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_ID = "propertyId";

    /**
     * Local generated key. It is kept out of JSON and has no getter, so it is neither serialized
     * nor copied by toRateTemplate.
     */
    @JsonIgnore
    @DatabaseField(generatedId = true)
    private long               id;

    /**
     * Indexed under the PROPERTY_ID name, so the templates of one property can be fetched without
     * a full table scan.
     */
    @DatabaseField(index = true, columnName = PROPERTY_ID)
    private long               propertyId;

    @DatabaseField
    private String currencyCode;

    @DatabaseField
    private boolean dailyPrice;

    @DatabaseField
    private int discountMinimumNights;

    /**
     * Whole numbers only: a value such as 12.5 has to be cast or rounded to 12 or 13 before it
     * reaches setDiscountPercent.
     */
    @DatabaseField
    private int discountPercent;

    @DatabaseField
    private int extraCostPerGuest;

    @DatabaseField
    private int minimumDaysOfStay;

    @DatabaseField
    private String name;

    /**
     * The nightly, weekly and per-weekday prices are each an int column that toRateTemplate copies
     * unchanged.
     */
    @DatabaseField
    private int pricePerNight;

    @DatabaseField
    private int pricePerNightFriday;

    @DatabaseField
    private int pricePerNightMonday;

    @DatabaseField
    private int pricePerNightSaturday;

    @DatabaseField
    private int pricePerNightSunday;

    @DatabaseField
    private int pricePerNightThursday;

    @DatabaseField
    private int pricePerNightTuesday;

    @DatabaseField
    private int pricePerNightWednesday;

    @DatabaseField
    private int pricePerWeek;

    /**
     * Stored and copied as a plain int; no mapping of its values happens here.
     */
    @DatabaseField
    private int rateAppliesTo;

    /**
     * Set only by the String constructor, or read from its column by ORMLite. With no setter, an
     * instance built by the no-argument constructor keeps it null until it is loaded.
     */
    @DatabaseField
    private String creationUuid;
    
    /**
     * ORMLite needs this constructor to rebuild rows. It leaves every field at its default until
     * the row's columns are applied.
     */
    public NewRateTemplate() {

    }
    
    public NewRateTemplate(String baseUuid) {
        // getSimpleName yields RateTemplate, so a base of abc gives abc/RateTemplate. A null base
        // gives null/RateTemplate through string concatenation.
        creationUuid = baseUuid + "/" + RateTemplate.class.getSimpleName();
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

    public void setDailyPrice(boolean dailyPrice) {
        this.dailyPrice = dailyPrice;
    }

    public int getPricePerNight() {
        return pricePerNight;
    }

    public void setPricePerNight(int pricePerNight) {
        this.pricePerNight = pricePerNight;
    }

    public int getPricePerWeek() {
        return pricePerWeek;
    }

    public void setPricePerWeek(int pricePerWeek) {
        this.pricePerWeek = pricePerWeek;
    }

    public int getPricePerNightSunday() {
        return pricePerNightSunday;
    }

    public void setPricePerNightSunday(int pricePerNightSunday) {
        this.pricePerNightSunday = pricePerNightSunday;
    }

    public double getPricePerNightMonday() {
        return pricePerNightMonday;
    }

    public void setPricePerNightMonday(int pricePerNightMonday) {
        this.pricePerNightMonday = pricePerNightMonday;
    }

    public int getPricePerNightTuesday() {
        return pricePerNightTuesday;
    }

    public void setPricePerNightTuesday(int pricePerNightTuesday) {
        this.pricePerNightTuesday = pricePerNightTuesday;
    }

    public int getPricePerNightWednesday() {
        return pricePerNightWednesday;
    }

    public void setPricePerNightWednesday(int pricePerNightWednesday) {
        this.pricePerNightWednesday = pricePerNightWednesday;
    }

    public int getPricePerNightThursday() {
        return pricePerNightThursday;
    }

    public void setPricePerNightThursday(int pricePerNightThursday) {
        this.pricePerNightThursday = pricePerNightThursday;
    }

    public int getPricePerNightFriday() {
        return pricePerNightFriday;
    }

    public void setPricePerNightFriday(int pricePerNightFriday) {
        this.pricePerNightFriday = pricePerNightFriday;
    }

    public int getPricePerNightSaturday() {
        return pricePerNightSaturday;
    }

    public void setPricePerNightSaturday(int pricePerNightSaturday) {
        this.pricePerNightSaturday = pricePerNightSaturday;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public int getMinimumDaysOfStay() {
        return minimumDaysOfStay;
    }

    public void setMinimumDaysOfStay(int minimumDaysOfStay) {
        this.minimumDaysOfStay = minimumDaysOfStay;
    }

    public int getExtraCostPerGuest() {
        return extraCostPerGuest;
    }

    public void setExtraCostPerGuest(int extraCostPerGuest) {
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

    public String getCreationUuid() {
        return creationUuid;
    }
        
    /**
     * Builds a RateTemplate from the stored pricing and rule fields. The local id is not set on
     * it, so the result carries no link back to this row.
     */
    @JsonIgnore
    public RateTemplate toRateTemplate() {
        RateTemplate template = new RateTemplate();
        // Each stored field needs its own setter call in this list; a field left out of the list
        // is dropped from the result.
        template.setPropertyId(this.propertyId);
        template.setCurrencyCode(this.currencyCode);
        template.setDailyPrice(this.dailyPrice);
        template.setDiscountMinimumNights(this.discountMinimumNights);
        template.setDiscountPercent(this.discountPercent);
        template.setExtraCostPerGuest(this.extraCostPerGuest);
        template.setMinimumDaysOfStay(this.minimumDaysOfStay);
        template.setName(this.name);
        template.setPricePerNight(this.pricePerNight);
        template.setPricePerNightFriday(this.pricePerNightFriday);
        template.setPricePerNightMonday(this.pricePerNightMonday);
        template.setPricePerNightSaturday(this.pricePerNightSaturday);
        template.setPricePerNightSunday(this.pricePerNightSunday);
        template.setPricePerNightThursday(this.pricePerNightThursday);
        template.setPricePerNightTuesday(this.pricePerNightTuesday);
        template.setPricePerNightWednesday(this.pricePerNightWednesday);
        template.setPricePerWeek(this.pricePerWeek);
        template.setRateAppliesTo(this.rateAppliesTo);
        return template;
    }
    

}
