/*
 * Static helpers around PackageManager, ActivityManager, the default display and date strings.
 * Launching goes through openPackage, which builds a context for the target package and an
 * explicit launcher intent and starts the activity only when both exist. Three separate running
 * checks are offered: by foreground process name, by the base activity of running tasks, and by
 * uid among running services; askApp combines the last two with getPackageUid and only logs the
 * outcome. The time helpers work on "yyyy-MM-dd HH:mm:ss" strings, and setScreenSizeToGloble
 * writes the screen size into CommonFileds' static fields.
 */
package com.jalridor.guard;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 安卓的相关方法
 */
public class AndroidMethod {
    /**
     * DeskService compares this with two fixed package names to choose which app to launch and
     * which heartbeat result to report; any other value launches nothing and reports nothing.
     */
    public static String guardPackage = "com.jalridor.storganiser";

    public static Intent getAppOpenIntentByPackageName(Context context, String pkgName) {
        String mainAct = null;
        PackageManager pkgMag = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The query returns launcher entry activities only; the first one whose package equals
        // pkgName is chosen, and no match leaves mainAct null so null is returned.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);


        // These flags stay on the returned intent; NEW_TASK lets it be started from a non-activity
        // context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> list = pkgMag.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(pkgName)) {
                mainAct = info.activityInfo.name;
                break;
            }
        }
        if (TextUtils.isEmpty(mainAct)) {
            return null;
        }
        // Setting the component makes the intent explicit, so only the chosen activity can receive
        // it.
        intent.setComponent(new ComponentName(pkgName, mainAct));
        return intent;
    }

    public static void setScreenSizeToGloble(Context context) {
        // Runs only while either value is still zero, so the first measurement is kept. Width
        // takes the longer side and height the shorter, giving landscape order in any rotation: a
        // 1080x1920 portrait display stores width 1920 and height 1080.
        if (CommonFileds.screenWidth == 0 || CommonFileds.screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            CommonFileds.screenWidth = display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight();
            CommonFileds.screenHeight = display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight();
        }
    }

    public static Context getPackageContext(Context context, String packName) {
        Context pkgContext = null;
        // The caller's own package reuses the given context; for any other package a not-installed
        // name is caught and null is returned.
        if (context.getPackageName().equals(packName)) {
            pkgContext = context;
        } else {
            // 创建第三方应用的上下文环境
            try {
                pkgContext = context.createPackageContext(packName,
                        Context.CONTEXT_IGNORE_SECURITY
                                | Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pkgContext;
    }

    public static boolean openPackage(Context context, String packageName) {
        Context pkgContext = AndroidMethod.getPackageContext(context, packageName);
        Intent intent = AndroidMethod.getAppOpenIntentByPackageName(context, packageName);
        // Returns false without starting anything when the package is not installed or has no
        // launcher activity.
        if (pkgContext != null && intent != null) {
            pkgContext.startActivity(intent);
            return true;
        }
        return false;
    }

    public static boolean isRunningForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            // The process name must equal the package name exactly, so a process named with a
            // ":suffix" does not count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkPackInfo(Context context, String packName) {
        PackageInfo packageInfo = null;
        try {
            // An uninstalled package throws NameNotFoundException, which is caught, so the method
            // returns false instead of throwing.
            packageInfo = context.getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    public static String getCurrentTime(String format) {
        String date = null;
        try {
            //设置日期格式
            SimpleDateFormat df = new SimpleDateFormat(format);
            // An invalid pattern throws from the SimpleDateFormat constructor; the catch turns
            // that into an empty string rather than null.
            date = df.format(new Date(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    public static int getSecondsSince(Context context, String endTime) throws Exception {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting then parsing now drops milliseconds, so both sides have whole-second
        // precision. An endTime 45 seconds ago gives 45, a future one gives a negative number; an
        // unparsable endTime throws ParseException, and toIntExact throws ArithmeticException past
        // int range.
        Date current = sd.parse(sd.format(new Date()));
        Date compare = sd.parse(endTime);
        long time = (current.getTime() - compare.getTime()) / 1000;//秒
        return Math.toIntExact(time);
    }

    /**
     * 根据包名判断某个应用是否在运行
     *
     * @param context     上下文对象
     * @param packageName 包名
     * @return true 表示正在运行，false 表示没有运行
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 tasks are inspected, matched by the package of each task's base activity.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        if (list.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据包名获取UID，未找到时返回 -1
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            // Any exception, including an uninstalled package, ends in the -1 below.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return applicationInfo.uid;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 根据UID判断该进程是否在运行
     */
    public static boolean isProcessRunning(Context context, int uid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 200 running services are checked; a match on uid alone means any package sharing
        // that uid also counts as running.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(200);
        if (runningServiceInfos.size() > 0) {
            for (ActivityManager.RunningServiceInfo appProcess : runningServiceInfos) {
                if (uid == appProcess.uid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查应用是否已安装及是否在运行，并输出日志
     */
    public static void askApp(Context context, String packageName) {
        //得到应用的uid
        int uid = getPackageUid(context, packageName);

        //判断应用是否已经安装
        if (uid > 0) {
            //判断应用是否在前台运行
            boolean isRunningFrontApp = isAppRunning(context, packageName);
            //判断应用是否后台运行
            boolean isRunningBackApp = isProcessRunning(context, uid);

            // The uid > 0 test above treats getPackageUid's -1 as not installed; either running
            // check finding the app is enough, and the result is only logged.
            if (isRunningFrontApp || isRunningBackApp) {
                Log.e("HH", "指定包名的程序正在运行中");
            } else {
                Log.e("HH", "指定包名的程序未在运行中");
            }

        } else {
            Log.e("HH", "应用未安装");
        }
    }
}
