/*
 * Drives DeskService through whole guard rounds on Robolectric. The main looper's fake clock runs
 * the countdown, while each heartbeat check runs on a real pool thread that the test waits for.
 * Heartbeat files under external storage set whether each round reopens the guarded app. Static
 * state in DeskService and AndroidMethod is reset before each test, because tests share it.
 */
package com.jalridor.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeskServiceTest {
    private static final String STORGANISER = "com.jalridor.storganiser";
    private static final String POS = "com.jalridor.pos";

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private MainActivity activity;

    @Before
    public void resetStatics() {
        // These statics outlive a test, so each test starts guarding Storganiser with no service
        // running and no item list.
        AndroidMethod.guardPackage = STORGANISER;
        DeskService.isRuning = false;
        DeskService.items = null;
    }

    private ServiceController<DeskService> start() throws Exception {
        // The launcher start makes MainActivity request the service; the service is then created,
        // and idle runs the work it posted.
        activity = Host.startFromLauncher();
        ServiceController<DeskService> service = Host.startRequestedService();
        looper.idle();
        return service;
    }

    /** The guarded app's heartbeat file; a null time leaves it empty. */
    private static File heartbeat(String name, Integer secondsAgo) throws IOException {
        // Writes the time secondsAgo seconds back as yyyy-MM-dd HH:mm:ss into other/<name>.
        File file = new File(Environment.getExternalStorageDirectory(), "other/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            if (secondsAgo != null) {
                Date time = new Date(new Date().getTime() - secondsAgo * 1000L);
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
            }
        }
        return file;
    }

    /**
     * Runs one countdown to its end and waits for the check on the pool thread, which starts the
     * next round. Returns the activity that the check reopened, if any.
     */
    private Intent round() throws InterruptedException {
        // Cleared first, so only an activity started during this round is returned.
        shadowOf(Host.app()).clearNextStartedActivities();
        // 33 s covers the 30 s countdown and the 3 s wait before the check starts.
        looper.idleFor(Duration.ofSeconds(33));
        // The check runs on another thread, so real time passes in 10 ms sleeps, up to 500 times
        // (about 5 s). Each pass advances the looper 100 ms so that the check's messages are
        // delivered.
        for (int i = 0; i < 500 && !nextRoundShown(); i++) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(100));
        }
        assertTrue(nextRoundShown());
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** The first tick of a round shows 30, or 29 when the screen's frames have moved the clock. */
    private boolean nextRoundShown() {
        String shown = activity.tv_countdown.getText().toString();
        return shown.equals("30") || shown.equals("29");
    }

    private static GuardBean lastItem() {
        return DeskService.items.get(DeskService.items.size() - 1);
    }

    @Test
    public void startRunsInForegroundAndOpensTheGuardedApp() throws Exception {
        Host.installGuardedApp(STORGANISER, 10001);
        ServiceController<DeskService> service = start();

        // The foreground notification uses NOTICE_ID, with app_name as its title and run_now as
        // its text.
        assertEquals(DeskService.NOTICE_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.run_now), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(STORGANISER + ".MainActivity", opened.getComponent().getClassName());
        assertTrue(DeskService.isRuning);
    }

    @Test
    public void startWithoutTheGuardedAppStartsABareView() throws Exception {
        // With no guarded app installed, startup launches a bare ACTION_VIEW intent with no
        // component.
        start();

        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertNull(opened.getComponent());
    }

    @Test
    public void startSurvivesWhenNothingOpensTheBareView() throws Exception {
        // With activity checking on, that unresolvable intent cannot start, yet the service keeps
        // running.
        shadowOf(Host.app()).checkActivities(true);
        start();

        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(DeskService.isRuning);
    }

    @Test
    public void serviceRecreatedWithoutTheScreenKeepsCounting() {
        // Both screen references are cleared, as when the service comes back without MainActivity;
        // the countdown must go on without one.
        CommonFileds.mainActivity = null;
        DeskService.mainActivity = null;
        Robolectric.buildService(DeskService.class).create().startCommand(0, 1);

        looper.idleFor(Duration.ofSeconds(5));
        assertTrue(DeskService.isRuning);
    }

    @Test
    public void storganiserRoundsRestartStaleOrEmptyHeartbeats() throws Exception {
        Host.installGuardedApp(STORGANISER, 10001);
        ServiceController<DeskService> service = start();

        // Heartbeats 45 s old: the round reopens Storganiser and deletes both heartbeat files.
        // MainActivity shows the result as time plus tip.
        File file = heartbeat("guard_storganiser.txt", 45);
        File other = heartbeat("guard_pos.txt", 45);
        Intent reopened = round();
        assertTrue(ShadowToast.showedToast("30 second passed"));
        assertEquals("storganiser", lastItem().type);
        assertEquals("启动 Storganiser", lastItem().tip);
        assertTrue(lastItem().restart);
        assertEquals(lastItem().time + " 启动 Storganiser", activity.tv_tip.getText().toString());
        assertEquals(STORGANISER + ".MainActivity", reopened.getComponent().getClassName());
        assertFalse(file.exists());
        assertFalse(other.exists());

        // A fresh heartbeat gives a result without a restart, and nothing is opened.
        heartbeat("guard_storganiser.txt", 0);
        assertNull(round());
        assertEquals("Storganiser 当前运行中", lastItem().tip);
        assertFalse(lastItem().restart);

        // An empty heartbeat counts as stale for Storganiser.
        heartbeat("guard_storganiser.txt", null);
        assertNotNull(round());
        assertTrue(lastItem().restart);

        // No heartbeat file: no result, and the next round still starts.
        int items = DeskService.items.size();
        assertNull(round());
        assertEquals(items, DeskService.items.size());

        // A heartbeat that is no time: no result, and the next round still starts.
        Files.write(heartbeat("guard_storganiser.txt", null).toPath(), "not a time".getBytes());
        assertNull(round());
        assertEquals(items, DeskService.items.size());

        // A tick with less than a second left shows the wait text naming the guarded app.
        service.get().handler.obtainMessage(2, 0L).sendToTarget();
        looper.idle();
        assertEquals("尝试启动Storganiser中，请稍候...", activity.tv_countdown.getText().toString());
    }

    @Test
    public void posRoundsRestartStaleHeartbeatsOnly() throws Exception {
        Host.installGuardedApp(POS, 10002);
        ServiceController<DeskService> service = start();
        assertEquals(POS, AndroidMethod.guardPackage);

        // A 45 s old POS heartbeat reopens POS at its launcher activity.
        heartbeat("guard_pos.txt", 45);
        Intent reopened = round();
        assertEquals("pos", lastItem().type);
        assertEquals("启动 pos", lastItem().tip);
        assertEquals(POS + ".MainActivity", reopened.getComponent().getClassName());

        // For POS an empty heartbeat gives an empty tip and no restart, unlike Storganiser.
        heartbeat("guard_pos.txt", null);
        assertNull(round());
        assertEquals("", lastItem().tip);
        assertFalse(lastItem().restart);

        service.get().handler.obtainMessage(2, 0L).sendToTarget();
        looper.idle();
        assertEquals("尝试启动POS中，请稍候...", activity.tv_countdown.getText().toString());
    }

    @Test
    public void timeChangesShowToastsUntilTheServiceStops() throws Exception {
        ServiceController<DeskService> service = start();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Each broadcast is answered with a toast while the service runs.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        looper.idle();
        assertEquals("system time changed", ShadowToast.getTextOfLatestToast());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        looper.idle();
        assertEquals("system time zone changed", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(nm).getNotification(DeskService.NOTICE_ID));

        // The countdown has ended and its check is still 3 s away when the service stops.
        looper.idleFor(Duration.ofSeconds(31));
        service.destroy();
        assertNull(shadowOf(nm).getNotification(DeskService.NOTICE_ID));
        assertFalse(DeskService.isRuning);
        String shown = activity.tv_countdown.getText().toString();
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(shown, activity.tv_countdown.getText().toString());
        ShadowToast.reset();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        looper.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
