package com.velnevia;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates that the jobs compare against: archive and purge cut-offs and the time of a retry.
 */
public class PurgeTimeCalculator {

    /** Now minus that many days. */
    public static Date getArchiveDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public static Date getPurgeTime(int days) {
        return getArchiveDate(days);
    }

    /** Now plus the try frequency, in minutes. */
    public static Date getRetryDate(String tryFrequency) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, Integer.parseInt(tryFrequency.trim()));
        return calendar.getTime();
    }
}
