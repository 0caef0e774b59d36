/*
 * Starts the tone generator screen by showing a GeneratorToneFragment, created with two true
 * flags, once the host activity has been created.
 */
package com.zenvira.whitenoise.generator;

import common.FragmentHostActivity;

import android.os.Bundle;

public class MainActivity extends FragmentHostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        startup.ActivityStartup.prepare(this);
        super.onCreate(savedInstanceState);
        showFragment(GeneratorToneFragment.newInstance(true, true));
    }
}
