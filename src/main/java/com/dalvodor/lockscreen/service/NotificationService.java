/*
 * Keeps a static list of the active notifications from two watched package names.
 * collectNotifications rebuilds the list from scratch when the listener connects, when a
 * notification is posted or removed, and once shortly after creation. Each pass clears the list,
 * reads each active notification's text and keeps clones only of those whose matching preference
 * flag is on: texts with a marker need the matching show flag, and all other texts need the
 * matching flashlight flag. The key of the notification that triggered a pass is held in postedKey
 * for that pass only, so the flashlight alert can fire for a newly posted item and never on a
 * removal or reconnect.
 */
package com.dalvodor.lockscreen.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 利用android提供的Notification Listener收集QQ和微信的通知，
 * 注意要利用此特性本应用必须被授予通知使用权。
 */
@SuppressLint({ "Override", "NewApi" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    // Static and shared by every reader of getFilteredNotifications. Each pass clears and refills
    // it, so it reflects only the latest pass; below KitKat it is never filled.
    public static  List<StatusBarNotification> filteredNotifications = new ArrayList<StatusBarNotification>();
    public List<String> watchedPackages = new ArrayList<String>();
    // The key of the notification just posted: kept under a flashlight flag, it flashes the torch.
    private String postedKey;
    // Runs collectNotifications when message 0 arrives on the looper of the thread that created
    // the service; onCreate posts that message.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                collectNotifications();
                break;
            }

        }
    };

    public static List<StatusBarNotification> getFilteredNotifications() {
        return NotificationService.filteredNotifications;
    }

    // Acts only when WallpaperHelper.isPackageWhitelisted returns true for the context; otherwise
    // this service's component state is left alone.
    public static void start(Context context) {
        if (WallpaperHelper.isPackageWhitelisted(context)) {
            WallpaperHelper.resetComponentState(context, NotificationService.class);
        }
    }

    private void collectNotifications() {
        AlwaysService.start(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Clearing before fetching means a failed getActiveNotifications call, caught
                // below, leaves the list empty rather than stale.
                filteredNotifications.clear();
                StatusBarNotification[] allNotifications = this.getActiveNotifications();

                // The four flags are read once per pass, so a preference change shows on the next
                // posted or removed notification.
                boolean hasQQLucky = PreferenceHelper.getBoolean(this, //是否开启QQ闪光灯
                        "enable_qq_flashlight", false);
                boolean hasWXLucky = PreferenceHelper.getBoolean(this, //是否开启微信闪光灯
                        "enable_weixin_flashlight", false);
                boolean hasWXMoneyShow = PreferenceHelper.getBoolean(this, //是否显示微信红包
                        "enable_weixin_money_show", false);
                boolean hasQQMoneyShow = PreferenceHelper.getBoolean(this, //是否显示QQ红包
                        "enable_qq_money_show", false);

                for (int i = 0; i < allNotifications.length; i++) {
                    boolean isWechat = false;
                    boolean isQQ = false;
                    try {
                        StatusBarNotification notification = allNotifications[i];
                        isQQ = "com.tencent.mobileqq".equals(notification.getPackageName()); //是否是QQ
                        isWechat = "com.tencent.mm".equals(notification.getPackageName());//是否是微信
                        if (isQQ || isWechat) { //只收集QQ和微信的通知
                            String msg = notification.getNotification().extras.getCharSequence("android.text").toString();
                            if (!TextUtils.isEmpty(msg)) {
                                // The marker checks come first and exclude each other and the last
                                // branch: a text with a marker is kept only under its show flag
                                // and never reaches the flashlight branch, so it cannot trigger
                                // the alert.
                                if (msg.contains("[\u5fae\u4fe1\u7ea2\u5305]")) { //msg包含[微信红包]，
                                        if (isWechat && hasWXMoneyShow) {
                                            filteredNotifications.add(notification.clone());
                                        }
                                } else if (msg.contains("[QQ\u7ea2\u5305]")) { //msg包含[QQ红包],
                                        if (isQQ && hasQQMoneyShow) {
                                            filteredNotifications.add(notification.clone());
                                        }
                                } else if (isQQ && hasQQLucky || isWechat && hasWXLucky) {
                                        filteredNotifications.add(notification.clone());
                                        // postedKey is non-null only during onNotificationPosted,
                                        // so the alert fires for the notification just posted;
                                        // older ones still in the list don't re-trigger it.
                                        if (notification.getKey().equals(postedKey)) {
                                            LockNotificationManager.getInstance(this).alert();
                                        }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 通知没有文本时跳过
                    }
                }
            } catch (Exception fatalE) {
                // 无法获取当前通知时忽略
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Schedules a first pass 100 ms after creation; onListenerConnected also runs a pass, so
        // the list can be rebuilt twice at start-up.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(0), 100L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        AlwaysService.start(this);
        super.onListenerConnected();
        collectNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        AlwaysService.start(this);
        // Set before the pass and cleared right after it, so only this pass treats the new
        // notification as just posted.
        postedKey = sbn.getKey();
        collectNotifications();
        postedKey = null;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        AlwaysService.start(this);
        collectNotifications();
    }
}
