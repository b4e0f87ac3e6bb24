/*
 * Runs one scripted session of the app under Robolectric and reports what ends up on screen. start
 * reads the system properties in a fixed order: intent extras, then preferences committed before
 * anything launches, then fake installed apps, then the launch, an optional broadcast and the
 * clicks. After each step follow advances time through idle, swaps in a controller for any
 * activity of this package that was started, and tears down a screen that finished. idle also
 * builds the services that were started, recording their names in services so each is created
 * once. The final screen's texts, dialog and toast are printed, and shot draws its view tree into
 * a PNG.
 */
package com.dalvodor.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): starts an activity as Android would, optionally sends a broadcast and
 * clicks views by id name, following the activities they start, then prints the texts on screen and
 * writes target/screen.png. Properties: activity (class name, MainActivity by default), extra
 * (key=value,... booleans and ints parsed), pref (stored preferences key=value,...: true/false, i:int,
 * l:long, else a string; a comma not followed by key= stays in the value), install (packages of
 * launchable apps to install), broadcast (an action), click (id names, comma separated).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    /**
     * Class names of services already created; shared by every idle call in the run, so a service
     * started again is not built a second time.
     */
    private static final Set<String> services = new HashSet<>();

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The package part of the component is fixed; only the class comes from the activity
        // property, and launch loads that class by name.
        intent.setComponent(new ComponentName("com.dalvodor.launcher",
                System.getProperty("activity", "com.dalvodor.manager.activity.MainActivity")));
        // An empty property splits into one empty string, which has no = and is skipped. For
        // a=true,n=-3,s=x the intent gets boolean a true, int n -3 and string s x; 1.5 stays a
        // string, and a number too large for an int fails the run in Integer.parseInt.
        for (String pair : System.getProperty("extra", "").split(",")) {
            if (pair.contains("=")) {
                // Split at the first =, so a value may itself contain =.
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
                else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
                else intent.putExtra(key, value);
            }
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Splits only at commas followed by a key and =, so a comma inside a value stays:
        // a=x,y,b=i:3 gives a the string x,y and b the int 3.
        for (String pair : System.getProperty("pref", "").split(",(?=[^,=]+=)")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) prefs.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.startsWith("i:")) prefs.putInt(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("l:")) prefs.putLong(key, Long.parseLong(value.substring(2)));
            else prefs.putString(key, value);
        }
        // commit writes synchronously, so the activity already reads these values when it is
        // created.
        prefs.commit();
        // Installed before the launch so the first screen finds these apps when it queries the
        // package manager.
        for (String pkg : System.getProperty("install", "").split(",")) {
            if (!pkg.isEmpty()) install(pkg);
        }
        ActivityController<? extends Activity> screen = launch(intent);
        String action = System.getProperty("broadcast", "");
        if (!action.isEmpty()) {
            // Sent from the screen itself; follow then picks up any activity the receiver started.
            screen.get().sendBroadcast(new Intent(action));
            screen = follow(screen);
        }
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            // When no view is found, the line says not on screen and no click is made; follow
            // still runs, so time passes either way.
            View view = screen.get().getWindow().getDecorView().findViewById(
                    screen.get().getResources().getIdentifier(id, "id", screen.get().getPackageName()));
            System.out.println("click " + id + (view == null ? ": not on screen" : ""));
            // as a finger would: the nearest clickable view from the named one up
            while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view != null) view.performClick();
            screen = follow(screen);
        }
        Activity activity = screen.get();
        // Finishing is reported because follow swaps the screen only when an activity of this
        // package was started, so a finished activity can still be the last one.
        System.out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        // Only the most recent dialog is printed, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Always drawn from the activity's own window, so a dialog appears in the printout but not
        // in the image.
        shot(activity.getWindow().getDecorView(), "target/screen.png");
    }

    /** Installs a launchable app with the given package name and label. */
    static void install(String pkg) {
        // One activity named pkg + .Main, labelled by the package's last segment: a.b.notes gets
        // the label notes.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        activity.applicationInfo.nonLocalizedLabel = activity.nonLocalizedLabel;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = activity.applicationInfo;
        info.activities = new ActivityInfo[] {activity};
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = activity;
        // Registered for the launcher intent both with and without setPackage, so queries of
        // either kind resolve it; each install adds another entry to the shared launcher intent's
        // results.
        pm.addResolveInfoForIntent(main, resolve);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and post-resume; visible attaches the
        // window so views can be measured and drawn.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup().visible();
        // Idles so work posted during startup runs, and services it started are created, before
        // the caller looks at the screen.
        idle();
        return screen;
    }

    /**
     * Starts the activity that the last step started, if any, as the new screen, pausing the one it
     * covers; a screen that finished is paused, stopped and destroyed.
     */
    private static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> screen) throws Exception {
        // Idles first so activities started from posted work are recorded before they are read.
        idle();
        Activity activity = screen.get();
        Intent next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        // Only activities of this package are launched; anything else, such as a system settings
        // page, is printed and the current screen stays shown.
        boolean ours = next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName());
        if (next != null) System.out.println("started: " + (ours ? next.getComponent().getClassName() : next));
        boolean alive = !activity.isDestroyed();
        // A destroyed activity gets no more lifecycle calls; one that is covered or finishing is
        // paused before the next screen starts, as Android pauses before resuming the next.
        if (alive && (ours || activity.isFinishing())) {
            screen.pause();
            System.out.println("paused: " + activity.getClass().getName());
        }
        ActivityController<? extends Activity> shown = ours ? launch(next) : screen;
        // A finishing screen is stopped and destroyed only after its successor exists; if nothing
        // replaced it, the returned controller still holds the destroyed activity.
        if (alive && activity.isFinishing()) {
            screen.stop().destroy();
            System.out.println("destroyed: " + activity.getClass().getName());
        }
        idle();
        return shown;
    }

    /** Lets time pass and creates the app's services that were started, once each, as Android would. */
    private static void idle() throws Exception {
        // Two seconds of main looper time let delayed posts and animations run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent service;
        // Drains every started service, including ones started while another was being created.
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = service.getComponent() == null ? null : service.getComponent().getClassName();
            // Intents without a component, and names already in services, are consumed without
            // building anything.
            if (name != null && services.add(name)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                // startCommand gets flags 0 and start id 1, as for a first start.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
                System.out.println("service: " + name);
            }
        }
        // Idles again so work the new services posted also runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so none of its texts print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = "";
            // Ids with no resource entry throw here and print with an empty name.
            if (view.getId() != View.NO_ID) try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
            }
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    static void shot(View root, String file) throws Exception {
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, which scales by 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // drawn at the current time, as a frame would be, so running and finished animations show
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        // mAttachInfo is null when the view was never attached, and the draw then goes ahead
        // without setting a time.
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream overwrites the file each run and throws if the target directory does
        // not exist; PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
