/*
 * Exercises two pickers. AppPickerActivity moves apps by drag and drop between a horizontal line
 * of chosen apps and a grid of the rest. MusicPlayerPickActivity lists apps with enabled
 * media-button receivers and stores the tapped one. Apps are faked with Ui.install. Drags are
 * replayed with drop, which sends the start, drop and end events the way the system routes them.
 * state condenses the picker screen into one string that can be compared.
 */
package com.dalvodor.settings;

import static com.dalvodor.settings.Ui.*;
import static org.junit.Assert.*;

import android.content.*;
import android.content.pm.*;
import android.view.*;
import android.widget.*;
import com.dalvodor.launcher.*;
import com.dalvodor.lockscreen.activity.*;
import com.dalvodor.lockscreen.ui.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    @Test
    public void draggingAppsBetweenTheLineAndTheGrid() {
        // Clears the static app-list instance and first-run flag, so this test starts fresh and
        // the help toast is expected on the first open.
        ReflectionHelpers.setStaticField(AppListState.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPickerActivity.class, "firstRun", true);
        String self = context().getPackageName();
        install("com.example.alpha");
        install("com.example.beta");
        // Beta is stored as chosen. Alpha and this app itself are launchable and not chosen, so
        // they land in the grid.
        put("lock_apps_list", "com.example.beta");
        AppPickerActivity activity = open(AppPickerActivity.class);
        idle();
        assertNotNull(ShadowToast.getLatestToast());
        // Apps in the line, in the grid (other launchable ones, this one too), prompt shown.
        assertEquals("1 2 false", state(activity));
        drop(activity.findViewById(R.id.show_app_scrollview), "com.example.alpha");
        drop(activity.findViewById(R.id.show_app_scrollview), self);
        // With the grid empty, the prompt shows.
        assertEquals("3 0 true", state(activity));
        drop(activity.findViewById(R.id.hide_app_frame), "com.example.beta");
        assertEquals("2 1 false", state(activity));
        // The stored list is comma-separated in drop order, and beta is gone.
        assertEquals("com.example.alpha," + self, str("lock_apps_list"));
        assertEquals("[com.example.alpha, " + self + "]", AppListState.getInstance(context()).getApps().toString());
        // The change also raises the update_apps flag.
        assertTrue(bool("update_apps"));

        ShadowToast.reset();
        open(AppPickerActivity.class);
        idle();
        assertNull("the help toast shows only the first time", ShadowToast.getLatestToast());
    }

    /**
     * Returns "line-count grid-count prompt-shown", for example "1 2 false".
     */
    private static String state(AppPickerActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.scrollview_content)).getChildCount() + " "
                + ((GridView) activity.findViewById(R.id.hide_app_gridview)).getAdapter().getCount() + " "
                + activity.findViewById(R.id.prompt_text).isShown();
    }

    /** A drag as the system delivers it: started to all, the drop to the target. */
    private static void drop(View target, String app) {
        // The clip description's label carries the package name being dragged.
        ClipDescription clip = new ClipDescription(app, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
        target.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip).build());
        // The drop lands at (1, 1) inside the target.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(1).setY(1).setClipDescription(clip).build());
        target.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    @Test
    public void listsMediaButtonReceiversAndATapStoresAndLaunches() {
        // Three players get media-button receivers. One of them is then disabled, and a plain app
        // gets none, so two are listed.
        for (String pkg : new String[] {"com.music.one", "com.music.two", "com.music.off"}) {
            ActivityInfo receiver = new ActivityInfo();
            receiver.packageName = pkg;
            receiver.name = pkg + ".Receiver";
            receiver.applicationInfo = install(pkg);
            Shadows.shadowOf(context().getPackageManager()).addOrUpdateReceiver(receiver);
            Shadows.shadowOf(context().getPackageManager()).addIntentFilterForReceiver(
                    new ComponentName(pkg, receiver.name), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        context().getPackageManager().setComponentEnabledSetting(new ComponentName("com.music.off", "com.music.off.Receiver"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        install("com.example.plain");
        // The stored player is not installed.
        put("music_player", "com.removed.player");

        MusicPlayerPickActivity activity = open(MusicPlayerPickActivity.class);
        ListView list = activity.findViewById(R.id.music_player_list);
        // Measuring and laying out the list creates its child views, so getChildAt returns rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getCount());
        // The stored player is gone, so the first one is stored and checked.
        assertEquals("com.music.one", str("music_player"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.music_player_item_selected).getVisibility());

        // Tapping the second row stores it, launches its pkg.Main activity from install, and
        // finishes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("com.music.two", str("music_player"));
        assertEquals("com.music.two.Main", started(activity));
        assertTrue(activity.isFinishing());
        // Clearing the preference shows that back writes the checked player again.
        put("music_player", "");
        activity.onBackPressed();
        assertEquals("back stores the checked one", "com.music.two", str("music_player"));
    }
}
