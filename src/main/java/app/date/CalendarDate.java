package app.date;

import java.util.Calendar;

/**
 * A day-precision date: the millis of the start of its day.
 */
public class CalendarDate {

    public final long millis;

    public CalendarDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.millis = calendar.getTimeInMillis();
    }

    public long getTimeInMillis() {
        return millis;
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
