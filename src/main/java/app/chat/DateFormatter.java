/*
 * Formats a Date as a fixed-width UTC timestamp made of year, month, day, hour, minute and second
 * digits with no separators; format simply delegates to formatUtc. The two shared DecimalFormat
 * instances are set up once in the static block and pad their values with leading zeros.
 */
package app.chat;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final class DateFormatter {
    private static DecimalFormat twoDigitFormat = new DecimalFormat();
    private static DecimalFormat fourDigitFormat;

    static {
        twoDigitFormat.setMinimumIntegerDigits(2);
        fourDigitFormat = new DecimalFormat();
        fourDigitFormat.setMinimumIntegerDigits(4);
        // Grouping is turned off for the year so that 2009 does not print as 2,009; the two-digit
        // format never sees values of 1000 or more.
        fourDigitFormat.setGroupingUsed(false);
    }

    public static String format(Date date) {
        return formatUtc(date);
    }

    public static String formatUtc(Date date) {
        // A new calendar on each call puts the fields in UTC whatever the device's zone is.
        Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        StringBuffer sb = new StringBuffer();
        utcCalendar.setTime(date);
        // For example, 7 March 2009 at 14:05:09 UTC gives "20090307140509".
        sb.append(fourDigitFormat.format(utcCalendar.get(Calendar.YEAR)));
        // Calendar months count from 0, so 1 is added: March is 2 and prints as 03.
        sb.append(twoDigitFormat.format(utcCalendar.get(Calendar.MONTH) + 1));
        sb.append(twoDigitFormat.format(utcCalendar.get(Calendar.DAY_OF_MONTH)));
        sb.append(twoDigitFormat.format(utcCalendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(twoDigitFormat.format(utcCalendar.get(Calendar.MINUTE)));
        sb.append(twoDigitFormat.format(utcCalendar.get(Calendar.SECOND)));
        return sb.toString();
    }
}
