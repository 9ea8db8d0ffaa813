/*
 * Holds one immutable logbook event: its type, time and HHMM text in UTC, an airfield code, a
 * duration in minutes and a random UUID that identifies it for removal. The five-argument
 * constructor derives the duration from a reference time. The four-argument one stores 9999 and
 * keeps the airfield as given.
 */
package de.caltalin.flighttimes.logbook;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

public final class LogEntry {
    public final EntryType type;
    public final long time;
    public final String timeText;
    public final String remarks;
    public final String airfield;
    public final int durationMinutes;
    public final UUID uuid;

    /**
     * airfield must not be null, and "_" is shown as "XXXX". The duration is the difference of UTC
     * minute-of-day values, taken past midnight. A takeoff at 23:50 with this entry at 00:20 gives
     * (20 - 1430 + 1440) % 1440 = 30. A takeoffTime of 0 counts as minute 0.
     */
    public LogEntry(final EntryType type, final long time, final String airfield, final long takeoffTime, final String remarks) {
        this.time = time;
        this.type = type;
        this.airfield = airfield.equals("_") ? "XXXX" : airfield;
        this.remarks = remarks;
        timeText = formatTime(time);
        uuid = UUID.randomUUID();
        this.durationMinutes = (minuteOfDay(time) - minuteOfDay(takeoffTime) + 1440) % 1440;
    }

    /**
     * Unlike the other constructor, airfield is stored unchanged and may be null, and
     * durationMinutes is fixed at 9999.
     */
    public LogEntry(final EntryType type, final long time, final String airfield, final String remarks) {
        this.time = time;
        this.type = type;
        this.airfield = airfield;
        this.remarks = remarks;
        timeText = formatTime(time);
        this.durationMinutes = 9999;
        this.uuid = UUID.randomUUID();
    }

    /**
     * Gives minutes since UTC midnight, from 0 to 1439; 13:05 UTC gives 13*60+5 = 785.
     */
    private static int minuteOfDay(final long time) {
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        final Date date = new Date(time);
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Zero-pads hour and minute to four digits, so 7:05 UTC gives "0705"; a time of 0 gives "XXXX"
     * instead of "0000".
     */
    private static String formatTime(final long input) {
        if (input == 0) return "XXXX";
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        final Date date = new Date(input);
        calendar.setTime(date);

        final String hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
        final String minute = "" + calendar.get(Calendar.MINUTE);
        return (hour.length() < 2 ? "0" : "") + hour + (minute.length() < 2 ? "0" : "") + minute;
    }

    /**
     * code is the short label that LogFilter compares with the text before ';' in each entry
     * string.
     */
    public enum EntryType {
        OFF_BLOCK("OFF"),
        TAKE_OFF("T/O"),
        LANDING("LDG"),
        TOUCH_AND_GO("T/G"),
        ON_BLOCK("ON"),
        DEBUG("DEBUG");

        public final String code;

        EntryType(final String _code) {
            code = _code;
        }
    }
}
