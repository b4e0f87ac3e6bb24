/*
 * Robolectric drives the lock-screen activity here much as a person would: it swipes the pager,
 * types on the PIN pad, taps counts, notifications, app cells, panel buttons and news cards, and
 * then checks which intent was started. start() builds the activity with the launch extra and
 * idle() lets its posted work run before any assertion. Most tests set preferences first through
 * pref(), and the state they set decides which page opens and whether an action waits for the PIN.
 * Providers fakes the call-log and SMS content over one shared in-memory SQLite database.
 */
package com.dalvodor.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.service.NotificationService;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.lockscreen.ui.ScrollAppsLine;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.third.blur.BlurredBackgroundView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The lock screen as a user meets it: started by the service, its pages, PIN pad, apps line and news. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Serves both authorities from one static database: an authority of exactly "sms" reads table
     * sms, and any other authority reads calls. The selection, its arguments and the sort order
     * pass through unchanged. db must be set before the first query, or query throws a
     * NullPointerException. Inserts, updates and deletes change nothing.
     */
    public static class Providers extends ContentProvider {
        static SQLiteDatabase db;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return db.query("sms".equals(uri.getAuthority()) ? "sms" : "calls", p, s, a, null, null, o);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    /**
     * Static fields on the activity, the notification service and the app-list singleton keep
     * their values from one test to the next, so each is put back here. A recent lastCallCheckTime
     * left over from another test, for example, would make every launch finish at once.
     */
    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LockScreenActivity.isResumed = false;
        LockScreenActivity.lastCallCheckTime = 0;
        LockScreenActivity.cachedCity = null;
        NotificationService.filteredNotifications.clear();
        LockRulesTest.clearStatic(com.dalvodor.lockscreen.ui.AppListState.class, "instance");
    }

    /**
     * Moves the main looper's clock forward by two seconds, which also runs delayed posts and not
     * only tasks that are already due. Page changes and unlock steps have therefore finished
     * before a test asserts.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Chooses the setter by runtime type. A value that is neither Boolean nor Long must be a
     * String, or the cast throws.
     */
    private void pref(String key, Object value) {
        if (value instanceof Boolean) PreferenceHelper.putBoolean(app, key, (Boolean) value);
        else if (value instanceof Long) PreferenceHelper.putLong(app, key, (Long) value);
        else PreferenceHelper.putString(app, key, (String) value);
    }

    /**
     * The extra marks a real lock launch. Without it the activity finishes and opens the launcher
     * instead, as the first test shows.
     */
    private Activity start() {
        Intent intent = new Intent(app, LockScreenActivity.class).putExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, true);
        Activity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    /**
     * Returns null when the view is not VISIBLE, so comparing the result with a string also checks
     * that the view is shown. The id must name a TextView.
     */
    private static String text(Activity a, int id) {
        View view = a.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.lock_pager);
    }

    private static int page(Activity a) {
        return pager(a).getCurrentItem();
    }

    /**
     * Each call pops one intent from the shadow's queue, so a second call reads the next launch,
     * and null means nothing more was started.
     */
    private Intent started() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /**
     * Keys num_0 to num_9 need not show their own digit, so each wanted digit is matched against
     * the key labels. On a shuffled pad, "1299" clicks whichever key reads 1, then the one reading
     * 2, then the one reading 9 twice. A digit that no key shows is skipped without error.
     */
    private static void typePin(Activity a, String digits) {
        for (char d : digits.toCharArray()) {
            for (int i = 0; i < 10; i++) {
                TextView key = a.findViewById(a.getResources().getIdentifier("num_" + i, "id", a.getPackageName()));
                if (key.getText().toString().equals(String.valueOf(d))) {
                    key.performClick();
                    break;
                }
            }
        }
        idle();
    }

    @Test
    public void screenOffStartsLockScreenOnHomePage() {
        // Creating the service registers its screen receiver. The launches it makes while starting
        // are drained, so started() then sees only the screen-off launch.
        Robolectric.buildService(AlwaysService.class).create();
        while (started() != null) ;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent intent = started();
        assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().visible().get();
        idle();
        // Page 1 is the clock page, and page 0 holds the PIN pad or the unlock view.
        assertEquals(1, page(a));
        assertFalse(text(a, R.id.lock_time).isEmpty());
        // Without the extra it opens the launcher; during a call it finishes at once.
        Activity plain = Robolectric.buildActivity(LockScreenActivity.class).create().get();
        assertTrue(plain.isFinishing());
        assertEquals("com.android.launcher3.Launcher", started().getComponent().getClassName());
        // A call check stamped with the current time makes even a proper lock launch finish
        // straight away.
        LockScreenActivity.lastCallCheckTime = System.currentTimeMillis();
        assertTrue(start().isFinishing());
    }

    @Test
    public void homePageShowsCountsAndTapsWaitForThePin() {
        Providers.db = SQLiteDatabase.create(null);
        Providers.db.execSQL("create table calls(type int, new int, date int)");
        Providers.db.execSQL("create table sms(type int, read int)");
        // Only call rows with type 3 and new 1 count as missed, which gives 2. In sms, only the
        // type-1 row with read 0 counts, which gives 1.
        Providers.db.execSQL("insert into calls values (3, 1, 1), (3, 1, 2), (1, 1, 3), (3, 0, 4)");
        Providers.db.execSQL("insert into sms values (1, 0), (1, 1), (2, 0)");
        for (String authority : new String[] {"call_log", "sms"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(Providers.class).create(info);
        }
        pref("show_guide_time1", System.currentTimeMillis() - 2 * 3600 * 1000L);
        pref("enable_lock_pin", true);
        pref("lock_pin_password", "1234");
        Notification n = new Notification.Builder(app).setContentText("hi")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent("test.CHAT"), PendingIntent.FLAG_IMMUTABLE)).build();
        // This notification's content intent is the action the second half of the test expects
        // once the PIN is typed.
        NotificationService.filteredNotifications.add(new StatusBarNotification("com.tencent.mm", "", 1, null, 0, 0, 0, n, UserHandle.SYSTEM, 0));
        LockScreenActivity.cachedCity = "Hangzhou";
        Activity a = start();
        assertEquals("Missed calls: 2", text(a, R.id.lock_missed_call));
        assertEquals("Unread messages: 1", text(a, R.id.lock_unread_sms));
        assertEquals("Hangzhou", text(a, R.id.lock_city));
        // With a PIN set, tapping a count does not open anything at once. The pager moves to the
        // PIN page, and the launch waits until the right PIN is entered.
        a.findViewById(R.id.lock_unread_sms).performClick();
        idle();
        assertEquals(0, page(a));
        typePin(a, "1234");
        assertTrue(a.isFinishing());
        assertEquals("vnd.android-dir/mms-sms", started().getType());

        // This is a fresh activity. Tapping its first notification row holds back that
        // notification's own content intent in the same way.
        Activity b = start();
        ((ViewGroup) b.findViewById(R.id.lock_notification_list)).getChildAt(0).performClick();
        idle();
        assertEquals(0, page(b));
        typePin(b, "1234");
        assertEquals("test.CHAT", started().getAction());
    }

    @Test
    public void pinPadChecksThePin() {
        // With slide off and the PIN on, the screen opens straight on the PIN page.
        pref("enable_lock_pin", true);
        pref("lock_pin_password", "1234");
        pref("enable_key_slide", false);
        pref("enable_key_random", true);
        Activity a = start();
        assertEquals(0, page(a));
        // A wrong four-digit entry shows the wrong_pin prompt and keeps the activity open. The
        // entry is also emptied: two new digits and one delete leave a single dot.
        typePin(a, "1299");
        assertEquals(app.getString(R.string.wrong_pin), text(a, R.id.lock_pin_prompt));
        assertFalse(a.isFinishing());
        typePin(a, "19");
        a.findViewById(R.id.lock_pin_delete).performClick();
        assertEquals("\u25CF", text(a, R.id.lock_pin_dots));
        a.findViewById(R.id.lock_pin_delete).performClick();
        // The second delete empties the field, so the correct PIN is read on its own and finishes
        // the activity.
        typePin(a, "1234");
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockPageWithoutPinUnlocksAndFingerprintScans() {
        // With no PIN and no fingerprint, moving to page 0 is enough to unlock.
        Activity a = start();
        pager(a).setCurrentItem(0);
        idle();
        assertTrue(a.isFinishing());

        pref("enable_lock_finger", true);
        Activity b = start();
        // The blurred background has alpha 0 on the clock page. It becomes fully opaque once page
        // 0 is reached with fingerprint unlock on.
        BlurredBackgroundView blur = find(b.getWindow().getDecorView(), BlurredBackgroundView.class);
        assertEquals(0f, blur.getAlpha(), 0f);
        pager(b).setCurrentItem(0);
        idle();
        assertFalse(b.isFinishing());
        assertEquals(1f, blur.getAlpha(), 0f);
        b.findViewById(R.id.lock_finger_image).performLongClick();
        idle();
        assertTrue(b.isFinishing());
    }

    /**
     * Maps both the package-scoped and the unscoped launcher query to the package's Main activity,
     * so code that asks either way finds the app.
     */
    private void install(String pkg) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = pkg;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = activity.applicationInfo;
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolve(activity));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve(activity));
    }

    private static ResolveInfo resolve(ActivityInfo activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        return info;
    }

    /**
     * A depth-first search that tests a view before its children and returns the first match, or
     * null when there is none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The apps line is added after background work, so this loop sleeps in real time and runs the
     * looper for up to 600 rounds of 100 ms, about a minute. If the line never appears, the final
     * find returns null and getChildAt throws. The method returns the line's first child, whose
     * children are the app cells.
     */
    private ViewGroup waitForAppsLine(Activity a) throws Exception {
        for (int i = 0; i < 600 && find(a.getWindow().getDecorView(), ScrollAppsLine.class) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return (ViewGroup) find(a.getWindow().getDecorView(), ScrollAppsLine.class).getChildAt(0);
    }

    @Test
    public void appsLineLaunchesAfterThePin() throws Exception {
        install("com.tencent.mm");
        pref("lock_apps_list", "");
        pref("enable_lock_pin", true);
        pref("lock_pin_password", "1234");
        Activity a = start();
        ViewGroup line = waitForAppsLine(a);
        // An empty list preference still yields five cells, and the second cell carries tag -1.
        assertEquals(5, line.getChildCount());
        assertEquals(-1, line.getChildAt(1).getTag());
        // Tapping an app sends the pager to the PIN page and starts nothing. Once the PIN is
        // right, the package is launched and the lock screen finishes.
        line.getChildAt(0).performClick();
        idle();
        assertEquals(0, page(a));
        assertEquals(null, started());
        typePin(a, "1234");
        assertEquals("com.tencent.mm", started().getPackage());
        assertTrue(a.isFinishing());
    }

    @Test
    public void appsLineLongPressOpensTheDetailsAfterThePinAndAMissingAppKeepsTheDefaultIcon() throws Exception {
        install("com.tencent.mm");
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.tencent.mm", null));
        // The details intent must resolve, or starting it would find no activity.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, resolve(new ActivityInfo()));
        pref("lock_apps_list", "com.tencent.mm,com.gone.app");
        pref("enable_lock_pin", true);
        pref("lock_pin_password", "1234");
        Activity a = start();
        ViewGroup line = waitForAppsLine(a);
        // The list names one installed package and one missing package. The second cell gets tag 1
        // and still shows an icon drawable.
        assertEquals(1, line.getChildAt(1).getTag());
        assertTrue(((ImageView) line.getChildAt(1).findViewById(R.id.cp_app_icon)).getDrawable() != null);
        // A down and an up that share one down time, with two simulated seconds between them, form
        // a long press rather than a tap.
        long t = SystemClock.uptimeMillis();
        line.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        line.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        typePin(a, "1234");
        assertEquals(details.getAction(), started().getAction());
        // The details screen is the only launch, so the long press did not also start the app.
        assertEquals(null, started());
    }

    @Test
    public void panelSettingsToggleUnlocksAndOpensTheSettings() throws Exception {
        // Clearing the panel singleton makes getInstance build a new one for this activity.
        LockRulesTest.clearStatic(LockScreenPanelHelper.class, "instance");
        Activity a = start();
        LockScreenPanelHelper.getInstance(app).getButton(8).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void newsCardOpensFloatingPageAndBackReturnsHome() throws Exception {
        // Port 0 takes any free port, and the base URL is built from the port that was assigned.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/news", exchange -> {
            // Returns a single card whose url points back at this server and whose image is empty.
            byte[] body = ("[{\"title\":\"Park\",\"url\":\"" + base + "/page\",\"image\":\"\"}]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            pref("server_url", base);
            Activity a = start();
            ListView list = a.findViewById(R.id.lock_news_list);
            // Waits up to about a minute for the background request to fill the card list.
            for (int i = 0; i < 600 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(100);
                idle();
            }
            ViewPager pager = pager(a);
            // Page 2 is the news page, and the pager stays there because a card exists.
            pager.setCurrentItem(2);
            idle();
            assertEquals(2, pager.getCurrentItem());
            // A freshly built row view for position 0 is clicked. This opens the floating web view
            // on that card's url.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            idle();
            View web = (View) a.findViewById(R.id.layout_weather_float_web_content).getParent();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(base + "/page", Shadows.shadowOf((android.webkit.WebView) a.findViewById(R.id.wv_weather_float)).getLastLoadedUrl());
            a.findViewById(R.id.btn_weather_float_close).performClick();
            idle();
            assertEquals(View.GONE, web.getVisibility());
            // Back from the news page returns the pager to the clock page.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle();
            assertEquals(1, pager.getCurrentItem());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it bound.
            server.stop(0);
        }
        // With no cards the pager returns home.
        pref("server_url", "http://127.0.0.1:1");
        Activity b = start();
        pager(b).setCurrentItem(2);
        idle();
        assertEquals(1, page(b));
    }

    @Test
    public void homeKeyWithAnotherHomeAsksForTheHomeApp() {
        Activity a = start();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        // This app's home entry is removed and another package is registered as home.
        pm.removeResolveInfosForIntent(home, app.getPackageName());
        ActivityInfo other = new ActivityInfo();
        other.packageName = "com.other.home";
        other.name = "Home";
        pm.addResolveInfoForIntent(home, resolve(other));
        // A close-dialogs broadcast with reason homekey leads the activity to show a toast and
        // open the home settings.
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("To use the home key"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
    }
}
