/*
 * Plain mutable record of one usage event, with public fields that stay null, zero and false until
 * code sets them.
 */
package com.zenvira.whitenoise.library.database.model.shared;

/**
 * One usage event of a sound or scene (uid): when it started (date, millis) and how long it lasted.
 */
public class WNStatsData {
    public String uid;
    public long date;
    public long minutes;
    /** Set once the event has been counted by an upload (clearUploadStats). */
    public boolean uploaded;
}
