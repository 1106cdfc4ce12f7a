package com.jalridor.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part: installs a guarded app, starts this app from its launcher entry and
 * creates the service that it asked for.
 */
class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A guarded app with one launcher activity, packageName + ".MainActivity". */
    static void installGuardedApp(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    static MainActivity startFromLauncher() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launch).setup().get();
    }

    /** Creates and starts the service that the app last asked for, as the system would. */
    static ServiceController<DeskService> startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(DeskService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(DeskService.class, intent).create().startCommand(0, 1);
    }
}
