/*
 * Parses and formats java.util.Date values with Joda-Time patterns, always in the English locale.
 * Each static call builds a new Formatter for its pattern; getFormatter returns one that can be
 * reused for many dates. Parse failures are logged at info level and return null.
 */
package com.evmefen.wcf.commons;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtility {

    private static final String TAG = DateUtility.class.getSimpleName();

    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    public static Formatter getFormatter(final String pattern) {
        return new Formatter(pattern);
    }

    public static Date parse(final String date, final String pattern) {
        return getFormatter(pattern).parse(date);
    }

    public static String format(final Date date, final String pattern) {
        return getFormatter(pattern).format(date);
    }

    /**
     * A DateFormatter (class Formatter) is a wrapper on the joda time formatter.
     * <p/>
     * Instances are created through getFormatter.
     */
    public static class Formatter {

        private String mPattern;
        private DateTimeFormatter mFormatter;

        private Formatter(final String pattern) {
            mPattern = pattern;
            // Fixing the locale to English makes text fields such as "MMM" parse and print as
            // "Jan" whatever the device locale is.
            mFormatter = DateTimeFormat.forPattern(pattern).withLocale(DEFAULT_LOCALE);
        }

        public Date parse(final String date) {
            Date res = null;
            try {
                // Any failure is caught and yields null, e.g. "2020-13-01" with "yyyy-MM-dd" fails
                // on month 13.
                res = mFormatter.parseDateTime(date).toDate();
            } catch (Exception e) {
                EOMLog.i(TAG, "Error on parsing the date " + date + " using the pattern " + mPattern + ": " + e.getMessage() + " (" + e.getClass().getSimpleName() + ")");
            }
            return res;
        }

        public String format(final Date date) {
            // Joda converts the Date in the default time zone; a null date means the current
            // instant.
            DateTime jodaTime = new DateTime(date);
            return mFormatter.print(jodaTime);
        }
    }

}
