package com.nokia.em.bts.coreasset.application.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times and durations for reports.
 */
public class TimeFormat {

    private static final long MILLIS_PER_SECOND = 1000;
    private static final long SECONDS_PER_MINUTE = 60;
    private static final long SECONDS_PER_HOUR = 3600;

    /**
     * @return the date as yyyy-MM-dd HH:mm:ss
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * @return the duration as H:mm:ss
     */
    public static String formatDuration(long millis) {
        long seconds = millis / MILLIS_PER_SECOND;
        long hours = seconds / SECONDS_PER_HOUR;
        long minutes = (seconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
        return String.format("%d:%02d:%02d", hours, minutes, seconds % SECONDS_PER_MINUTE);
    }
}
