/*
 * The manager app's screens are tested here: the main screen with its rows, share notice and rate
 * prompts, then the app list with its guides, the questions, the ringtone and home pickers, app
 * startup and the launcher grid. Fake packages are registered through the shadow package manager
 * by resolve() and install(). Whether an app is installed decides if its row launches it or opens
 * its guide. start() builds an activity, runs the looper and drains the launches made on startup,
 * so click() and next() read only the intent that a test's own tap produced.
 */
package com.dalvodor.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.dalvodor.control.ControlCenterTest;
import com.dalvodor.control.activity.PermissionDialogActivity;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.activity.LockSettingsActivity;
import com.dalvodor.lockscreen.ui.LockScreenPage2;
import com.dalvodor.manager.activity.*;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.manager.util.AppInitializer;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ManagerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs the package and maps the given intent to a ResolveInfo carrying that label. The
     * activity and the package share one ApplicationInfo.
     */
    void resolve(String pkg, String label, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info.activityInfo.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Maps both the package-scoped and the unscoped launcher query, so either lookup finds the
     * app.
     */
    void install(String pkg, String label) {
        resolve(pkg, label, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
        resolve(pkg, label, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Taps the view, runs the looper and pops the next started activity, or null if none was
     * started.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int pref(String key) {
        return PreferenceHelper.getInt(app, key, 0);
    }

    @Test
    public void firstLaunchShowsVersionCoinsNoticeAndRowsOpenScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_code)).getText().toString());
        // The coins line is the label string followed by the number 2018.
        assertEquals(app.getString(R.string.main_current_coins) + 2018, ((TextView) activity.findViewById(R.id.adware_points)).getText().toString());
        assertEquals(View.VISIBLE, shown(activity, R.id.adware_notification));
        // Creating the main screen starts AlwaysService.
        assertEquals(AlwaysService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The permission request is posted with a delay, so one simulated second passes before it
        // is read. It carries type 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), permission.getComponent().getClassName());
        assertEquals(2, permission.getIntExtra("type", -1));

        Intent lock = click(activity, R.id.main_locker);
        assertEquals(LockSettingsActivity.class.getName(), lock.getComponent().getClassName());
        assertFalse(lock.getBooleanExtra("running_in_lockscreen", true));
        // selectedIndex is static and picks the entry the applist row acts on. It is set back to 0
        // at the end, so later tests start from entry 0.
        AppListActivity.selectedIndex = 2;
        activity.findViewById(R.id.main_applist).performClick();
        // While the app is not installed, the row opens the guide for entry 2. Once it is
        // installed, the same row launches the package.
        assertEquals(GuideActivity.class.getName() + 2, next());
        install(AppListActivity.packageNames[2], "App");
        assertEquals(AppListActivity.packageNames[2], click(activity, R.id.main_applist).getPackage());
        AppListActivity.selectedIndex = 0;
    }

    @Test
    public void shareNoticeAppearsAtMostOnceAnHour() {
        PreferenceHelper.putInt(app, "show_share_dialog", 1);
        long now = System.currentTimeMillis();
        // A notice time ten minutes ahead keeps the notice hidden. Moving that time just into the
        // past and resuming shows the notice.
        PreferenceHelper.putLong(app, "share_notification_time", now + 10 * 60 * 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, shown(controller.get(), R.id.adware_notification));
        PreferenceHelper.putLong(app, "share_notification_time", now - 1);
        controller.pause().resume();
        assertEquals(View.VISIBLE, shown(controller.get(), R.id.adware_notification));
        long next = PreferenceHelper.getLong(app, "share_notification_time", 0);
        // Showing the notice sets the next notice time about an hour ahead. The one-minute window
        // allows for the time the test takes to run.
        assertTrue(next >= now + 60 * 60 * 1000 && next < now + 61 * 60 * 1000);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseRateStatesStepToTheRateDialogOnce() {
        PreferenceHelper.putInt(app, "show_share_dialog", 1);
        // One start moves the share state from 1 to 2.
        start(MainActivity.class, null);
        assertEquals(2, pref("show_share_dialog"));
        // state 3: one launch in ten moves to 4
        PreferenceHelper.putInt(app, "show_share_dialog", 3);
        // Up to 200 creates are tried. The chance that all of them stay at 3 is 0.9^200, about 7
        // in 10^10.
        for (int i = 0; i < 200 && pref("show_share_dialog") == 3; i++)
            Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(4, pref("show_share_dialog"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.simple_rate_dialog_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apk.hiapk.com", shadowOf(app).getNextStartedActivity().getData().getHost());
        // State 4 shows no dialog on a later start.
        ShadowDialog.reset();
        start(MainActivity.class, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensTheMarketAppsFoundElseThePlayStorePage() {
        MainActivity activity = start(MainActivity.class, null);
        // With no market app resolving, rating opens the Play Store web page.
        assertEquals("play.google.com", click(activity, R.id.setting_rate).getData().getHost());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // Two packages resolve market links here. Rating targets com.android.vending directly and
        // leaves the other package aside.
        resolve("com.android.vending", null, market);
        resolve("com.example.notamarket", null, market);
        assertEquals("com.android.vending", click(activity, R.id.setting_rate).getPackage());
        // A second market package turns the launch into a chooser with exactly one extra initial
        // intent.
        resolve("com.qihoo.appstore", null, market);
        Intent chooser = click(activity, R.id.setting_rate);
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-xxhdpi")
    public void wideScreenShowsUninstallWhichAsksAndCloses() {
        // The wide-screen layout shows the uninstall row. Tapping it sends a package URI for this
        // app and finishes the screen.
        MainActivity activity = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, shown(activity, R.id.setting_uninstall_layout));
        assertEquals("package:" + app.getPackageName(), click(activity, R.id.setting_uninstall).getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the activity up to visible, runs the looper and drains startup launches, so later
     * reads see only what the test itself caused.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return activity;
    }

    /**
     * An explicit intent gives its class name plus the index extra, or -1 when the extra is
     * absent, so a guide for entry 2 reads "GuideActivity2" after the package prefix. An implicit
     * intent gives its action.
     */
    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() + intent.getIntExtra("index", -1) : intent.getAction();
    }

    /**
     * Reads the resource id that the ImageView's drawable was made from.
     */
    private static int res(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appListRowsLaunchInstalledAppsElseOpenTheirGuide() {
        install(AppListActivity.packageNames[3], "App");
        ListView list = (ListView) start(AppListActivity.class, null).findViewById(R.id.app_list);
        // The list has four rows. Row 1's app is not installed, so it opens a guide with index 1.
        // Row 3's app is installed, so it is launched.
        assertEquals(4, list.getChildCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(GuideActivity.class.getName() + 1, next());
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(AppListActivity.packageNames[3], shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void guideShowsTheAppsPagesDotsFollowAndBackMovesForward() {
        GuideActivity activity = start(GuideActivity.class, new Intent().putExtra("index", 2));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.point_layout);
        // Pager children are read by position: child 1 shows entry 2's first image, and child 0
        // shows its second image.
        assertEquals(R.drawable.app_image_qqyd1, res(pager.getChildAt(1).findViewById(R.id.app_image)));
        assertEquals(R.drawable.app_image_qqyd2, res(pager.getChildAt(0).findViewById(R.id.app_image)));
        // A dot jumps to its page, and the dot of the current page is disabled.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(dots.getChildAt(2).isEnabled());
        dots.getChildAt(0).performClick();
        // Back moves forward one page: first from page 0 to page 1, then to the last page without
        // finishing. Back on the last page finishes the guide.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(dots.getChildAt(1).isEnabled());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Without an index, the close button finishes the guide.
        GuideActivity closed = start(GuideActivity.class, null);
        closed.findViewById(R.id.close_guide).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void questionsAreNumberedWithTheirAnswersAndBackReturnsToMain() {
        QuestionsActivity activity = start(QuestionsActivity.class, null);
        String[] array = app.getResources().getStringArray(R.array.question_arrays);
        View row = ((ViewGroup) activity.findViewById(R.id.questions_list)).getChildAt(1);
        // The array holds questions and answers in turns. Row 1 shows "2" before array[2], with
        // array[3] as its answer.
        assertEquals("2" + array[2], ((TextView) row.findViewById(R.id.question)).getText().toString());
        assertEquals(array[3], ((TextView) row.findViewById(R.id.answer)).getText().toString());
        activity.findViewById(R.id.selector_back_button).performClick();
        // Back starts MainActivity with no index extra and finishes this screen.
        assertEquals(MainActivity.class.getName() + -1, next());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedRingtoneBecomesDefaultAndHomePickerAsksForHome() {
        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        // The ringtone screen asks for a pick at once. The picked URI becomes the system ringtone,
        // and the screen then finishes.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(activity.isFinishing());

        // When this app is the default home, the home picker finishes and opens the home settings.
        assertTrue(HomePickerActivity.isDefaultHome(app));
        assertTrue(Robolectric.buildActivity(HomePickerActivity.class).setup().get().isFinishing());
        assertEquals(Settings.ACTION_HOME_SETTINGS, next());
    }

    @Test
    public void appStartPreloadsTonesAndTypefacesAndStartsTheService() throws Exception {
        // Clears statics left by earlier starts, so the preload can be seen filling them again.
        ControlCenterTest.resetStatics();
        LockScreenActivity.soundPool = null;
        LockScreenPage2.timeTypeface = null;
        while (shadowOf(app).getNextStartedService() != null) ;
        // AsyncTasks run inline on the calling thread, so preloading has finished when start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        AppInitializer.start(app);
        assertEquals(AlwaysService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Ten tone ids are loaded, along with the clock typeface.
        assertEquals(10, LockScreenActivity.soundIds.length);
        assertNotNull(LockScreenPage2.timeTypeface);
    }

    @Test
    public void launcherHidesOwnEntryAndGivesShortcutsLabelsAndIcons() {
        install("com.example.camera", app.getString(R.string.camera_shortcut_name));
        int wallpaper = WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        // The grid is the content view's first child, and each cell holds an icon followed by a
        // label.
        ViewGroup grid = (ViewGroup) ((ViewGroup) start(Launcher.class, null).findViewById(android.R.id.content)).getChildAt(0);
        Map<String, Integer> icons = new HashMap<String, Integer>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            icons.put(((TextView) cell.getChildAt(1)).getText().toString(), res(cell.getChildAt(0)));
        }
        // The app's own entry is left out, and the exit and camera shortcuts get their mipmap
        // icons.
        assertFalse(icons.containsKey(app.getString(R.string.application_name)));
        assertEquals(R.mipmap.exit_shortcut, (int) icons.get(app.getString(R.string.exit_shortcut_name)));
        assertEquals(R.mipmap.camera_shortcut, (int) icons.get(app.getString(R.string.camera_shortcut_name)));
        // Starting the launcher changes the system wallpaper id.
        assertTrue(WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM) != wallpaper);
    }
}
