package com.jalridor.guard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Start screen: shows DeskService's countdown and the result of each heartbeat check.
 */
public class MainActivity extends Activity {
    public TextView tv_countdown;
    public TextView tv_tip;

    /**
     * Message 1 (Storganiser) and 2 (POS) carry a GuardBean from DeskService. A bean with restart
     * set reopens the guarded app.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 2:
                    GuardBean bean = (GuardBean) msg.obj;
                    DeskService.items.add(bean);
                    tv_tip.setText(bean.time + " " + bean.tip);
                    if (bean.restart) {
                        AndroidMethod.openPackage(MainActivity.this, AndroidMethod.guardPackage);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_countdown = findViewById(R.id.tv_countdown);
        tv_tip = findViewById(R.id.tv_tip);

        CommonFileds.mainActivity = this;
        DeskService.mainActivity = this;
        if (DeskService.items == null) {
            DeskService.items = new ArrayList<>();
        }
        AndroidMethod.setScreenSizeToGloble(this);

        // POS is guarded only on a device that has POS and no Storganiser.
        if (!AndroidMethod.checkPackInfo(this, "com.jalridor.storganiser")
                && AndroidMethod.checkPackInfo(this, "com.jalridor.pos")) {
            AndroidMethod.guardPackage = "com.jalridor.pos";
        }

        if (!DeskService.isRuning) {
            startService(new Intent(this, DeskService.class));
        }
    }
}
