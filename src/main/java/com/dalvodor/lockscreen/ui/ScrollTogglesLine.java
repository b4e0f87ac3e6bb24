/*
 * Fills a horizontal line of toggles once, in a fixed sequence of ids, through
 * LockScreenPanelHelper, and keeps its scroll offset in preferences. layoutChildren adds the
 * toggles only while the container is empty, then restores the saved offset 100 ms later.
 * saveScrollPosition writes the offset when the panel collapses.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dalvodor.wallpaper.prefs.PreferenceHelper;

public class ScrollTogglesLine extends HorizontalScrollLine {

    private LockScreenPanelHelper toggleStore;

    public ScrollTogglesLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggleStore = LockScreenPanelHelper.getInstance(context);
    }

    @Override
    public void layoutChildren() {
        content = (ViewGroup) getChildAt(0);

        // The empty check stops repeated layouts from adding duplicates; reset runs before the
        // toggles are re-added.
        if (content != null && content.getChildCount() == 0) {
            toggleStore.reset();

            toggleStore.addToggle(content, 3);
            toggleStore.addToggle(content, 4);
            toggleStore.addToggle(content, 1);
            toggleStore.addToggle(content, 2);
            toggleStore.addToggle(content, 6);
            toggleStore.addToggle(content, 0);
            toggleStore.addToggle(content, 5);
            toggleStore.addToggle(content, 9);
            toggleStore.addToggle(content, 7);
            toggleStore.addToggle(content, 8);
        }

        super.layoutChildren();

        // Restore the saved scroll position once layout has settled
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the x offset is restored, defaulting to 0 when none is saved. Every
                    // layout pass schedules another restore.
                    scrollTo(PreferenceHelper.getInt(context, "toggle_scrollx", 0), getScrollY());
                } catch (Exception ex) {
                }
            }
        }, 100L);
    }

    /**
     * Only a collapse of the panel stores the current scroll offset. An expand leaves the saved
     * value unchanged, and layoutChildren restores that value.
     */
    public void saveScrollPosition(boolean expanded) {
        if (!expanded) {
            PreferenceHelper.putInt(context, "toggle_scrollx", getScrollX());
        }
    }
}
