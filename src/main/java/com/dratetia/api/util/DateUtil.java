package com.dratetia.api.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * All formatters take the default locale and time zone when the class loads; later changes to
 * those defaults are not seen by them.
 */
public final class DateUtil {

    /**
     * Twelve-hour clock with no space before the marker, e.g. 3:05PM; the hour has no leading
     * zero.
     */
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mma");
    private static SimpleDateFormat monthDayFormatter = new SimpleDateFormat("MMMM d");
    private static SimpleDateFormat monthDayYearFormatter = new SimpleDateFormat("MMMM d, yyyy");
    private static SimpleDateFormat shortMonthDayYearFormatter = new SimpleDateFormat("MMM d, yyyy");

    private static SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE");

    /// Calender Functions

    private static Calendar dateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        return cal;

    }

    /**
     *
     * @return today with the time set to 00:00:00 in the default time zone,
     *         after which the calendar's time zone is switched to GMT.
     */
    public static Date getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Must follow the field sets: the pending midnight fields are then computed in GMT, so the
        // result is 00:00 GMT on today's local date.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));

        return cal.getTime();
    }

    /**
     * @param numOfMonths number of months to forward or backward
     * from today.
     * @return the current time moved by the given number of months.
     */
    public static Date getMonthsFromToday(int numOfMonths) {
        // Keeps the current time of day; Calendar clamps the day, so adding one month from day 31
        // into a 30-day month gives day 30.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH,numOfMonths);

        return cal.getTime();
    }

    /**
     * Calculates the date in millis without GMT bias.
     *
     * @param milles the date in milliseconds since January 1, 1970,
     * 00:00:00 GMT of the specified timezone.
     *
     * @return the date in milliseconds since January 1, 1970,
     * 00:00:00 GMT without GMT bias.
     */
    public static long getTimeWithoutGmtBias(long milles) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milles);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Switching the zone before the time is recomputed makes the pending fields be read as
        // GMT, so the result is 00:00 GMT of the local calendar date of milles.
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        return c.getTimeInMillis();
    }

    /**
     * Calculates the date in GMT in given milliseconds.
     *
     * @param millis the date in milliseconds since January 1, 1970,
     * 00:00:00 in the default timezone.
     *
     * @return the date in milliseconds since January 1, 1970,
     * 00:00:00 GMT.
     */
    public static long getTimeInGmt(long millis) {
        final Calendar c = Calendar.getInstance();
        final TimeZone tz = c.getTimeZone();
        // The offset is taken at millis itself, e.g. under UTC+2 the result is millis - 7,200,000.
        return millis - tz.getOffset(millis);
    }

    /**
     * Checks run from most to least recent: today, yesterday, the past seven days (weekday name),
     * the past year (month and day), then month, day and year, each followed by the time.
     */
    public static String getGradebookFriendlyDate(long millis) {
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(millis);
        return isToday(itemCal) ?
                "Today at " + timeFormatter.format(itemCal.getTime()) :
                isYesterday(itemCal) ?
                "Yesterday at " + timeFormatter.format(itemCal.getTime()) :
                    isWithinOneWeek(itemCal.getTime()) ?
                dayFormatter.format(itemCal.getTime()) + " at "  + timeFormatter.format(itemCal.getTime()) :
                    isWithinOneYear(itemCal) ?
                    monthDayFormatter.format(itemCal.getTime()) + " at "  + timeFormatter.format(itemCal.getTime()) :
                  monthDayYearFormatter.format(itemCal.getTime()) + " at "  + timeFormatter.format(itemCal.getTime());
    }

    /**
     * No weekday step here, so a date three days ago already shows month and day.
     */
    public static String getSubmissionsFriendlyDate(long millis) {
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(millis);
        return isToday(itemCal) ?
                "Today" :
                isYesterday(itemCal) ?
                "Yesterday" :
                    isWithinOneYear(itemCal) ?
                monthDayFormatter.format(itemCal.getTime())  :
                  monthDayYearFormatter.format(itemCal.getTime());
    }

    /**
     * Anything older than yesterday shows the abbreviated month, the day and the year.
     */
    public static String getAnnouncementsFriendlyDate(long millis) {
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(millis);
        return isToday(itemCal) ?
                "Today" :
                isYesterday(itemCal) ?
                        "Yesterday" :
                        shortMonthDayYearFormatter.format(itemCal.getTime());
    }

    public static boolean isYesterday( Calendar cal ) {
        Calendar yesterdayCal = Calendar.getInstance();
        // Adding -1 to the day rolls back across month and year ends, so the first of a month
        // still matches the last day of the previous month.
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(yesterdayCal,cal);
    }

    /**
     * Checks if a date is 'today' based on the current time
     * in the system's timezone.
     *
     * @param date the date to examine, cannot be null.
     * @return returns true if the date is 'today' based on the system's time zone.
     */
    public static boolean isToday(Date date) {
        return isToday(dateToCalendar(date));
    }

    public static boolean isToday(Calendar cal) {
        Calendar todayCal = Calendar.getInstance();
        return isSameDay(todayCal,cal);
    }

    public static boolean isTomorrow(Date date) {
        return isTomorrow(dateToCalendar(date));
    }

    public static boolean isTomorrow(Calendar cal) {
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(tomorrowCal, cal);
    }

    /**
     * Checks if two dates are on the same day ignoring time.
     * @param date1  the first date to check
     * @param date2  the second date to check
     * @return true if they represent the same day, false if only one of them is <code>null</code>
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Also true when both are null.
        if (date1 == date2) {
            return true;
        } else if ((date1 == null) || (date2 == null)) {
            return false;
        } else {
            return isSameDay(dateToCalendar(date1),dateToCalendar(date2));
        }
    }

    /**
     * Checks if two calendars represent the same day ignoring time.
     * @param cal1  the first calendar to check
     * @param cal2  the second calendar to check
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Fields are read in each calendar's own time zone. ERA keeps years with the same number
        // in different eras apart.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR)  == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }


    /**
     * Checks if two dates are in the same week.
     *
     * @param  date the date to be compared to ignoring time.
     *
     * @return true if the date is in the same week as current date.
     */
    public static boolean isSameWeek(Date date) {
        return isSameWeek(date,new Date());
    }

    /**
     * Checks if two dates are in the same week.
     *
     * @param date1  the first date to be compared, ignoring time.
     * @param date2  the second date to be compared, ignoring time.
     * @return true if they represent the same week.
     */
    public static boolean isSameWeek(Date date1, Date date2) {
        // A null date throws NullPointerException in dateToCalendar, not IllegalArgumentException.
        return isSameWeek(dateToCalendar(date1), dateToCalendar(date2));
    }

    /**
     * Checks if two calendars represent the same week ignoring week of day.
     *
     * @param cal1  the first calendar, ignoring week of day.
     * @param cal2  the second calendar, ignoring week of day.
     * @return true if they are at most seven days apart and share the week of year.
     *
     * @throws IllegalArgumentException if either calendar is <code>null</code>.
     */
    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        // WEEK_OF_YEAR numbers repeat each year, so this gap check (7 days = 604,800,000 ms,
        // within int range) keeps the same week number in different years from matching.
        if (Math.abs(cal1.getTimeInMillis() - cal2.getTimeInMillis()) > (1000*60*60*24*7)) {
            return false;
        }

        return ((cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)));
    }

    /**
     * Checks if two dates are in the same month.
     *
     * @param  date the date to be compared to ignoring time.
     *
     * @return true if the date is in the same month as current date.
     */
    public static boolean isSameMonth(Date date) {
        return isSameMonth(date,new Date());
    }

    /**
     * Checks if two dates are in the same month.
     *
     * @param date1  the first date to check, ignoring time.
     * @param date2  the second date to check ignoring time.
     * @return true if they represent the same month.
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        return isSameMonth(dateToCalendar(date1), dateToCalendar(date2));
    }

    /**
     * Checks if two calendars represent the same year and
     * month ignoring day of month.
     *
     * @param cal1  the first calendar to check.
     * @param cal2  the second calendar to check.
     * @return true if they represent the same year and month.
     */
    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {

        // No null check and no ERA comparison; a null calendar throws NullPointerException.
        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)));
    }


    public static boolean isWithinOneWeek(Date date) {
        return isWithinOneWeek(date,new Date());
    }

    public static boolean isWithinOneWeek(Date date1, Date date2) {
        return isWithinOneWeek(dateToCalendar(date1), dateToCalendar(date2));
    }

    public static boolean isWithinOneWeek(Calendar cal1, Calendar cal2) {

        // Clone so the add below does not move the caller's cal1.
        Calendar tempCalendar = (Calendar) cal1.clone();
        tempCalendar.add(Calendar.DAY_OF_MONTH, 7);

        // True only when cal2 is on cal1's day or up to seven days after cal1; a cal2 on an
        // earlier day gives false. With cal2 as now, this means cal1 lies in the past week.
        return isSameDay(cal1,cal2) || (cal1.before(cal2) && tempCalendar.after(cal2));
    }

    /**
     * True when cal is on or after today's day of the year, one year back, or in any later year.
     * Example: today is day 100, so day 100 of last year or later counts.
     */
    public static boolean isWithinOneYear( Calendar cal ) {
        Calendar yearAgoCal = Calendar.getInstance();
        yearAgoCal.add(Calendar.YEAR, -1);
       return ( yearAgoCal.get(Calendar.ERA) == cal.get(Calendar.ERA) &&
                    yearAgoCal.get(Calendar.YEAR) < cal.get(Calendar.YEAR)) ? true : (
                        yearAgoCal.get(Calendar.ERA) == cal.get(Calendar.ERA) &&
                            yearAgoCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                                yearAgoCal.get(Calendar.DAY_OF_YEAR) <= cal.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Static helpers only; not instantiable.
     */
    private DateUtil() {

    }

}
