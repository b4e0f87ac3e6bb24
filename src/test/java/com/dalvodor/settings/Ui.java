/*
 * Static helpers shared by the settings tests, covering the application context, activity setup,
 * clicking and idling the main looper, preference reads and writes, started-intent lookup, PIN
 * dialog input, toast text, and fake app installation. Most helpers end by idling the looper for
 * three seconds, so posted and delayed work has run before a test asserts.
 */
package com.dalvodor.settings;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.dalvodor.wallpaper.prefs.*;
import java.time.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

class Ui {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type).setup().get();
    }
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling afterwards lets work posted by the click run.
        idle();
    }

    static void idle() {
        // Advances main-looper time by three seconds, running any delayed messages due within that
        // span.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void put(String key, Object value) {
        // Booleans are stored as booleans. Any other value is cast to String, so other types fail
        // with ClassCastException.
        if (value instanceof Boolean) PreferenceHelper.putBoolean(context(), key, (Boolean) value);
        else PreferenceHelper.putString(context(), key, (String) value);
    }

    static boolean bool(String key) {
        return PreferenceHelper.getBoolean(context(), key, false);
    }

    static String str(String key) {
        // A missing key gives null, which tests tell apart from a stored "".
        return PreferenceHelper.getString(context(), key, null);
    }

    static String started(Activity activity) {
        // Takes the next started intent off the queue. It returns the component's class name for
        // explicit intents, the action for implicit ones, and null when nothing was started.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** Types into the latest dialog's field and presses OK (neutral). */
    static void typeAndConfirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // The reset makes toast() report only what this confirmation shows.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    static String toast() {
        // Appending "" turns a missing toast into "null".
        return ShadowToast.getTextOfLatestToast() + "";
    }

    private static EditText findEditText(View view) {
        // Depth-first over children before the view itself, returning the first EditText found in
        // tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** An app with the launcher activity pkg.Main. */
    static ApplicationInfo install(String pkg) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = resolve.activityInfo.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is the last segment of the package, so "com.example.alpha" gives "alpha".
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        info.activities = new ActivityInfo[] {resolve.activityInfo};
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Registered both for the package-scoped and the general launcher intent, so lookups by
        // package and full launcher lists both find the app.
        Shadows.shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(main).setPackage(pkg), resolve);
        Shadows.shadowOf(context().getPackageManager()).addResolveInfoForIntent(main, resolve);
        Shadows.shadowOf(context().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }
}
