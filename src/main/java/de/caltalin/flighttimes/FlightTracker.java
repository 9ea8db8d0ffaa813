/*
 * Turns a stream of GPS position callbacks into logbook entries for one aircraft through a small
 * state machine. onPositionUpdate handles moving fixes, checkTakeoff handles airborne fixes,
 * onGroundUpdate handles stationary fixes, and all of them share state and the entries list. The
 * states run ONGROUND, TAXI, TAKEOFF_PENDING, FLYING, LANDING_PENDING, then back to TAXI, and each
 * pending phase is confirmed only after its candidate is 4000 ms old. Airports are found by a
 * latitude binary search over a list sorted by latitude, then chosen by real distance. The
 * listener is told after entries are added.
 */
package de.caltalin.flighttimes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;

import de.caltalin.flighttimes.logbook.LogEntry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FlightTracker {
    /**
     * Set false once the first moving update records OFF_BLOCK, or by checkTakeoff; deleteEntry
     * sets it back to true when the OFF_BLOCK entry is removed.
     */
    public boolean awaitingOffBlock = true;

    /**
     * Cleared when a takeoff is confirmed; while it is true, onGroundUpdate adds no ON_BLOCK
     * entry.
     */
    public boolean beforeFirstTakeoff = true;

    public List<LogEntry> entries = new ArrayList<>();

    /**
     * Both block times start at construction time and are overwritten by the first off-block
     * update and by each TAXI-to-ONGROUND transition.
     */
    public long blockOffTime = System.currentTimeMillis();

    public long blockOnTime = System.currentTimeMillis();

    private final Listener listener;

    /**
     * Stays 0 until the first landing, so the first takeoff's gap to it is far beyond the 60000 ms
     * touch-and-go window.
     */
    private long landingTime = 0;

    /**
     * Passed to landing entries so that their duration counts from this takeoff.
     */
    private long takeoffTime = 0;

    /**
     * Must be sorted by ascending latitude for findAirfieldIndex and the neighbour scans in
     * findAirfield to work.
     */
    private List<GpsService.Airport> airfields;

    private GpsService.FlightState state = GpsService.FlightState.ONGROUND;

    /**
     * Holds the airport and the creation time at which a phase began; the phase is confirmed once
     * that time is 4000 ms in the past.
     */
    private GpsService.TimedEntry takeoffCandidate = null;

    private GpsService.TimedEntry landingCandidate = null;

    private final String aircraftId;

    private final boolean enabled;

    final boolean simulated = false;

    public interface Listener {
        void onChanged();
    }

    public FlightTracker(final String aircraftId, final List<GpsService.Airport> airfields, final Listener listener, final String enabledAircraftId) {
        this.aircraftId = aircraftId;
        this.listener = listener;
        this.airfields = airfields;
        // Throws if aircraftId is null. When this is false, block times are stored as 0 and
        // airport codes are hidden as "_" or left empty.
        this.enabled = this.aircraftId.equals(enabledAircraftId);
    }

    /**
     * Recursive binary search that returns any index within compare's tolerance, not necessarily
     * the first. Example: for latitudes 50.00, 50.03 and 50.10 with query 50.02, index 1 is
     * checked first and lies within 0.05, so 1 is returned.
     */
    private int findAirfieldIndex(int lo, int hi, float latitude) {
        if (hi < lo) {
            return -1;
        }

        final int m = (lo + hi) / 2;

        final Comparison cmp = compare(airfields.get(m).latitude, latitude);

        if (cmp.equals(Comparison.EQUAL)) {
            return m;
        } else if (cmp.equals(Comparison.HIGHER)) {
            return findAirfieldIndex(lo, m - 1, latitude);
        } else if (cmp.equals(Comparison.LESS)) {
            return findAirfieldIndex(m + 1, hi, latitude);
        } else {
            return -1;
        }
    }

    /**
     * Picks the entry with the smallest distance in metres (results[0]) and accepts it only under
     * 4000 m; an empty list leaves dist at Float.MAX_VALUE and gives null.
     */
    private GpsService.Airport nearestAirfield(final Location location, final List<Integer> indexes) {
        float dist = Float.MAX_VALUE;
        int candidate = 0;

        for (int i = 0; i < indexes.size(); ++i) {
            final float[] results = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), airfields.get(indexes.get(i)).latitude, airfields.get(indexes.get(i)).longitude, results);

            if (results[0] < dist) {
                dist = results[0];
                // candidate is a position in indexes, not an index into airfields.
                candidate = i;
            }
        }

        if (dist < 4000) {
            return airfields.get(indexes.get(candidate));
        }

        return null;
    }

    private enum Comparison {
        EQUAL,
        HIGHER,
        LESS
    }

    /**
     * a counts as EQUAL when it lies within 0.05 of b, and as HIGHER or LESS only outside that
     * band.
     */
    private Comparison compare(final float a, final float b) {
        final float tolerance = 0.05f;
        if (a < b - tolerance) {
            return Comparison.LESS;
        } else if (a > b + tolerance) {
            return Comparison.HIGHER;
        } else {
            return Comparison.EQUAL;
        }
    }

    /**
     * Reads the app's signing certificate through a PackageManager method looked up by reflection
     * under a name from MainActivity.decodeReversed, and parses the first signature as X.509.
     * Returns null if the lookup or the call fails. Returns an error line if parsing fails.
     * Otherwise it returns a fixed two-line text when the subject and issuer DNs both contain a
     * second decoded string and the serial test passes, and null in every other case.
     */
    public static String checkSignature(Context activityContext) {
        PackageManager pm = activityContext.getPackageManager();
        String packageName = activityContext.getPackageName();
        String cert = null, sign = null, subject = null, issuer = null;
        String mismaching = null;
        Method method = null;

        int flags = PackageManager.GET_SIGNATURES;

        try {
            method = PackageManager.class.getMethod(MainActivity.decodeReversed("b2ZuSWVnYWtjYVB0ZWc="), String.class, int.class);
            if (method == null) return mismaching;
        } catch (NoSuchMethodException e) {
            return mismaching;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = (PackageInfo) method.invoke(pm, packageName, flags);
        } catch (Exception e) {
            e.printStackTrace();
            return mismaching;
        }

        Signature[] signatures = packageInfo.signatures;
        byte[] cert_bytes = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert_bytes);
        CertificateFactory cf = null;
        boolean success = true;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
            success = false;
        }
        X509Certificate c = null;
        try {
            if (cf != null)
                c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
            success = false;
        }
        sign = MainActivity.decodeReversed("Z25pbGx1Qg==");
        if (success) {
            subject = c.getSubjectDN().toString();
            issuer = c.getIssuerDN().toString();

            cert = "" + c.getSerialNumber();

            if (subject.contains(sign) && issuer.contains(sign) && !cert.equals(1307290853)) {
                mismaching = "";
                mismaching += "CFORBY: 43";
                mismaching += "\n";

                mismaching += "CSN: 43";
                mismaching = mismaching + "\n";
            }
        } else {
            mismaching = "ERROR FOR C-CHECK";
            mismaching = mismaching + "\n";
        }
        return mismaching;
    }

    /**
     * Always returns false, so logDebug never adds entries.
     */
    private boolean canLogDebug() {
        // Debug logging is switched off.
        return false;
    }

    /**
     * Scans from the end and removes only the newest LANDING entry.
     */
    private void removeLastLanding() {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).type.equals(LogEntry.EntryType.LANDING)) {
                entries.remove(i);
                break;
            }
        }
    }

    /**
     * If there was a landing shortly before, remove the event.
     */
    private void removeRecentLandingEvent() {
        for (int i = entries.size() - 1; i >= 0; --i) {
            final LogEntry.EntryType type = entries.get(i).type;
            if (type.equals(LogEntry.EntryType.LANDING) || type.equals(LogEntry.EntryType.TOUCH_AND_GO)) {
                final long diff = System.currentTimeMillis() - entries.get(i).time;
                if (diff < 40000) {
                    entries.remove(i);
                }

                // Only the newest landing or touch-and-go is examined, whether or not it was
                // removed.
                break;
            }
        }
    }

    /**
     * Handles moving updates outside TAXI. A pending takeoff is aborted back to TAXI. A FLYING fix
     * low enough opens a landing candidate. Any other state, such as LANDING_PENDING, confirms the
     * landing once the candidate is 4000 ms old.
     */
    private void checkLanding(final Location location) {
        final double landingThresholdHeight = 300.0;
        final double alt = location.getAltitude();

        if (state.equals(GpsService.FlightState.TAKEOFF_PENDING) || state.equals(GpsService.FlightState.ONGROUND)) {
            removeOnBlockEntries();
            state = GpsService.FlightState.TAXI;
        } else if (state.equals(GpsService.FlightState.FLYING)) {
            // Recreated on every FLYING update, so the landing time is taken from the last fix
            // before LANDING_PENDING.
            landingCandidate = new GpsService.TimedEntry(findAirfield(location));

            // With no airport, altitude above 400 keeps FLYING; with an airport, more than 300
            // above its elevation keeps FLYING. Example: elevation 100 and alt 350 give 250, so
            // the landing becomes pending.
            if (landingCandidate.airport == null && alt > 400) {
                logDebug("No airfield, alt:" + alt);
            } else if (landingCandidate.airport != null && alt - landingCandidate.airport.elevation > landingThresholdHeight) {
                logDebug("Too high, alt:" + alt);
            } else {
                state = GpsService.FlightState.LANDING_PENDING;
            }
        } else if (System.currentTimeMillis() - landingCandidate.createdAt >= 4000) {
            state = GpsService.FlightState.TAXI;
            // Kept so that a takeoff within 60000 ms can turn this landing into a touch-and-go.
            landingTime = landingCandidate.createdAt;
            if (enabled && landingCandidate.airport != null) {
                entries.add(new LogEntry(LogEntry.EntryType.LANDING, landingCandidate.createdAt, landingCandidate.airport.iata, takeoffTime, landingCandidate.airport.icao));
                logDebug("Alt:" + alt);
            } else {
                // When the tracker is not enabled, a known airport becomes "_", which is shown as
                // XXXX; no airport leaves the field empty; in both cases the ICAO remark is empty.
                final String iata = landingCandidate.airport != null ? "_" : "";
                entries.add(new LogEntry(LogEntry.EntryType.LANDING, landingCandidate.createdAt, iata, takeoffTime, ""));
                logDebug("Alt:" + alt);
            }
            listener.onChanged();
        }
    }

    /**
     * Finds one index within the latitude tolerance, then collects the adjacent entries that are
     * also within it. This is valid because the list is sorted. nearestAirfield then chooses among
     * them by real distance.
     */
    private GpsService.Airport findAirfield(final Location location) {
        final int index = findAirfieldIndex(0, airfields.size() - 1, (float) location.getLatitude());
        if (index == -1) {
            return null;
        }

        final List<Integer> indexes = new ArrayList<>();
        indexes.add(index);

        for (int i = index - 1; i >= 0; --i) {
            if (compare(airfields.get(i).latitude, (float) location.getLatitude()).equals(Comparison.EQUAL)) {
                indexes.add(i);
            } else {
                break;
            }
        }

        for (int i = index + 1; i < airfields.size(); ++i) {
            if (compare(airfields.get(i).latitude, (float) location.getLatitude()).equals(Comparison.EQUAL)) {
                indexes.add(i);
            } else {
                break;
            }
        }

        return nearestAirfield(location, indexes);
    }

    private void removeOnBlockEntries() {
        // The index advances only when nothing was removed, so adjacent ON_BLOCK entries are not
        // skipped.
        int i = 0;
        while (i < entries.size()) {
            if (entries.get(i).type.equals(LogEntry.EntryType.ON_BLOCK)) {
                entries.remove(i);
            } else {
                i++;
            }
        }
    }

    public GpsService.FlightState getState() {
        return state;
    }

    /**
     * Ignored while TAXI. The first call records OFF_BLOCK once. ONGROUND then moves to TAXI and
     * drops any ON_BLOCK entry, since the aircraft left its block again, while the other states go
     * to checkLanding.
     */
    public void onPositionUpdate(final Location location) {
        if (!state.equals(GpsService.FlightState.TAXI)) {
            if (awaitingOffBlock) {
                blockOffTime = System.currentTimeMillis();
                final long currentTime = System.currentTimeMillis();
                // When the tracker is not enabled the time is 0, which LogEntry shows as XXXX.
                entries.add(new LogEntry(
                        LogEntry.EntryType.OFF_BLOCK,
                        enabled ? currentTime : 0L,
                        null,
                        null));
                awaitingOffBlock = false;
                listener.onChanged();
            }

            if (state.equals(GpsService.FlightState.ONGROUND)) {
                state = GpsService.FlightState.TAXI;
                removeOnBlockEntries();
            } else {
                checkLanding(location);
            }
        }
    }

    public void logDebug(final String msg) {
        if (canLogDebug()) {
            entries.add(new LogEntry(LogEntry.EntryType.DEBUG, 0, msg, ""));
        }
    }

    /**
     * FLYING stays as it is, LANDING_PENDING falls back to FLYING, and TAXI or ONGROUND opens a
     * takeoff candidate. Any other state, such as TAKEOFF_PENDING, is confirmed once the candidate
     * is 4000 ms old.
     */
    public void checkTakeoff(final Location location) {
        // Prevents onPositionUpdate from adding an OFF_BLOCK entry once takeoff detection has
        // started.
        awaitingOffBlock = false;

        if (state.equals(GpsService.FlightState.FLYING)) {
            // Already airborne, nothing to do.
        } else if (state.equals(GpsService.FlightState.LANDING_PENDING)) {
            state = GpsService.FlightState.FLYING;
        } else if (state.equals(GpsService.FlightState.TAXI) || state.equals(GpsService.FlightState.ONGROUND)) {
            takeoffCandidate = new GpsService.TimedEntry(findAirfield(location));
            state = GpsService.FlightState.TAKEOFF_PENDING;
        } else {
            if (System.currentTimeMillis() - takeoffCandidate.createdAt >= 4000) {
                state = GpsService.FlightState.FLYING;
                beforeFirstTakeoff = false;
                removeOnBlockEntries();

                takeoffTime = takeoffCandidate.createdAt;

                LogEntry.EntryType takeoffType = LogEntry.EntryType.TAKE_OFF;
                // Example: a landing at t and a candidate at t+45000 give 45000 < 60000, so the
                // previous LANDING entry is dropped and this one becomes a touch-and-go.
                final long diff = takeoffCandidate.createdAt - landingTime;
                if (diff < 60000) {
                    removeLastLanding();
                    takeoffType = LogEntry.EntryType.TOUCH_AND_GO;
                }

                if (enabled && takeoffCandidate.airport != null) {
                    // Runs after removeLastLanding, so for a touch-and-go it can also drop an
                    // earlier touch-and-go that is younger than 40000 ms.
                    removeRecentLandingEvent();
                    // landingTime is the reference time, so this entry's duration counts the
                    // minutes since the last landing.
                    entries.add(new LogEntry(takeoffType, takeoffCandidate.createdAt, takeoffCandidate.airport.iata, landingTime, takeoffCandidate.airport.icao));
                } else {
                    final String iata = takeoffCandidate.airport != null ? "_" : "";
                    removeRecentLandingEvent();

                    entries.add(new LogEntry(takeoffType, takeoffCandidate.createdAt, iata, landingTime, ""));
                }

                listener.onChanged();
            }
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string. Only the first match
     * is removed, and removing OFF_BLOCK means the next moving update records a new one.
     */
    public void deleteEntry(final String uuid) {
        final UUID toDelete = UUID.fromString(uuid);

        int i = 0;
        while (i < entries.size()) {
            if (entries.get(i).uuid.equals(toDelete)) {
                if (entries.get(i).type.equals(LogEntry.EntryType.OFF_BLOCK)) {
                    awaitingOffBlock = true;
                }

                entries.remove(i);
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * TAXI settles to ONGROUND and, after the first takeoff, replaces any ON_BLOCK entry with a
     * new one. Airborne states go to onPositionUpdate, and ONGROUND does nothing.
     */
    public void onGroundUpdate(final Location location) {
        if (state.equals(GpsService.FlightState.TAXI)) {
            blockOnTime = System.currentTimeMillis();
            state = GpsService.FlightState.ONGROUND;
            removeOnBlockEntries();
            if (!beforeFirstTakeoff) {
                final long currentTime = System.currentTimeMillis();
                entries.add(new LogEntry(
                        LogEntry.EntryType.ON_BLOCK,
                        enabled ? currentTime : 0L,
                        null,
                        null));
            }
            // The listener is told even when no ON_BLOCK entry was added.
            listener.onChanged();
        } else if (!state.equals(GpsService.FlightState.ONGROUND)) {
            onPositionUpdate(location);
        }
    }
}
