/*
 * Holds one journal line about a flight: its flight name, when it happened, its text and which
 * kind of event it records, all as public fields.
 */
package com.torvovio.vario.fragments;

import org.joda.time.DateTime;

public class JournalEntryData {
    public String flightName;
    public DateTime dateTime;
    public String entry;
    public EntryType type;

    public JournalEntryData() {

    }

    public JournalEntryData(String flightName, DateTime dateTime, String entry, EntryType type) {
        this.flightName = flightName;
        this.dateTime = dateTime;
        this.entry = entry;
        this.type = type;
    }

    public enum EntryType {
        Takeoff,
        MaxLift,
        MaxAltitude,
        MaxSink,
        Landing
    }
}
