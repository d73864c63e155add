package com.teltenor.volumeboost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeBoosterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Job 1: the launcher entry opens the screen, which starts the service. */
    @Test
    public void launchShowsScreenAndStartsService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(100, ((SeekBar) activity.findViewById(R.id.boost)).getMax());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.volume)).getMax());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stop)).getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
        assertEquals(VolumeBoosterService.class.getName(), started.getComponent().getClassName());
    }
}
