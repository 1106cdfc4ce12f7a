/*
 * Starts MainActivity from its launcher entry on a 360×640 dp portrait mdpi screen with only POS
 * installed. Checks that the activity registers itself in the shared statics, switches the guarded
 * package to POS, stores the screen size and shows the service's countdown.
 */
package com.jalridor.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void launcherStartShowsCountdownAndGuardsPosWhenOnlyPosIsInstalled() throws Exception {
        AndroidMethod.guardPackage = "com.jalridor.storganiser";
        DeskService.isRuning = false;
        // Zeroed, so the values checked below can only come from this launch.
        CommonFileds.screenWidth = 0;
        CommonFileds.screenHeight = 0;
        Host.installGuardedApp("com.jalridor.pos", 10001);

        MainActivity activity = Host.startFromLauncher();

        assertSame(activity, CommonFileds.mainActivity);
        assertSame(activity, DeskService.mainActivity);
        assertEquals("com.jalridor.pos", AndroidMethod.guardPackage);
        // At mdpi one dp is one pixel; the test expects 640 as the width and 360 as the height.
        assertEquals(640, CommonFileds.screenWidth);
        assertEquals(360, CommonFileds.screenHeight);

        Host.startRequestedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of fake time the countdown has gone from 30 down to 28.
        assertEquals("28", activity.tv_countdown.getText().toString());
    }
}
