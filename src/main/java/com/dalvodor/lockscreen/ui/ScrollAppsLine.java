/*
 * Builds the lock screen's horizontal row of app shortcut icons, followed by "add" placeholders.
 * The constructor calls refreshApps, which the first time builds a static default list: the
 * preferred packages, then system launcher apps whose labels match string resources. Each
 * layoutChildren reads the list from appStore and seeds it from those defaults when it is empty.
 * It then inflates one view per entry, tagged with the entry's index, and placeholders tagged -1.
 * onClick and onLongClick read that tag to pick the entry. The defaults and the add target are
 * static, so every instance shares them.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScrollAppsLine extends HorizontalScrollLine implements View.OnClickListener, View.OnLongClickListener {

    public static String selectedApp;

    private static ArrayList<String> defaultApps;

    /**
     * refreshApps appends this after the app's own package name to form addShortcutTarget.
     */
    private static String pickerActivityName = "@com.dalvodor.lockscreen.activity.AppPickerActivity";

    /**
     * Until refreshApps runs this holds only the suffix, and onClick compares entries against it.
     */
    private static String addShortcutTarget = pickerActivityName;

    /**
     * These come first in the defaults, in this order; layoutChildren keeps only those appStore
     * reports as available.
     */
    private static String preferredPackages[] = {
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.dianping.v1",
            "com.taobao.taobao"
    };

    /**
     * The text of these resources is compared with launcher labels in addLabeledApps.
     */
    private static final int defaultAppNameIds[] = {
            R.string.app_camera_name,
            R.string.app_calculator_name,
            R.string.app_settings_name
    };

    private ArrayList<String> shortcutPackages;

    private PackageManager packageManager;

    private AppListState appStore;

    public ScrollAppsLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.packageManager = context.getPackageManager();
        this.appStore = AppListState.getInstance(context);

        refreshApps(context, false);
    }

    /**
     * The constructor passes false, so the static defaults are built only by the first instance.
     * Later instances reuse them. With init true, the defaults are rebuilt and the store's list is
     * also cleared after loading.
     */
    private void refreshApps(Context context, boolean init) {
        if (init || defaultApps == null) {
            // Target used by the "add shortcut" placeholder
            addShortcutTarget = context.getPackageName() + pickerActivityName;

            AppListState.getInstance(context).load();

            // Get default app list
            defaultApps = new ArrayList<String>();
            for (int i = 0; i < preferredPackages.length; i++) {
                defaultApps.add(preferredPackages[i]);
            }

            // Load apps by label
            addLabeledApps(context, defaultAppNameIds);
        }

        if (init) {
            try {
                AppListState.getInstance(context).getApps().clear();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any exception, such as a missing resource, ends the scan silently and keeps whatever was
     * already appended to defaultApps.
     */
    private void addLabeledApps(Context context, int[] names) {
        try {
            String[] requestLabels = new String[names.length];
            for (int i = 0; i < requestLabels.length; i++) {
                requestLabels[i] = context.getResources().getString(names[i]);
            }

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
            // Sorting by display name puts label-matched defaults in alphabetical order, not in
            // the order of defaultAppNameIds.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

            if (apps != null) {
                for (ResolveInfo app : apps) {
                    // Only system apps, or updated system apps, can match a label.
                    if ((app.activityInfo.applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        CharSequence label = app.loadLabel(packageManager);
                        for (String rLabel : requestLabels) {
                            if (rLabel.equals(label)) {
                                // Each matching activity appends its package, so a package with
                                // two matching launcher entries is added twice.
                                defaultApps.add(app.activityInfo.packageName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void layoutChildren() {
        // The flag is consumed once: it is reset before reloading, so later layouts skip the
        // reload.
        if (PreferenceHelper.getBoolean(context, "update_apps", false)) {
            PreferenceHelper.putBoolean(context, "update_apps", false);
            appStore.load();
        }

        shortcutPackages = appStore.getApps();

        // Seeding example: if all four preferred packages are available, the loop stops at four
        // and no label-matched app is used. If only two are available, label matches fill the list
        // up to four.
        if (shortcutPackages.size() == 0) {
            for (int i = 0; i < defaultApps.size(); i++) {
                if (appStore.isAvailable(defaultApps.get(i))) {
                    shortcutPackages.add(defaultApps.get(i));
                }

                if (shortcutPackages.size() >= 4) {
                    break;
                }
            }

            appStore.save();
        }

        content = (ViewGroup) getChildAt(0);
        if (content != null) {
            // The row is rebuilt on every layout pass, so views always match the current list.
            content.removeAllViews();

            for (int i = 0; i < shortcutPackages.size(); i++) {
                View shortcut = View.inflate(context, R.layout.cc_app_shortcut, null);
                shortcut.setOnClickListener(this);
                shortcut.setOnLongClickListener(this);
                shortcut.setTag(Integer.valueOf(i));
                content.addView(shortcut);

                // If the package can't be resolved, the shortcut keeps the layout's default image.
                try {
                    String packageName = AppListState.toPackageName(shortcutPackages.get(i));
                    ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
                    ((ImageView) shortcut.findViewById(R.id.cp_app_icon)).setImageDrawable(app.loadIcon(packageManager));
                } catch (Exception e) {
                }
            }

            // Fill the line with "add" placeholders, at least one
            int remain = 5 - shortcutPackages.size();
            // Example: 3 shortcuts give 2 placeholders, 5 views in all; 6 shortcuts give -1,
            // raised to 1 placeholder.
            if (remain <= 0) {
                remain = 1;
            }

            for (int i = 0; i < remain; i++) {
                View shortcut = View.inflate(context, R.layout.cc_app_shortcut, null);
                shortcut.setOnClickListener(this);
                // Placeholders get no long-click listener, and the -1 tag sends their clicks to
                // addShortcutTarget.
                shortcut.setTag(Integer.valueOf(-1));
                content.addView(shortcut);

                ((ImageView) shortcut.findViewById(R.id.cp_image_bg)).setImageResource(R.drawable.cp_add_normal);
            }
        }

        super.layoutChildren();
    }

    @Override
    public void onClick(View view) {
        try {
            String app;
            if (((Integer) view.getTag()).intValue() >= 0) {
                app = shortcutPackages.get((Integer) view.getTag());
            } else {
                app = addShortcutTarget;
            }

            // The picker target launches only on Honeycomb or later; every other entry launches on
            // any version.
            if (!app.equals(addShortcutTarget) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                LockScreenActivity.launchApp(context, this, app, false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onLongClick(View view) {
        try {
            // Placeholder tags are negative, so they get no long-click action.
            if (((Integer) view.getTag()).intValue() >= 0) {
                LockScreenActivity.longClickApp(context, this, shortcutPackages.get(((Integer) view.getTag()).intValue()), false);
            }
        } catch (Exception e) {
        }
        // Consumed, so the view delivers no click when the touch ends.
        return true;
    }
}
