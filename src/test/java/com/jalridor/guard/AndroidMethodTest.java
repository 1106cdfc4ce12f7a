/*
 * Tests AndroidMethod's package and process queries against a Robolectric device whose installed
 * packages, running processes, tasks and services each test sets by hand. It also checks the log
 * lines that askApp writes and the time helpers.
 */
package com.jalridor.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidMethodTest {
    private static final String STORGANISER = "com.jalridor.storganiser";
    private static final String POS = "com.jalridor.pos";

    private final Application app = Host.app();
    /**
     * The shadow lets the test set the process, task and service lists that the methods under test
     * read.
     */
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    @Test
    public void opensAnInstalledAppAtItsLauncherActivity() {
        Host.installGuardedApp(STORGANISER, 10001);

        Intent intent = AndroidMethod.getAppOpenIntentByPackageName(app, STORGANISER);
        // The open intent targets the installed launcher activity and carries
        // FLAG_ACTIVITY_NEW_TASK; an uninstalled package gives null.
        assertEquals(new ComponentName(STORGANISER, STORGANISER + ".MainActivity"), intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(AndroidMethod.getAppOpenIntentByPackageName(app, POS));
        // Asking for this app's own package returns the given context itself.
        assertSame(app, AndroidMethod.getPackageContext(app, app.getPackageName()));
        assertNull(AndroidMethod.getPackageContext(app, POS));

        assertTrue(AndroidMethod.openPackage(app, STORGANISER));
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        // For a package that is not installed, openPackage returns false and starts nothing.
        assertFalse(AndroidMethod.openPackage(app, POS));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checksInstalledAndRunningApps() {
        Host.installGuardedApp(STORGANISER, 10001);
        assertTrue(AndroidMethod.checkPackInfo(app, STORGANISER));
        assertFalse(AndroidMethod.checkPackInfo(app, POS));
        assertEquals(10001, AndroidMethod.getPackageUid(app, STORGANISER));
        // An uninstalled package reports uid -1.
        assertEquals(-1, AndroidMethod.getPackageUid(app, POS));

        // Before any task or service is set, neither check finds the app running.
        assertFalse(AndroidMethod.isAppRunning(app, STORGANISER));
        assertFalse(AndroidMethod.isProcessRunning(app, 10001));
        // These two calls write the first two "HH" log lines checked at the end: not running for
        // the installed app, not installed for POS.
        AndroidMethod.askApp(app, STORGANISER);
        AndroidMethod.askApp(app, POS);

        activityManager.setProcesses(Arrays.asList(
                process(STORGANISER, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
                process(POS, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        // The foreground check goes by the importance of the process named after the package; the
        // background Storganiser process does not count.
        assertTrue(AndroidMethod.isRunningForeground(app, POS));
        assertFalse(AndroidMethod.isRunningForeground(app, STORGANISER));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(STORGANISER, STORGANISER + ".MainActivity");
        activityManager.setTasks(Collections.singletonList(task));
        // A task whose base activity belongs to the package counts as running; the askApp call
        // that follows writes the third, "running" log line.
        assertTrue(AndroidMethod.isAppRunning(app, STORGANISER));
        assertFalse(AndroidMethod.isAppRunning(app, POS));
        AndroidMethod.askApp(app, STORGANISER);

        activityManager.setTasks(Collections.emptyList());
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.uid = 10001;
        activityManager.setServices(Collections.singletonList(service));
        // With the task list empty, a running service with uid 10001 still counts, but only for
        // that uid.
        assertTrue(AndroidMethod.isProcessRunning(app, 10001));
        assertFalse(AndroidMethod.isProcessRunning(app, 10002));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HH");
        assertEquals("指定包名的程序未在运行中", logs.get(0).msg);
        assertEquals("应用未安装", logs.get(1).msg);
        assertEquals("指定包名的程序正在运行中", logs.get(2).msg);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.importance = importance;
        return info;
    }

    @Test
    public void timesCountSecondsAndFailOnBadInput() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time 45 s back is formatted without milliseconds, so the count can round up to 46
        // when a second boundary passes.
        String then = format.format(new Date(new Date().getTime() - 45000));
        int seconds = AndroidMethod.getSecondsSince(app, then);
        assertTrue(seconds == 45 || seconds == 46);
        // A time in the future gives a negative count rather than an error.
        assertTrue(AndroidMethod.getSecondsSince(app, format.format(new Date(new Date().getTime() + 60000))) < 0);
        assertThrows(ParseException.class, () -> AndroidMethod.getSecondsSince(app, "not a time"));

        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), AndroidMethod.getCurrentTime("yyyy"));
        // An invalid pattern gives an empty string instead of throwing.
        assertEquals("", AndroidMethod.getCurrentTime("not a pattern"));
    }
}
