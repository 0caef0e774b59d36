/*
 * Plain mutable data holder for one timer row, all public fields.
 */
package com.zenvira.whitenoise.library.database.model.shared;

/**
 * One row of the timers table.
 */
public class WNTimerData {
    public String uid;
    public String label;
    public long seconds;
}
