/*
 * Adds CompassFragment only on first creation; on recreation from saved state the fragment manager
 * restores it, so adding again would stack a second copy.
 */
package com.dornelor.compass.ac.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows CompassFragment as the whole screen.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new CompassFragment()).commit();
        }
    }
}
