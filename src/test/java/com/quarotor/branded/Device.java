package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

// The phone the app runs on, as far as Robolectric leaves it out: its GPS, its compass and motion sensors, and its
// camera and gallery apps.
final class Device {

    // The last app the activity opened for a result, as the start took it off Robolectric's list.
    static ShadowActivity.IntentForResult opened;

    private Device() {
    }

    // A camera app and the sensors a phone has.
    static void setUp() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Lets ACTION_IMAGE_CAPTURE resolve to an activity, so the app finds a camera app to
        // start.
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Without these sensors getDefaultSensor returns null, both for face() and for a test's
        // own sensor events.
        for (int type : new int[] {Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    // The GPS's next fix at the place (fixes come 5 s apart, as the app's location requests ask at most).
    static void at(double latitude, double longitude) {
        // Running the main looper 5 s ahead first lets the work the app posted for that time
        // happen. The clocks read below then stamp this location later than the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        // Delivers the location to the app's listeners before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The phone held upright, facing the compass heading (degrees from north).
    static void face(float heading) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // A gravity of 9.8 along y is what a phone standing upright reads. An orientation pitch of
        // -90 says the same.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {heading, -90, 0}).build());
    }

    // The app that the activity's last request for a result opened answers it: the camera takes a picture into the
    // file it was given, a picker picks a picture, any other app (a share) comes back. False when none was opened.
    static boolean answer(Activity activity) throws Exception {
        ShadowActivity.IntentForResult asked = opened;
        // Each permission request also lands on this list as a start for a result. Those are
        // skipped, and the last other start wins over the one kept in opened.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                asked = next;
            }
        }
        // Cleared so a second call cannot answer the same start again.
        opened = null;
        if (asked == null) {
            return false;
        }
        Intent result = new Intent();
        // A camera given a Uri in EXTRA_OUTPUT writes the JPEG there and returns no data, as
        // camera apps do.
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else if (Intent.ACTION_CHOOSER.equals(asked.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(asked.intent.getAction())) {
            File picked = new File(activity.getCacheDir(), "picked.jpg");
            try (OutputStream out = new FileOutputStream(picked)) {
                picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.setData(Uri.fromFile(picked));
        }
        shadowOf(activity).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, result);
        return true;
    }

    private static Bitmap picture() {
        // A small picture in one colour keeps each JPEG quick to write.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        return picture;
    }
}
