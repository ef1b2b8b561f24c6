/*
 * Launches the app through CompassFragmentTest.launcher, so it starts whichever activity the
 * manifest marks as launcher, and runs in NATIVE graphics mode so drawing into the bitmap gives
 * real pixels rather than recorded calls.
 */
package com.dornelor.compass.ac.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dornelor.compass.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the manifest's launcher activity through create, start and
 * resume, on a device with an orientation sensor. Prints the texts on its screen and saves the screen as target/compass-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherShowsCompassScreen() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor keeps the fragment from opening its no-sensor dialog over the
        // screen.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Activity activity = CompassFragmentTest.launcher().setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof CompassFragment);
        assertTrue(activity.findViewById(R.id.compass_pointer).isShown());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // setup has measured the decor view; Bitmap.createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream(new File("target", "compass-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews print, one line each with newlines flattened; every
        // ViewGroup is walked even when hidden, but its texts then fail isShown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
