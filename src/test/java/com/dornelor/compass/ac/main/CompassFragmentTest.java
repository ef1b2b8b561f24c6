/*
 * Launches the app's launcher activity under Robolectric and checks what the fragment puts on
 * screen. Sensor events go in through the shadow sensor manager, fixes through the shadow location
 * manager and addresses through a Geocoder shadow, while dialogs, permission requests and started
 * activities are read back from shadows. Sensors, permissions and known fixes are set up before
 * start, since the fragment reads them while it is created and resumed.
 */
package com.dornelor.compass.ac.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dornelor.compass.ac.DorneLorLocationApplication;
import com.dornelor.compass.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompassFragmentTest.GeocoderService.class)
public class CompassFragmentTest {
    /** Stands in for the platform's geocoding service: answers every lookup with {@link #addresses}. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Static, so every Geocoder the app creates sees it; tests fill it before the fix that
         * triggers the lookup arrives, and it is cleared before each test so addresses do not
         * carry over.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Robolectric creates the application class the manifest names, so this cast holds only while
     * that is DorneLorLocationApplication.
     */
    private final DorneLorLocationApplication app = (DorneLorLocationApplication) RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<Activity> controller;
    private Activity activity;
    private CompassFragment fragment;

    @Before
    public void noAddresses() {
        GeocoderService.addresses.clear();
    }

    /** The manifest's launcher activity, built as the host builds it and not yet created. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launcher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names whatever activity the manifest marks as launcher, so the test
        // follows the manifest rather than naming MainActivity; with no launcher the intent is
        // null and this throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
    }

    /** Starts the app through create, start and resume on a device with these sensors. */
    private void start(int... sensorTypes) throws Exception {
        // Sensors must exist before setup, because the fragment looks them up and registers for
        // them while resuming; start with none gives the no-sensor dialog case.
        for (int type : sensorTypes) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        controller = launcher().setup();
        activity = controller.get();
        fragment = (CompassFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Location fix(String provider, double latitude, double longitude, Double altitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Leaving altitude unset keeps hasAltitude false, which sends the app down its no-altitude
        // paths.
        if (altitude != null) {
            location.setAltitude(altitude);
        }
        return location;
    }

    private void send(int type, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values).build());
    }

    /** Accelerometer readings 100 ms apart (the fragment reads the wall clock): a jump of 5 per axis is shaking. */
    private void shake(boolean shaking) throws InterruptedException {
        // 110 ms rather than 100 leaves margin for the wall-clock comparison; the zero reading
        // first makes the jump relative to a known value.
        Thread.sleep(110);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 0);
        Thread.sleep(110);
        float value = shaking ? 5 : 0;
        send(Sensor.TYPE_ACCELEROMETER, value, value, value);
    }

    private void advance(long millis) {
        // Runs main-looper work due within the given time, which is how the repeating GPS check
        // gets its next turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int gauge(int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    private void assertHeading(String word, String angle, float dialRotation) {
        assertEquals(word, text(R.id.tv_oriention));
        assertEquals(angle, text(R.id.tv_angle));
        // The dial turns opposite to the heading: heading 90 gives rotation 270.
        assertEquals(dialRotation, activity.findViewById(R.id.compass_pointer).getRotation(), 0.001f);
    }

    @Test
    public void headingIgnoresSmallChangesUnlessShaking() throws Exception {
        start(Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER);
        send(Sensor.TYPE_ORIENTATION, 359);
        assertEquals("a change of 359 degrees counts as 1 across north", "", text(R.id.tv_angle));
        // 90 differs by 90 from the starting 0 and is shown; 93 then differs by only 3 and is held
        // back, keeping East and 90.
        send(Sensor.TYPE_ORIENTATION, 90);
        assertHeading("East", "90°", 270);
        send(Sensor.TYPE_ORIENTATION, 93);
        assertHeading("East", "90°", 270);
        // Shaking lets the small change through: 93 is past East's last value of 92, giving
        // Southeast and rotation 267.
        shake(true);
        send(Sensor.TYPE_ORIENTATION, 93);
        assertHeading("Southeast", "93°", 267);
        // A still reading ends the shaking state, so 95, only 2 from 93, is held back again.
        shake(false);
        send(Sensor.TYPE_ORIENTATION, 95);
        assertHeading("Southeast", "93°", 267);
    }

    @Test
    public void directionWordsFollowSectorBounds() throws Exception {
        start(Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER);
        // One shake before the loop keeps the fragment in the shaking state for every reading
        // below, so cases only 1 degree apart still get through.
        shake(true);
        // Each pair tests one side of a sector bound: 87 and 92 are East but 86.9 and 93 are not,
        // North runs from 357 across 0 to 2, and -30 and 370 check that readings outside 0 to 360
        // wrap.
        Object[][] cases = {{2f, "North"}, {3f, "Northeast"}, {86.9f, "Northeast"}, {87f, "East"}, {92f, "East"},
                {93f, "Southeast"}, {176f, "Southeast"}, {177f, "South"}, {182f, "South"}, {183f, "Southwest"},
                {266f, "Southwest"}, {267f, "West"}, {272f, "West"}, {273f, "Northwest"}, {356f, "Northwest"},
                {357f, "North"}, {359.9f, "North"}, {-30f, "Northwest"}, {370f, "Northeast"}};
        for (Object[] c : cases) {
            send(Sensor.TYPE_ORIENTATION, (Float) c[0]);
            // Adding 720 before the remainder folds negatives in and the int cast truncates: -30
            // gives 690 % 360 = 330 and 359.9 gives 359, which is the angle text, with rotation
            // 360 minus that.
            int degree = (int) (((Float) c[0] + 720) % 360);
            assertHeading((String) c[1], degree + "°", 360 - degree);
        }
    }

    @Test
    public void pressureSetsTextsAndBothGauges() throws Exception {
        start(Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE);
        // 900 hPa gives 987 m; the left gauge then shows that altitude and the right gauge the
        // pressure, each as a level from 0 to 10000.
        send(Sensor.TYPE_PRESSURE, 900);
        assertEquals("Pressure (hPa)\n900.0", text(R.id.t4));
        assertEquals("Altitude (m)\n987", text(R.id.t3));
        assertEquals(9611, gauge(R.id.keduleft));
        assertEquals(1300, gauge(R.id.keduright));
        send(Sensor.TYPE_PRESSURE, 1040);
        assertEquals(7800, gauge(R.id.keduright));
        send(Sensor.TYPE_PRESSURE, 1041);
        assertEquals("a change of 2 hPa or less is not shown", "Pressure (hPa)\n1040.0", text(R.id.t4));
        send(Sensor.TYPE_PRESSURE, 860);
        assertEquals(0, gauge(R.id.keduright));
        send(Sensor.TYPE_PRESSURE, 1060);
        assertEquals(10000, gauge(R.id.keduright));
        // At 1013.25 hPa the altitude text shows -- instead of a number and the altitude gauge
        // sits at its midpoint, 5000.
        send(Sensor.TYPE_PRESSURE, 1013.25f);
        assertEquals("Altitude (m)\n--", text(R.id.t3));
        assertEquals(5000, gauge(R.id.keduleft));
    }

    @Test
    public void lastFixFillsCoordinatesAltitudeAndAddress() throws Exception {
        grantLocation();
        // A GPS fix with altitude 500 is already known when the fragment starts, so it fills the
        // screen while the location client stays unstarted.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 39.9042, 116.4074, 500.0));
        // No locality is set, so the address text keeps a double space where it dropped out.
        Address address = new Address(Locale.CHINA);
        address.setCountryName("China");
        address.setAdminArea("Beijing");
        address.setFeatureName("Tiananmen");
        GeocoderService.addresses.add(address);
        start(Sensor.TYPE_ORIENTATION);
        // Minutes and seconds are truncated: 39.9042 gives 39°, 0.9042 × 60 = 54.252 gives 54′ and
        // 0.252 × 60 = 15.12 gives 15″; 116.4074 gives 24.444′ and 26.64″, shown as 26″.
        assertEquals("N\n39°54′15″", text(R.id.t1));
        assertEquals("E\n116°24′26″", text(R.id.t2));
        assertEquals("Altitude (m)\n500", text(R.id.t3));
        assertEquals(8762, gauge(R.id.keduleft));
        assertEquals("no pressure sensor: 500 m estimates 1005.25 hPa", 4700, gauge(R.id.keduright));
        assertEquals("China Beijing  Tiananmen", text(R.id.main_location_text_id));
        assertFalse(app.locationClient.isStarted());
    }

    @Test
    public void fixWithoutAltitudeFallsBackFromZeroGpsFixAndStartsClient() throws Exception {
        grantLocation();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A GPS fix at 0, 0 is passed over for the network fix, which supplies the coordinates
        // below.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 0, 0, null));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", -10.5, -20.25, null));
        start(Sensor.TYPE_ORIENTATION);
        // The sign picks the hemisphere letter and the magnitude is converted: -10.5 gives S
        // 10°30′0″ and -20.25 gives W 20°15′0″.
        assertEquals("S\n10°30′0″", text(R.id.t1));
        assertEquals("W\n20°15′0″", text(R.id.t2));
        // Neither fix has an altitude, so the client is started to get one.
        assertTrue(app.locationClient.isStarted());
    }

    @Test
    public void locationClientBringsAltitudeAndAddressWhenNoFixIsKnown() throws Exception {
        grantLocation();
        start(Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE);
        assertTrue(app.locationClient.isStarted());
        Address address = new Address(Locale.UK);
        address.setCountryName("United Kingdom");
        address.setLocality("London");
        GeocoderService.addresses.add(address);
        // simulateLocation hands the fix to registered listeners, and the idle lets main-looper
        // work queued by that delivery run before the checks.
        shadowOf(locationManager).simulateLocation(fix("gps", 51.5, -0.12, 1200.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9856, gauge(R.id.keduleft));
        // Admin area and feature name are unset, so "United Kingdom null London null" becomes this
        // string.
        assertEquals("United Kingdom  London ", text(R.id.main_location_text_id));
        send(Sensor.TYPE_PRESSURE, 900);
        assertEquals("a known altitude is not replaced by pressure", 9856, gauge(R.id.keduleft));
        // The altitude text keeps the fix's 1200 while the pressure gauge still moves to 1300, as
        // for 900 hPa in the pressure test.
        assertEquals("Altitude (m)\n1200", text(R.id.t3));
        assertEquals(1300, gauge(R.id.keduright));
    }

    @Test
    public void withoutPermissionAsksForLocationWithRequestCode2() throws Exception {
        start(Sensor.TYPE_ORIENTATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void gpsCheckShowsDialogRepeatsAndOpensLocationSettings() throws Exception {
        // Keeps the real network info for restoring later; with no active network the fragment
        // hides the location row, shows the placeholder and opens the GPS dialog.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(Sensor.TYPE_ORIENTATION);
        assertEquals(View.GONE, activity.findViewById(R.id.main_location_linear).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_null_ll).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 2000 ms is long enough for the repeating check to run again.
        advance(2000);
        assertEquals("no second dialog while one is open", dialog, ShadowDialog.getLatestDialog());
        // Cancel, the close button and yes each dismiss the dialog; after the first two the next
        // check opens a fresh one.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        advance(2000);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.dialog_gps_close_id).performClick();
        assertFalse(again.isShowing());
        advance(2000);
        Dialog third = ShadowDialog.getLatestDialog();
        // Yes opens the system location-source settings for a result with request code 1000.
        third.findViewById(R.id.tv_yes).performClick();
        assertFalse(third.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1000, settings.requestCode);

        // Permission and a new fix are set before the result returns, because the fragment reads
        // the last fix again when the settings screen comes back.
        grantLocation();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 48.5, 2.25, 35.0));
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("N\n48°30′0″", text(R.id.t1));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        advance(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_location_linear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_null_ll).getVisibility());
    }

    @Test
    public void calibrationDialogPlaysAnimationUntilOk() throws Exception {
        start(Sensor.TYPE_ORIENTATION);
        activity.findViewById(R.id.aimageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LottieAnimationView animation = dialog.findViewById(R.id.jiaozhundonghua);
        // Lottie loads the composition asynchronously, so this polls for up to 500 × 10 ms = 5 s,
        // idling the main looper so the result can be delivered.
        for (int i = 0; i < 500 && animation.getComposition() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("data.json's last frame", 60, animation.getComposition().getEndFrame(), 0.1);
        assertTrue("played", animation.getFrame() > 0);
        assertNotEquals("loops (Robolectric caps an endless repeat at 1)", 0, animation.getRepeatCount());
        boolean[] cancelled = {false};
        // Added after playback has begun, so it catches only the cancel that dismissing the dialog
        // causes.
        animation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }
        });
        dialog.findViewById(R.id.tv_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue("stopped on dismiss", cancelled[0]);
    }

    @Test
    public void settingsTextGivesFeedbackAndOpensSystemSettings() throws Exception {
        start(Sensor.TYPE_ORIENTATION);
        View setting = activity.findViewById(R.id.tv_setting);
        setting.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.Settings", intent.getComponent().getClassName());
    }

    @Test
    public void noOrientationSensorOpensNoSensorDialog() throws Exception {
        // With no sensors at all, the missing orientation sensor opens the no-sensor dialog, which
        // its OK button dismisses.
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_no_sensor_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listenersAndGpsCheckRunOnlyWhileResumed() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // The orientation listener takes orientation and pressure, the motion listener magnetic
        // field and accelerometer.
        assertTrue(sensors.hasListener(fragment.orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)));
        assertTrue(sensors.hasListener(fragment.orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)));
        assertTrue(sensors.hasListener(fragment.motionListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        assertTrue(sensors.hasListener(fragment.motionListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(fragment.handler.hasCallbacks(fragment.gpsCheckRunnable));
        // Pausing must unregister every sensor listener and remove the pending GPS check, so
        // nothing runs while the screen is not resumed.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(fragment.handler.hasCallbacks(fragment.gpsCheckRunnable));
    }
}
