/*
 * Data holder that WhiteNoiseDB reads and writes; scenes starts empty and follows group_scenes
 * order.
 */
package com.zenvira.whitenoise.library.database.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the groups table and the scenes it holds, in order.
 */
public class SceneGroup {
    public String uid;
    public String label;
    public int type;
    public List<SoundScene> scenes = new ArrayList<>();
}
