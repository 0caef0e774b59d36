/*
 * Data holder that WhiteNoiseDB fills from sounds rows; the engine plays its file.
 */
package com.zenvira.whitenoise.library.database.model;

/**
 * One row of the sounds table; file is the path of its .wnd sound file.
 */
public class SoundInfo {
    public String uid;
    public String label;
    public int type;
    public String file;
}
