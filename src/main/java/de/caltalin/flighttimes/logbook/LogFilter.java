package de.caltalin.flighttimes.logbook;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Notifies the callback only when empty flips, except for refresh().
 */
public final class LogFilter {
    public interface Callback {
        void onFilterChanged(final boolean isEmpty);
    }

    private boolean empty = true;
    private String[] entries = new String[0];
    private final Callback callback;
    final boolean flightOnly;

    public LogFilter(final Callback callback, final boolean flightOnly) {
        this.callback = callback;
        this.flightOnly = flightOnly;
    }

    /**
     * Each entry must start with a code followed by ';', otherwise substring throws. With
     * flightOnly, any LDG, T/O or T/G code makes the list non-empty.
     */
    private boolean isEmpty() {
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

        final boolean isEmpty = isEmpty();
        if (!isEmpty && empty) {
            empty = false;
            callback.onFilterChanged(false);
        } else if (isEmpty && !empty) {
            empty = true;
            callback.onFilterChanged(true);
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
        // Always notifies, and leaves empty unchanged.
        callback.onFilterChanged(isEmpty());
    }
}
