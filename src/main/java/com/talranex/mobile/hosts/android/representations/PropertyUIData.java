/*
 * Wraps a Property for display, exposing its name, rank and normal-size photo, and orders wrappers
 * by rank from lowest to highest.
 */
package com.talranex.mobile.hosts.android.representations;

import java.text.NumberFormat;
import java.util.Locale;

public class PropertyUIData implements Comparable<PropertyUIData> {

    private Property property = null;

    private NumberFormat numberFormat = null;
    
    public PropertyUIData(Property property, Locale currentLocale) {
        this.property = property;
        numberFormat = NumberFormat.getInstance(currentLocale);
    }

    public String getPropertyName() {
        return property.getName();
    }

    public long getRank() {
        return property.getRank();
    }

    public String getPropertyPhoto() {
        return property.getDefaultPhotoNormal();
    }

    public Property getProperty() {
        return property;
    }

    @Override
    public int compareTo(PropertyUIData propertyUIData) {
        // Orders by the rank difference cast to int. Ranks 2 and 5 give -3, so rank 2 sorts first.
        return (int) (getRank() - propertyUIData.getRank());
    }
}
