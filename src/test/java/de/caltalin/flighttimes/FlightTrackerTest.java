/*
 * Feeds FlightTracker hand-built fixes and checks the log entries it keeps, then checks one
 * LogEntry duration across midnight. Airfield lines are comma-separated as latitude, longitude,
 * two codes and elevation. The same string builds a GpsService.Airport and, through at, places a
 * fix exactly on that airfield.
 */
package de.caltalin.flighttimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.location.Location;

import de.caltalin.flighttimes.logbook.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;

/** FlightTracker created enabled, as GpsService.startTracking creates it once the Pro check passes. */
@RunWith(RobolectricTestRunner.class)
public class FlightTrackerTest {

    /**
     * Uses only the first two comma fields as the position and sets the altitude from the
     * argument, so an airfield line can be passed as it stands.
     */
    static Location at(String line, double altitude) {
        String[] field = line.split(",");
        Location location = new Location("gps");
        location.setLatitude(Double.parseDouble(field[0]));
        location.setLongitude(Double.parseDouble(field[1]));
        location.setAltitude(altitude);
        return location;
    }

    @Test
    public void enabledTrackerNamesAirfields() throws Exception {
        String edfe = "49.960833,8.6415,EDFE,0,117", eddf = "50.026421,8.543125,EDDF,FRA,111";
        List<GpsService.Airport> airfields = List.of(new GpsService.Airport("48.353783,11.786086,EDDM,MUC,453"),
                new GpsService.Airport(edfe), new GpsService.Airport(eddf));
        FlightTracker tracker = new FlightTracker("pro", airfields, () -> { }, "pro");

        // The order matters: a ground fix at EDDF, two climbing take-off checks, a descent onto
        // EDFE, then a ground fix there. This sequence yields the four entries asserted below.
        tracker.onPositionUpdate(at(eddf, 111));
        tracker.checkTakeoff(at(eddf, 150));
        // Puts more than four seconds of wall-clock time between the two climbing checks, and the
        // entries below rely on that gap.
        Thread.sleep(4100);
        tracker.checkTakeoff(at(eddf, 200));
        tracker.onPositionUpdate(at(edfe, 130));
        Thread.sleep(4100);
        tracker.onPositionUpdate(at(edfe, 117));
        tracker.onGroundUpdate(at(edfe, 117));

        List<LogEntry> entries = tracker.entries;
        assertEquals(4, entries.size());
        assertEquals(LogEntry.EntryType.OFF_BLOCK, entries.get(0).type);
        assertNotEquals("XXXX", entries.get(0).timeText);
        assertEquals(LogEntry.EntryType.TAKE_OFF, entries.get(1).type);
        // A take-off at EDDF is logged under FRA with EDDF in remarks. EDFE's line has "0" as its
        // fourth field, and its landing shows "ZZZZ" with EDFE in remarks.
        assertEquals("FRA", entries.get(1).airfield);
        assertEquals("EDDF", entries.get(1).remarks);
        assertEquals(LogEntry.EntryType.LANDING, entries.get(2).type);
        assertEquals("ZZZZ", entries.get(2).airfield);
        assertEquals("EDFE", entries.get(2).remarks);
        assertEquals(LogEntry.EntryType.ON_BLOCK, entries.get(3).type);
        assertNotEquals("XXXX", entries.get(3).timeText);
    }

    @Test
    public void landingAfterMidnightCountsFlightMinutes() {
        // The take-off time lies ten minutes before midnight UTC and the landing twenty minutes
        // after it. 10 + 20 gives 30, so the day change must not produce a negative or
        // near-full-day span.
        LogEntry landing = new LogEntry(LogEntry.EntryType.LANDING, Instant.parse("2026-12-16T00:20:00Z").toEpochMilli(), "FRA",
                Instant.parse("2026-12-15T23:50:00Z").toEpochMilli(), "EDDF");
        assertEquals(30, landing.durationMinutes);
    }
}
