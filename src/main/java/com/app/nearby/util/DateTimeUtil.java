/*
 * Formats an epoch-milliseconds birthday as MM/dd/yyyy in the default locale, or only its
 * four-digit year using the English locale.
 */
package com.app.nearby.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    public static String getBirthdayInString(long birthday) {
        Date date = new Date(birthday);
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        return df.format(date);
    }

    public static String getYearOfBirth(long birthday) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return df.format(new Date(birthday));
    }


}
