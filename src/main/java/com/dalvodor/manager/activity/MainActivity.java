/*
 * Home screen of the manager: it shows the version and a coins label, starts AlwaysService, and
 * routes taps on menu views to other screens through onMenuClick. A preference-driven prompt
 * sequence runs on the int preference "show_share_dialog". updateSettingsRows moves it from 0 to
 * 1. For Chinese locales, onCreate moves it from 1 to 2, and with random chances from 2 to 3 and
 * from 3 to 4, showing RateDialog on reaching 4. onResume repeats the coins and settings-row
 * refresh so both are current after returning from other screens.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dalvodor.control.activity.ControlSettingsActivity;
import com.dalvodor.control.activity.PermissionsActivity;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockSettingsActivity;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.manager.ui.BaseDialog;
import com.dalvodor.manager.ui.SettingRow;
import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.ui.WallpaperStore;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * True when this launch's prompt sequence counts as having shown something; it then suppresses
     * the delayed permission dialog.
     */
    private boolean dialogShown;

    private static String hiapkUrl = "http://apk.hiapk.com/appinfo/com.dalvodor.wallpaper";
    private static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.dalvodor.wallpaper.sb";
    /**
     * Store packages accepted when resolving the market link; openMarket offers only matching
     * resolvers, in the order the system returns them.
     */
    private static String[] marketPackages = {"com.tencent.android.qqdownloader", "com.wandoujia.phoenix2", "com.mumayi.market.ui",
            "com.qihoo.appstore", "com.android.vending", "com.hiapk.marketpho", "com.baidu.appsearch", "com.dragon.android.pandaspace"};

    /**
     * Runs from both onCreate and onResume, so every step here must tolerate repeating on the same
     * screen.
     */
    private void updateSettingsRows() {
        findViewById(R.id.setting_share_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.setting_recommand_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_rate_layout).setVisibility(View.VISIBLE);

        long now = System.currentTimeMillis();

        // State 0 moves to 1 only after more than 120000 ms (two minutes) since "banner_time"; a
        // missing banner_time reads as 0, which always counts as long ago.
        if(PreferenceHelper.getInt(this, "show_share_dialog", 0) == 0
                && (now - PreferenceHelper.getLong(this, "banner_time", 0L) > 120 * 1000)){
            PreferenceHelper.putInt(this, "show_share_dialog", 1);
        }else if(findViewById(R.id.setting_share_layout).getVisibility() == View.VISIBLE){
            if(now > PreferenceHelper.getLong(this, "share_notification_time", 0L)){
                // The stored value is the next time the notification may appear, e.g. now +
                // 3600000 ms, which limits it to once per hour.
                PreferenceHelper.putLong(this, "share_notification_time", now + 60 * 60 * 1000);
                TextView adTV = (TextView)findViewById(R.id.adware_notification_text);
                adTV.setText(getResources().getText(R.string.adware_notification));
                findViewById(R.id.adware_notification).setVisibility(View.VISIBLE);
            }
        }

        int width = WallpaperHelper.getScreenWidth(this);
        // Only screens wider than 1080 pixels show the uninstall row; nothing here hides it again.
        if(width > 1080) {
            findViewById(R.id.setting_uninstall_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips a null activity; otherwise the label becomes the resource string with the fixed number
     * 2018 appended as text.
     */
    public static void showCoins(Activity activity) {
        if (activity != null) {
            TextView coins = (TextView) activity.findViewById(R.id.adware_points);
            coins.setText(activity.getResources().getString(R.string.main_current_coins)
                    + 2018);
        }
    }

    public static void openMarket(Context context) {
        if (marketPackages.length != 0) {
            String MY_MARKET_URL = "market://details?id=" + context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MY_MARKET_URL));
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            List<Intent> intentList = new ArrayList<Intent>();
            for (ResolveInfo info : list) {
                String pck = info.activityInfo.packageName;
                for (String pkg : marketPackages) {
                    if (pck.equals(pkg)) {
                        Intent marketIntent = new Intent(intent);
                        marketIntent.setPackage(pck);
                        intentList.add(marketIntent);
                        break;
                    }
                }
            }

            // With three matches, the first becomes EXTRA_INTENT and the other two
            // EXTRA_INITIAL_INTENTS; removing the first before toArray keeps it from being listed
            // twice.
            if (intentList.size() > 1) {
                Intent targetIntent = new Intent("android.intent.action.CHOOSER");
                targetIntent.putExtra(Intent.EXTRA_INTENT, intentList.get(0));
                intentList.remove(0);
                targetIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));
                context.startActivity(targetIntent);
                return;
            } else if (intentList.size() == 1) {
                context.startActivity(intentList.get(0));
                return;
            }
        }

        // Reached when no listed store handles the link; this fallback uses isChineseLanguage, not
        // the isChineseLocale check in onCreate.
        if (WallpaperHelper.isChineseLanguage(context)) {
            if (hiapkUrl != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hiapkUrl)));
            }
        } else {
            if (playStoreUrl != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
            }
        }
    }

    /**
     * Asks the system to uninstall this package and finishes this screen right after starting the
     * request.
     */
    private void uninstallApp() {
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        TextView versionCodText = (TextView) findViewById(R.id.version_code);
        versionCodText.setText(WallpaperHelper.getAppVersionName(MainActivity.this));
        findViewById(R.id.selector_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Started every time this screen is created.
        AlwaysService.start(this);
        updateSettingsRows();

        showCoins(this);

        // Only Chinese locales run the prompt sequence; elsewhere the state stays where
        // updateSettingsRows left it.
        if (WallpaperHelper.isChineseLocale(this)) {
            // "show_share_dialog" steps through states 1..4; the rate dialog is shown at most once
            int showDialog = PreferenceHelper.getInt(this, "show_share_dialog", 0);
            if (showDialog == 1){
                // Math.random() returns a value in [0, 1), so this passes about 32% of the time.
                if(Math.random() > 0.68) {
                    PreferenceHelper.putInt(this, "show_share_dialog", 2);
                }
                // Every path through this branch writes state 2, so state 1 lasts a single launch,
                // and ask_root_permission ends up true as well.
                if (!PreferenceHelper.getBoolean(this, "ask_root_permission", false)) {
                    if (2 == PreferenceHelper.getInt(this, "show_share_dialog", 0)) {
                        PreferenceHelper.putBoolean(this, "ask_root_permission", true);
                    }
                    PreferenceHelper.putInt(this, "show_share_dialog", 2);
                    PreferenceHelper.putBoolean(this, "ask_root_permission", true);
                } else{
                    PreferenceHelper.putInt(this, "show_share_dialog", 2);
                }
            } else if(showDialog == 2){
                // State 2 waits for more than 360000 ms (six minutes) since banner_time; passing
                // that check marks dialogShown even when the random step to 3 fails.
                if(System.currentTimeMillis() - PreferenceHelper.getLong(this, "banner_time", 0L) > 6 * 60 * 1000){
                    if(Math.random() > 0.68) {
                        PreferenceHelper.putInt(this, "show_share_dialog", 3);
                    }
                    dialogShown = true;
                }
            } else if(showDialog == 3){
                // About a 10% chance per launch; state 4 is stored before the dialog is built.
                if(Math.random() > 0.9) {
                    PreferenceHelper.putInt(this, "show_share_dialog", 4);
                    dialogShown = true;
                    new RateDialog(this).showRateContent();
                }
            }
        }
        CacheManager.refresh(this, false);
        SettingRow questionsRow = (SettingRow) findViewById(R.id.setting_questions);
        questionsRow.setVisibility(View.VISIBLE);

        // The permission prompt needs enable_lockscreen (default true), no prompt this launch and
        // call_notification_read still false; the flag is set before posting, making the prompt
        // one-time.
        if(!dialogShown && PreferenceHelper.getBoolean(this, "enable_lockscreen", true)){
            boolean hasShownCallNotification = PreferenceHelper.getBoolean(this, "call_notification_read", false);
            PreferenceHelper.getBoolean(this, "call_disable_none_locker", false);
            if(!hasShownCallNotification) {
                PreferenceHelper.putBoolean(this, "call_notification_read", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Runs one second later on the looper of the thread creating the Handler, here
                    // the UI thread; any exception from opening the permission dialog is
                    // swallowed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PermissionsActivity.startPermissionDialog(MainActivity.this, 2);
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Public with a single View parameter so layout XML can name it as an onClick handler; unknown
     * ids do nothing.
     */
    public void onMenuClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.main_wallpaper:
                startActivity(new Intent(this, WallpaperStore.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
            case R.id.main_ringingtone:
                startActivity(new Intent(this, RingtoneActivity.class));
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
            case R.id.main_control:
                Intent intent = new Intent(this, ControlSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
            case R.id.main_locker:
                Intent lockScreenIntent = new Intent(this, LockSettingsActivity.class);
                lockScreenIntent.putExtra("running_in_lockscreen", false);
                startActivity(lockScreenIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
            case R.id.main_applist:
                // Uses AppListActivity.selectedIndex instead of a tapped row, then makes the same
                // installed-or-guide choice as the app list.
                boolean isInstalled = WallpaperHelper.isPackageInstalled(this, AppListActivity.packageNames[AppListActivity.selectedIndex]);
                if(isInstalled)
                    WallpaperHelper.launchApp(this, AppListActivity.packageNames[AppListActivity.selectedIndex]);
                else {
                    Intent guideIntent = new Intent(this, GuideActivity.class);
                    guideIntent.putExtra("index",AppListActivity.selectedIndex);
                    startActivity(guideIntent);
                }
                break;
            case R.id.setting_rate:
                openMarket(this);
                break;
            case R.id.setting_questions:
                Intent intent1 = new Intent(this, QuestionsActivity.class);
                startActivity(intent1);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                break;
            case R.id.setting_uninstall:
                uninstallApp();
                break;
            default:
                break;
        }
    }

    /**
     * onResume follows onCreate, so on first start both refreshes run twice, with onCreate's
     * prompt steps in between.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showCoins(this);
        updateSettingsRows();
    }

    /**
     * The positive button opens the store through openMarket with the context the dialog was built
     * with; the negative button has no listener.
     */
    public static class RateDialog extends BaseDialog {

        private Context dialogContext;

        public RateDialog(Context context) {
            super(context, R.style.DialogTransparent, R.string.simple_rate_dialog_title);
            dialogContext = context;
            setPositiveButton(R.string.dialog_rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    MainActivity.openMarket(dialogContext);
                }
            });
            setNegativeButton(R.string.dialog_no, null);
        }

        /**
         * The content text is resolved from the stored context each time this is called.
         */
        public void showRateContent() {
            showMessage(dialogContext.getResources().getString(R.string.simple_rate_dialog_content));
        }
    }


}
