/*
 * Keeps an audio boost applied to the global output mix (audio session 0) and stores the chosen
 * boost percent in shared preferences under "boost". All effect and preference state is static, so
 * the running service and outside callers share it; initialize must run before any of it is read,
 * and saveBoost, setStreamVolumePercent and onCreate each call it first. Every start of the
 * service re-reads the stored percent and re-applies it, then the intent action decides whether to
 * enter the foreground with an ongoing notification or to stop. The loudness enhancer path is the
 * one selected after initialization.
 */
package com.teltenor.volumeboost;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

public class VolumeBoosterService extends Service {
    /**
     * Guards the one-time setup in initialize for the life of the process.
     */
    static private boolean initialized;
    /**
     * Starts true but initialize sets it to false, so after setup applyBoost uses the loudness
     * enhancer and never the equalizer.
     */
    static private boolean useEqualizer = true;
    static private AudioManager audioManager;
    static private SharedPreferences preferences;

    static private Equalizer equalizer;
    static private LoudnessEnhancer loudnessEnhancer;

    private static Context appContext;
    /**
     * Activity passed to the runtime permission request; it is only set through setActivity.
     */
    static private MainActivity activity = null;

    /**
     * Sets every band to the same level, scaled from the top of the band range. Example: a range
     * maximum of 1500 mB and percent 50 give 750 mB on each band. The equalizer is created lazily,
     * and any failure is printed and swallowed, leaving the previous settings.
     */
    public static void applyEqualizerBoost(int percent){
        if (equalizer == null){
            equalizer = createEqualizer();
        }
        if (equalizer != null) {
            float scale = percent / 100.0f;
            try {
                short max = equalizer.getBandLevelRange()[1];
                // The cast truncates, so 100 percent gives exactly the range maximum.
                short levelToSet = (short) (max * scale);
                short numberOfBands = equalizer.getNumberOfBands();
                for (short band = 0; band < numberOfBands; band++) {
                    equalizer.setBandLevel(band, levelToSet);
                }
                equalizer.setEnabled(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Maps percent linearly onto 0 to 8000 mB of target gain. Example: 25 percent gives 0.25 *
     * 8000 = 2000 mB. The enhancer is created lazily and failures are printed and swallowed.
     */
    public static void applyLoudnessBoost(int percent){
        float scale = percent / 100.0f;
        float maxGain = 8000; // target gain in mB at 100 percent
        int gainToSet = (int) (scale * maxGain);

        if (loudnessEnhancer == null){
             loudnessEnhancer = createLoudnessEnhancer();
        }
        if (loudnessEnhancer != null) {
            try {
                loudnessEnhancer.setTargetGain(gainToSet);
                loudnessEnhancer.setEnabled(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A positive percent boosts through the selected effect; zero or a negative value disables and
     * releases that effect and clears its field, so the next positive call builds a fresh one.
     * Only the effect chosen by useEqualizer is touched.
     */
    private static void applyBoost(int percent){
        if (percent > 0) {
            if (useEqualizer)
                applyEqualizerBoost(percent);
            else
                applyLoudnessBoost(percent);
        }
        else{
            if (useEqualizer) {
                if (equalizer != null) {
                    equalizer.setEnabled(false);
                    equalizer.release();
                    equalizer = null;
                }
            }
            else
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnabled(false);
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
        }
    }

    /**
     * Priority 1 on session 0; returns null when the effect cannot be created, which callers check
     * before use.
     */
    public static Equalizer createEqualizer(){
        try {
            return new Equalizer(1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Attaches to session 0; returns null on failure instead of throwing.
     */
    public static LoudnessEnhancer createLoudnessEnhancer(){
        try {
            return new LoudnessEnhancer(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The context is replaced on every call, but the audio manager, preferences and effect are set
     * up only on the first one.
     */
    public static void initialize(Context context){
        appContext = context;
        if (!initialized) {
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            preferences = appContext.getSharedPreferences("VolumeBooster", MODE_PRIVATE);
            useEqualizer = false;
            loudnessEnhancer = createLoudnessEnhancer();
            initialized = true;
        }
    }

    /**
     * Applies the boost before persisting it; commit writes synchronously, so the value is stored
     * before this returns and later service starts re-apply it.
     */
    public static void saveBoost(int percent, Context context){
        initialize(context);
        applyBoost(percent);

        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt("boost", percent);
        prefEditor.commit();
    }

    public static void setActivity(MainActivity activity){
        VolumeBoosterService.activity = activity;
    }

    /**
     * Converts a percent into a music stream index, truncating. Example: a maximum of 15 and 50
     * percent give index 7. The flag asks for no sound or vibration on the change.
     */
    public static void setStreamVolumePercent(int percent, Context context){
        initialize(context);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int vol = (int) (maxVolume * (((float)percent) / 100));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        // Runs before onStart or onStartCommand, so preferences is set when they read the stored
        // boost.
        initialize(this);
    }

    @Override
    public void onDestroy(){
        // Only the loudness enhancer is released here; an equalizer, if one exists, stays as it
        // is.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // Same handling as onStartCommand, for the older start callback.
        applyBoost(preferences.getInt("boost", 0));

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startForegroundNotification();
                        break;

                    case "ACTION_STOP_FOREGROUND_SERVICE":
                        stopForegroundService();
                        break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-applies the stored boost on every start, with 0 when nothing was saved, which
        // releases the effect.
        applyBoost(preferences.getInt("boost", 0));

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startForegroundNotification();
                        break;

                    case "ACTION_STOP_FOREGROUND_SERVICE":
                        stopForegroundService();
                        break;
                }
            }
        }
        // Asks the system to recreate the service after it is killed; a recreated start may carry
        // a null intent, which only skips the action handling below.
        return START_STICKY;
    }

    /**
     * Asks for notification permission first, then on Android O and later goes through a
     * notification channel; older builds post the notification directly.
     */
    private void startForegroundNotification() {
        requestNotificationPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel("volumeboosterservice", "Volume booster Service");
        }
        else{
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Notification notification = builder
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.logo)
                    .setContentText("Volume Booster is running")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // Id 1 is shared with the channel path, so both post and update the same notification.
            notificationManagerCompat.notify(1, notification);
            startForeground(1, notification);
        }
    }

    private void stopForegroundService() {

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }


    /**
     * Builds a back-stack pending intent to MainActivity and a silent, low-importance channel
     * whose content is hidden on the lock screen, then posts the notification and enters the
     * foreground.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundWithChannel(String channelId, String channelName){
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(notificationIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
        );
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        Notification notification = builder
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo)
                .setContentText("Volume Booster is running")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        //Requires the POST_NOTIFICATIONS permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            // Without POST_NOTIFICATIONS nothing is posted and startForeground is not called, so
            // the service keeps running in the background only.
            return;

        }
        notificationManagerCompat.notify(1, notification);
        startForeground(1, notification);
    }

    /**
     * The request goes through the stored activity with request code 1; nothing happens when
     * permission is already granted.
     */
    private void requestNotificationPermission(){
        // Check if the permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1);
        }
    }
}
