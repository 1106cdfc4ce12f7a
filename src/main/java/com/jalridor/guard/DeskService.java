/*
 * Runs as a foreground service that relaunches the guarded package and periodically judges whether
 * that package still writes its heartbeat. onCreate posts the notification, registers a time
 * receiver and queues message 100, which starts a 30-second CountDownTimer; each tick sends
 * message 2 to update MainActivity's countdown text. When the timer finishes, message 1 follows
 * three seconds later, cancelling the timer and running timeChangeRunnable on a pool thread. That
 * runnable reads the heartbeat times, builds a GuardBean saying whether to restart the app, hands
 * it to the static mainActivity's handler and restarts the timer, so the cycle repeats until
 * onDestroy. Results go to DeskService.mainActivity while countdown text goes to
 * CommonFileds.mainActivity; these are separate static fields.
 */
package com.jalridor.guard;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeskService extends Service {
    private final String TAG = getClass().getSimpleName();
    private IntentFilter intentFilter;
    private TimeChangeReceiver timeChangeReceiver;
    /**
     * The same id is used by startForeground and by the cancel in onDestroy.
     */
    public static final int NOTICE_ID = 800;

    /**
     * Null when no timer exists; countDown creates it, stopCountDown clears it, and
     * timeChangeRunnable restarts this same instance after each check.
     */
    private CountDownTimer timer;

    private ScheduledExecutorService scheduledThreadPool;

    /**
     * These strings are written on the pool thread inside timeChangeRunnable.
     */
    private String currentTime, theCurrentTime, guardTime_pos, guardTime_storganiser;

    public static ArrayList<GuardBean> items;

    /**
     * Serves both as the timer length (30 becomes 30000 ms in case 100) and as the heartbeat age
     * limit: a time more than 30 seconds old means restart.
     */
    private int countDownSec = 30;

    /**
     * True from the first onStartCommand until onDestroy.
     */
    public static boolean isRuning = false;

    /**
     * timeChangeRunnable reports results only while this is set.
     */
    public static MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notifycation;
        // From API 26 a notification needs a channel, so the channel is created before the builder
        // uses its id.
        if (Build.VERSION.SDK_INT >= 26) {
            //当sdk版本大于26
            String id = "common";
            String name = "普通消息";
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(notificationChannel);
            notifycation = new Notification.Builder(this)
                    .setChannelId(id)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.run_now))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.guard)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.guard))
                    .build();
        } else {
            //当sdk版本小于26
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.guard);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.guard));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.run_now));
            notifycation = builder.build();
        }

        // The handler runs on the main looper, so message 100 is processed only after onCreate
        // returns, once startForeground below has run.
        registTimeChangeReceiver();

        handler.sendEmptyMessage(100);

        startForeground(NOTICE_ID, notifycation);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRuning = true;
        Message message = Message.obtain();
        // The launch goes through handlerStart, so it happens after onStartCommand returns.
        // START_STICKY has the system recreate the service after it is killed, and each start
        // command relaunches the package again.
        if (AndroidMethod.guardPackage.equals("com.jalridor.storganiser")) {
            message.obj = "com.jalridor.storganiser";
            handlerStart.sendMessage(message);
        } else if (AndroidMethod.guardPackage.equals("com.jalridor.pos")) {
            message.obj = "com.jalridor.pos";
            handlerStart.sendMessage(message);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTICE_ID);

        // Stops the timer, and drops its pending ticks and check, so none reaches the handler after
        // destruction.
        stopCountDown();
        handler.removeCallbacksAndMessages(null);

        stopService(new Intent(getApplicationContext(), DeskService.class));

        isRuning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class TimeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String Action = intent.getAction();
            // ACTION_TIME_TICK is also registered but has no case, so the broadcast sent every
            // minute reaches here and does nothing.
            switch (Action) {
                case Intent.ACTION_TIMEZONE_CHANGED:
                    Toast.makeText(context, "system time zone changed", Toast.LENGTH_SHORT).show();
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    Toast.makeText(context, "system time changed", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Created with no looper argument during construction on the main thread, so all three message
     * types are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The timer is cancelled before the check so no round starts while
                    // timeChangeRunnable is working; the runnable itself restarts it.
                    timer.cancel();
                    cachedThreadPool.execute(timeChangeRunnable);
                    break;
                case 2:
                    // msg.obj is the boxed Long that onTick put there.
                    long sec = (long) msg.obj;
                    // Shown only while CommonFileds.mainActivity is set: a service that the system
                    // recreated alone counts on without a screen. At zero the seconds are replaced
                    // by a wait message naming the guarded app.
                    if (CommonFileds.mainActivity == null) {
                        break;
                    }
                    if (sec > 0) {
                        CommonFileds.mainActivity.tv_countdown.setText(sec + "");
                    } else {
                        String name = "";
                        if (AndroidMethod.guardPackage.equals("com.jalridor.storganiser")) {
                            name = "Storganiser";
                        } else if (AndroidMethod.guardPackage.equals("com.jalridor.pos")) {
                            name = "POS";
                        }
                        CommonFileds.mainActivity.tv_countdown.setText("尝试启动" + name + "中，请稍候...");
                    }
                    break;
                case 100:
                    // Starts the first round: 30 seconds becomes 30000 ms.
                    countDown(countDownSec * 1000);
                    break;
            }

            super.handleMessage(msg);
        }
    };


    /**
     * stopCountDown runs first so at most one timer exists, which also means the null test below
     * always passes.
     */
    private void countDown(int millisInFuture) {
        stopCountDown();
        if (timer == null) {
            timer = new CountDownTimer(millisInFuture, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors, so 29999 ms left shows 29, and a tick with under
                    // 1000 ms left gives 0, which case 2 shows as the wait message.
                    long sec = (millisUntilFinished / 1000L);
                    Log.e("countDown", sec + "");
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = sec;
                    handler.sendMessage(msg);
                }

                @Override
                public void onFinish() {
                    Log.e("countDown", "OK");
                    Toast.makeText(DeskService.this, countDownSec + " second passed", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onReceive: 1 min passed");

                    // Message 1 arrives three seconds later and starts the heartbeat check.
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
            }.start();
        }
    }

    private void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets countDown build a fresh timer, and the catch in
            // timeChangeRunnable tests for null so a destroyed service starts no new round.
            timer = null;
        }
    }

    private void registTimeChangeReceiver() {
        intentFilter = new IntentFilter();
        // TIME_TICK is sent once a minute, alongside clock and time-zone changes.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        registerReceiver(timeChangeReceiver, intentFilter);
    }

    /**
     * No core threads, at most 10, idle ones end after 60 seconds; the SynchronousQueue holds no
     * tasks, so an eleventh simultaneous task is rejected with RejectedExecutionException.
     */
    private ExecutorService cachedThreadPool = new ThreadPoolExecutor(0, 10, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    Runnable timeChangeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Both files are read before either is deleted.
                guardTime_pos = FileUtils.readFromLocal("other", "guard_pos.txt");
                Log.e(TAG, "currentTime_pos: " + guardTime_pos);
                guardTime_storganiser = FileUtils.readFromLocal("other", "guard_storganiser.txt");
                Log.e(TAG, "currentTime_pos: " + guardTime_storganiser);

                FileUtils.delFile("other", "guard_pos.txt");
                FileUtils.delFile("other", "guard_storganiser.txt");

                currentTime = AndroidMethod.getCurrentTime("yyyy-MM-dd HH:mm:ss");
                Log.e(TAG, "currentTime: " + currentTime + "            guardTime_pos: " + guardTime_pos);
                Log.e(TAG, "currentTime: " + currentTime + "            guardTime_storganiser: " + guardTime_storganiser);

                Message msg = Message.obtain();
                // Only the file that matches guardPackage is judged, and a null read skips the
                // report for that round.
                if (guardTime_storganiser != null && AndroidMethod.guardPackage.equals("com.jalridor.storganiser")) {
                    Message msgStorganiser = Message.obtain();
                    if (mainActivity != null) {
                        GuardBean bean = new GuardBean();
                        bean.time = currentTime;
                        bean.type = "storganiser";
                        // MainActivity's handler gets what 1 for this package's result and 2 for
                        // the other's.
                        msgStorganiser.what = 1;
                        if (guardTime_storganiser.trim().length() > 0) {
                            // A heartbeat 45 seconds old gives 45 > 30, so restart is true;
                            // exactly 30 seconds old is not over the limit, so the app is reported
                            // as running. Blank content also sets restart true here.
                            if (AndroidMethod.getSecondsSince(mainActivity, guardTime_storganiser) > countDownSec) {
                                bean.tip = "启动 Storganiser";
                                bean.restart = true;
                            } else {
                                bean.tip = "Storganiser 当前运行中";
                                bean.restart = false;
                            }
                        } else {
                            bean.tip = "";
                            bean.restart = true;
                        }
                        msgStorganiser.obj = bean;
                        mainActivity.handler.sendMessage(msgStorganiser);
                    }
                    Log.e(TAG, "END");
                }


                if (guardTime_pos != null && AndroidMethod.guardPackage.equals("com.jalridor.pos")) {
                    Message msgPos = Message.obtain();
                    if (mainActivity != null) {
                        GuardBean bean = new GuardBean();
                        bean.time = currentTime;
                        bean.type = "pos";
                        msgPos.what = 2;
                        // Same age test as above: over 30 seconds means restart.
                        if (guardTime_pos.trim().length() > 0) {
                            if (AndroidMethod.getSecondsSince(mainActivity, guardTime_pos) > countDownSec) {
                                bean.tip = "启动 pos";
                                bean.restart = true;
                            } else {
                                bean.tip = "pos 当前运行中";
                                bean.restart = false;
                            }
                        } else {
                            bean.tip = "";
                            // Unlike the first package, blank content here sets restart to false.
                            bean.restart = false;
                        }
                        msgPos.obj = bean;
                        mainActivity.handler.sendMessage(msgPos);
                    }
                    Log.e(TAG, "END");
                }

                // Restarts the cancelled timer for the next round. The catch starts it too, so a
                // ParseException from getSecondsSince only loses this round's result.
                timer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // timer is null once the service is destroyed, and then no round follows.
                if (timer != null) {
                    timer.start();
                }
            }
        }
    };

    /**
     * msg.obj must be a package name. When the package has no launch intent, a bare ACTION_VIEW
     * intent is started instead, and when nothing handles that, nothing opens.
     */
    Handler handlerStart = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String packageName = (String) msg.obj;
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            // The service is not an activity, so the launch needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions from injecting the key are caught and only logged, so a
                        // failed wake-up does not stop later launches.
                        Instrumentation mInst = new Instrumentation();
                        mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);
                        Log.d(TAG, "qrx debug openCamera: 唤醒屏幕!!!!!!!!!!!!!!!!!!!!!!!!");
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            };

            // sendKeyDownUpSync cannot run on the main thread, so the key press runs on a pool
            // thread. The wake-up key, unlike the power key, leaves a screen that is on as it is.
            ThreadPool.getInstantiation().
                    addTask(r); // 把r添加到线程池中执行，不阻塞主线程
        }
    };

    /**
     * Turns the screen on by acquiring a dim wake lock with ACQUIRE_CAUSES_WAKEUP, which is not
     * released here, then disables the keyguard.
     */
    private void wake() {
        //获取电源管理器对象
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "BootBroadcastReceiver");
        //点亮屏幕
        wl.acquire();
        {
            //得到键盘锁管理器
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("BootBroadcastReceiver");
            //解锁
            kl.disableKeyguard();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private void wakeUp() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Log.d(TAG, "qrx debug wakeUp: screen is on ? == " + powerManager.isInteractive());
        // Acts only when the screen is off; the lock is acquired with a 1000 ms timeout and
        // released at once, so its effect is the wake-up caused by ACQUIRE_CAUSES_WAKEUP.
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock mWakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "cyg_wake");
            mWakelock.acquire(1000);
            mWakelock.release();
        }
    }
}
