package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateStringType;

public class DateStringPersister extends DateStringType {
    private static final DateStringPersister singleTon = new DateStringPersister();

    public static DateStringPersister getSingleton() {
        return singleTon;
    }

    private DateStringPersister() {
        super(SqlType.STRING, new Class<?>[0]);
    }

    @Override
    public Object makeConfigObject(FieldType fieldType) {
        DateStringFormatConfig dateFormatConfig;
        String dateFormatStr = fieldType.getFormat();
        if (dateFormatStr == null) {
            dateFormatConfig = defaultDateFormatConfig;
            defaultDateFormatConfig.getDateFormat().setCalendar(AppUtils.createUtcCalendar());
        } else {
            dateFormatConfig = new DateStringFormatConfig(dateFormatStr);
            dateFormatConfig.getDateFormat().setCalendar(AppUtils.createUtcCalendar());
        }
        return dateFormatConfig;
    }
}
