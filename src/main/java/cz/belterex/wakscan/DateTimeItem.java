/*
 * Holds one date and time, set to now at creation. Callers can replace the date part, replace the
 * hour and minute, or shift the value by minutes, and read each part back as text in dd.MM.yyyy
 * and HH:mm.
 */
package cz.belterex.wakscan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeItem {
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    private Date mDateTime =  Calendar.getInstance().getTime();

    public Date getDateTime() {
        return this.mDateTime;
    }

    /**
     * Keeps the time of day and changes only year, month and day. The month is zero-based.
     */
    public void setDate(int year, int month, int day) {
        Calendar c = new GregorianCalendar();
        c.setTime(mDateTime);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        mDateTime = c.getTime();
    }

    /**
     * Seconds and milliseconds are left as they were.
     */
    public void setTime(int hour, int min) {
        Calendar c = new GregorianCalendar();
        c.setTime(mDateTime);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        mDateTime = c.getTime();
    }

    public void addMinute(int i) {
        Calendar c = new GregorianCalendar();
        c.setTime(mDateTime);
        // Calendar.add carries across hours and days, so 23:59 plus one minute gives 00:00 of the
        // next day.
        c.add(Calendar.MINUTE, i);
        mDateTime = c.getTime();
    }

    private Calendar getCalendar()
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(mDateTime);
        return calendar;
    }

    public String getDate() {
        return mDateFormat.format(getCalendar().getTime());
    }

    public String getTime() {
        return mTimeFormat.format(getCalendar().getTime());
    }

}
