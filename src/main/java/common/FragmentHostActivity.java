/*
 * Activity that shows the generator screen. `onCreate` runs the base setup first, sets the
 * generator layout, and only then calls `setupControls`. The options menu is inflated from the
 * generator menu resource and always reports itself as shown. `showFragment` simply forwards to
 * `attachFragment`.
 */
package common;

import android.os.Bundle;
import android.view.Menu;

import com.zenvira.whitenoise.generator.GeneratorCoreActivity;
import com.zenvira.whitenoise.generator.GeneratorCoreFragment;
import com.zenvira.whitenoise.library.R;

/**
 * Hosts the generator screen: sets its layout and controls and attaches the fragment.
 */
public class FragmentHostActivity extends GeneratorCoreActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generator_activity);
        setupControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generator, menu);
        return true;
    }

    public void showFragment(GeneratorCoreFragment fragment) {
        attachFragment(fragment);
    }
}
