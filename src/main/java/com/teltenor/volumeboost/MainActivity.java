/*
 * Shows two bars and a stop button, and forwards each change to VolumeBoosterService. The boost
 * and the stream volume go through the service's static methods, while starting and stopping go as
 * intents through startService. The activity registers itself with the service before the first
 * start intent, so the service can ask for the notification permission through it. A grant that
 * reaches onRequestPermissionsResult sends the start again.
 */
package com.teltenor.volumeboost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * The launcher screen: it registers itself with VolumeBoosterService, starts it, and drives the
 * boost and the volume through its two bars.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        VolumeBoosterService.setActivity(this);
        sendAction("ACTION_START_FOREGROUND_SERVICE");

        SeekBar boost = findViewById(R.id.boost);
        // Restored before the listener is attached, so this setProgress does not call saveBoost
        // and rewrite the stored value.
        boost.setProgress(getSharedPreferences("VolumeBooster", MODE_PRIVATE).getInt("boost", 0));
        boost.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code are applied and stored as well as
                // touches.
                VolumeBoosterService.saveBoost(progress, MainActivity.this);
            }
        });
        SeekBar volume = findViewById(R.id.volume);
        volume.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VolumeBoosterService.setStreamVolumePercent(progress, MainActivity.this);
            }
        });
        findViewById(R.id.stop).setOnClickListener(v -> sendAction("ACTION_STOP_FOREGROUND_SERVICE"));
    }

    /** The service asks for POST_NOTIFICATIONS with request code 1; once granted, it starts again. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check covers an interrupted request, which delivers empty result arrays; a
        // denial sends nothing.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendAction("ACTION_START_FOREGROUND_SERVICE");
        }
    }

    private void sendAction(String action) {
        startService(new Intent(this, VolumeBoosterService.class).setAction(action));
    }

    /**
     * The tracking callbacks are left empty so each bar's anonymous listener only has to supply
     * onProgressChanged.
     */
    private abstract static class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
