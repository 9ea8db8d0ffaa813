package de.caltalin.flighttimes.logbook;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Notifies the callback only when filterActive flips, except for refresh().
 */
public final class LogFilter {
    public interface Callback {
        void onFilterChanged(final boolean fullVisible);
    }

    private boolean filterActive = true;
    private String[] entries = new String[0];
    private final Callback tracker;
    final boolean flightOnly;

    public LogFilter(final Callback tracker, final boolean flightOnly) {
        this.tracker = tracker;
        this.flightOnly = flightOnly;
    }

    /**
     * Each entry must start with a code followed by ';', otherwise substring throws. With
     * flightOnly, any LDG, T/O or T/G code makes the filter restrictive.
     */
    private boolean allowsAll() {
        if (flightOnly) {
            for (int i = 0; i < entries.length; ++i) {
                final String code = entries[i].substring(0, entries[i].indexOf(";"));
                if (code.equals(LogEntry.EntryType.LANDING.code) ||
                        code.equals(LogEntry.EntryType.TAKE_OFF.code) ||
                        code.equals(LogEntry.EntryType.TOUCH_AND_GO.code)) {
                    return false;
                }
            }

            return true;
        } else {
            return entries.length == 0;
        }
    }

    public void setEntries(final String[] _entries) {
        entries = _entries;

        final boolean allowsAll = allowsAll();
        if (!allowsAll && filterActive) {
            filterActive = false;
            tracker.onFilterChanged(false);
        } else if (allowsAll && !filterActive) {
            filterActive = true;
            tracker.onFilterChanged(true);
        }
    }

    public String[] getEntries() {
        return entries;
    }

    public List<String> getEntryList() {
        // A mutable copy, because Arrays.asList alone is fixed-size.
        return new LinkedList<>(Arrays.asList(entries));
    }

    public void refresh() {
        // Always notifies, and leaves filterActive unchanged.
        tracker.onFilterChanged(allowsAll());
    }
}
