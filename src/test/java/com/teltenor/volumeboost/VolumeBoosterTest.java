/*
 * Robolectric tests that drive MainActivity and VolumeBoosterService the way the app runs them. A
 * test launches the screen, takes the start intent it queued from the shadow application, and
 * delivers it to a service built by startNext. Later intents, such as the stop one, come from the
 * same queue in order, so each test must consume them in the order they were sent. The service
 * keeps static fields across tests: resetService clears them and effect reads them.
 * SharedPreferences are written before launch so that the screen and the service both see them
 * when they start.
 */
package com.teltenor.volumeboost;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumeBoosterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The service's state is static and outlives a test: each starts uninitialized. */
    @Before
    public void resetService() {
        ReflectionHelpers.setStaticField(VolumeBoosterService.class, "initialized", false);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the service on the intent that the screen sent last. */
    private ServiceController<VolumeBoosterService> startNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; the stop test later reuses this controller with start id 2, so
        // the same service instance receives the stop.
        return Robolectric.buildService(VolumeBoosterService.class, intent).create().startCommand(0, 1);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("VolumeBooster", 0);
    }

    /** Robolectric's effect list stops at SDK 29, so the effect in use is read off the service. */
    private static <T> T effect(String field) {
        // The unchecked generic return lets callers assign the field straight to a
        // LoudnessEnhancer or an Equalizer.
        return ReflectionHelpers.getStaticField(VolumeBoosterService.class, field);
    }

    /** Job 1: the launcher entry opens the screen, which starts the service. */
    @Test
    public void launchShowsScreenAndStartsService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(100, ((SeekBar) activity.findViewById(R.id.boost)).getMax());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.volume)).getMax());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stop)).getText().toString());
        // The first queued start is the one onCreate sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
        assertEquals(VolumeBoosterService.class.getName(), started.getComponent().getClassName());
    }

    /** Job 2: the channel, the ongoing notification that opens the screen, the foreground. */
    @Test
    public void startActionPostsNotificationInForeground() {
        // Granted before launch so the service posts at once instead of asking for the permission.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        launch();
        VolumeBoosterService service = startNext().get();

        NotificationChannel channel = notifications.getNotificationChannel("volumeboosterservice");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Volume Booster is running",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void belowApi26PostsWithoutChannel() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        launch();
        // Lowered only after launch, so only the service's start runs with SDK_INT 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        VolumeBoosterService service = startNext().get();

        assertTrue(shadowOf(notifications).getNotificationChannels().isEmpty());
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    /** Job 3: the request reaches the screen; only a grant starts the service again. */
    @Test
    public void withoutPermissionAsksThroughScreenAndStartsAgainWhenGranted() {
        MainActivity activity = launch();
        // POST_NOTIFICATIONS was never granted, so the service asks through the registered
        // activity and posts nothing.
        startNext();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(0, shadowOf(notifications).size());

        // A denial leaves the start queue empty, because startNext above already consumed the
        // first start intent.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
        // The shadow gets the grant first so that the restarted service finds the permission and
        // posts.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        startNext();
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    /** Job 4: the bar opens at the stored boost; moving it applies and stores; 0 releases. */
    @Test
    public void boostBarAppliesAndStoresBoost() {
        // Stored before launch so onCreate restores it to the bar.
        prefs().edit().putInt("boost", 40).commit();
        SeekBar boost = launch().findViewById(R.id.boost);
        assertEquals(40, boost.getProgress());

        boost.setProgress(25);
        LoudnessEnhancer enhancer = effect("loudnessEnhancer");
        // The test expects 80 units of target gain per bar step: 25 gives 2000, and 30 gives 2400
        // in the next test.
        assertEquals(2000f, enhancer.getTargetGain(), 0);
        assertTrue(enhancer.getEnabled());
        assertEquals(25, prefs().getInt("boost", -1));

        boost.setProgress(0);
        // A released AudioEffect throws IllegalStateException, so the throw shows that boost 0
        // released the enhancer rather than only disabling it.
        assertThrows(IllegalStateException.class, enhancer::getEnabled);
        assertEquals(0, prefs().getInt("boost", -1));
    }

    /** Job 5. */
    @Test
    public void serviceStartAppliesStoredBoost() {
        prefs().edit().putInt("boost", 30).commit();
        launch();
        startNext();

        LoudnessEnhancer enhancer = effect("loudnessEnhancer");
        // 30 steps at 80 each give 2400, set without touching the bar, so the value comes from the
        // stored boost when the service starts.
        assertEquals(2400f, enhancer.getTargetGain(), 0);
        assertTrue(enhancer.getEnabled());
    }

    /** Job 6. */
    @Test
    public void volumeBarSetsTruncatedShareOfMaximum() {
        MainActivity activity = launch();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // With a maximum of 15, 50 percent is 7.5; the expected 7 shows the fraction is truncated,
        // not rounded.
        shadowOf(audio).setStreamMaxVolume(15);

        ((SeekBar) activity.findViewById(R.id.volume)).setProgress(50);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Job 7. */
    @Test
    public void stopEndsServiceAndReleasesEnhancer() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        prefs().edit().putInt("boost", 30).commit();
        MainActivity activity = launch();
        ServiceController<VolumeBoosterService> controller = startNext();

        activity.findViewById(R.id.stop).performClick();
        // startNext consumed the start intent, so the next queued one is the stop sent by the
        // click.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", stop.getAction());
        // Delivered through the same controller, so stopSelf and stopForeground are recorded on
        // the service that went to the foreground.
        controller.withIntent(stop).startCommand(0, 2);
        ShadowService service = shadowOf(controller.get());
        assertTrue(service.isStoppedBySelf());
        assertTrue(service.isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(1));
        // Captured before destroy, so the instance created at start can still be checked after
        // destroy releases it.
        LoudnessEnhancer enhancer = effect("loudnessEnhancer");
        controller.destroy();
        assertThrows(IllegalStateException.class, enhancer::getEnabled);
    }

    /** Job 8. */
    @Test
    public void equalizerBoostSetsEveryBandToShareOfTopLevel() {
        // The first call creates the equalizer so that its level range can be set; the test reads
        // it back through the static field.
        VolumeBoosterService.applyEqualizerBoost(50);
        Equalizer equalizer = effect("equalizer");
        // A level range of -1500 to 1500 makes the expected level exact: 50 percent of the top
        // level 1500 is 750 on every band.
        equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});

        VolumeBoosterService.applyEqualizerBoost(50);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            assertEquals(750, equalizer.getBandLevel(band));
        }
        assertTrue(equalizer.getEnabled());
    }
}
