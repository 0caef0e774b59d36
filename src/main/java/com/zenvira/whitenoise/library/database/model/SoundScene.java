/*
 * Plain data holder for a scene; `sounds` starts as an empty mutable list, so callers can add to
 * it without a null check.
 */
package com.zenvira.whitenoise.library.database.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A playable scene: one row of the scenes table and the sounds it mixes.
 */
public class SoundScene {
    public String uid;
    public String label;
    public int type;
    public boolean favorite;
    public List<SoundInfo> sounds = new ArrayList<>();
}
