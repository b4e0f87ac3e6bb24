/*
 * Feeds fake active notifications to NotificationService and checks which of them end up in its
 * static filtered list, depending on preference flags. post registers a notification with the
 * service's shadow, flags writes preferences, and collected renders the list as " package:text"
 * entries. The list is static, so it is cleared before each test.
 */
package com.dalvodor.settings;

import static com.dalvodor.settings.Ui.*;
import static org.junit.Assert.*;

import android.app.*;
import android.os.Process;
import android.service.notification.*;
import com.dalvodor.lockscreen.service.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final String QQ = "com.tencent.mobileqq", WX = "com.tencent.mm";
    /**
     * Marker texts that stand for special messages of each app. Each is kept only under its own
     * show flag.
     */
    private static final String WX_PACKET = "[\u5fae\u4fe1\u7ea2\u5305]", QQ_PACKET = "[QQ\u7ea2\u5305]";
    private NotificationService service;

    @Before
    public void create() {
        // Cleared first, because the static list would otherwise carry entries over from an
        // earlier test.
        NotificationService.getFilteredNotifications().clear();
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    @Test
    public void collectsTheActiveQqNotificationsOnConnect() {
        flags(true, "enable_qq_flashlight");
        post(QQ, "hello");
        // A package that matches neither app is dropped, so only the QQ message appears.
        post("com.example.chat", "hello");
        service.onListenerConnected();
        assertEquals(" com.tencent.mobileqq:hello", collected());
    }

    @Test
    public void keepsOnlyWhatTheFlagsAskFor() {
        // Eight notifications: four texts from each app. With every flag off, none is kept.
        for (String text : new String[] {"hi", WX_PACKET, QQ_PACKET, ""}) {
            post(QQ, text);
            post(WX, text);
        }
        service.onListenerConnected();
        assertEquals("", collected());
        // A marked message needs its own show flag and package; the flashlight flags never keep it.
        flags(true, "enable_qq_flashlight", "enable_weixin_flashlight");
        // Only the first notification is passed, but both plain "hi" messages appear, so the list
        // is rebuilt from all active notifications. Empty texts and the marked texts are left out.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        assertEquals(" com.tencent.mobileqq:hi com.tencent.mm:hi", collected());
        flags(false, "enable_qq_flashlight", "enable_weixin_flashlight");
        flags(true, "enable_weixin_money_show", "enable_qq_money_show");
        // A removal also rebuilds the list. The order follows posting order: the WX marker was
        // posted before the QQ one. Markers posted under the other app's package are not kept.
        service.onNotificationRemoved(null);
        assertEquals(" com.tencent.mm:" + WX_PACKET + " com.tencent.mobileqq:" + QQ_PACKET, collected());
    }

    /**
     * Builds a notification whose "android.text" extra is the text. The same text is used as the
     * tag, and the user is this process's.
     */
    private void post(String pkg, String text) {
        Notification notification = new Notification();
        notification.extras.putCharSequence("android.text", text);
        Shadows.shadowOf(service).addActiveNotification(
                new StatusBarNotification(pkg, pkg, 0, text, 0, 0, notification, Process.myUserHandle(), null, 0));
    }

    private static void flags(boolean on, String... keys) {
        for (String key : keys) put(key, on);
    }

    /**
     * Returns "" for an empty list. Otherwise each entry is prefixed with a space.
     */
    private static String collected() {
        String result = "";
        for (StatusBarNotification sbn : NotificationService.getFilteredNotifications()) {
            result += " " + sbn.getPackageName() + ":" + sbn.getNotification().extras.getCharSequence("android.text");
        }
        return result;
    }
}
