/*
 * Lets the user move apps between a horizontal strip of shown apps and a grid of hidden apps by
 * drag and drop. The visibleApps and hiddenApps lists come from the shared AppListState and are
 * changed in place. A drop on the hide frame calls hideApp, and a drop on the strip calls showApp.
 * Each then rebuilds the strip through rebuildAppViews and invalidates the grid adapter, which
 * reads hiddenApps directly. Most setup runs in a Runnable posted 100 ms after onCreate, so the
 * lists, adapter, cache and prompt text are null until it runs. Each rebuild sets "update_apps" in
 * preferences and saves the state.
 */
package com.dalvodor.lockscreen.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.ui.AppItemView;
import com.dalvodor.lockscreen.ui.AppListState;
import com.dalvodor.lockscreen.ui.HorizontalScrollLine;
import com.dalvodor.lockscreen.ui.LockScreenTracker;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class AppPickerActivity extends BaseLockActivity {
    private GridView hideGrid;
    private LinearLayout appContainer;
    private HorizontalScrollLine scrollLine;
    private ImageView backButton;
    private TextView promptText;
    private FrameLayout hideFrame;
    /**
     * Static, so it is shared by every instance in the process: the help toast appears only for
     * the first instance whose deferred setup runs.
     */
    private static boolean firstRun = true;
    private ArrayList<String> visibleApps;
    private ArrayList<String> hiddenApps;
    private AppPickerActivity.AppAdapter adapter;
    /**
     * Maps a package name to the strip view built for it by the last rebuildAppViews;
     * rebuildWithFocus reuses these views instead of creating new ones.
     */
    private Hashtable<String, View> viewCache;
    private RelativeLayout mainLayout;
    private AppListState layoutState;

    /**
     * The AppItemView is stored as the view's tag so the adapter can rebind a recycled view
     * through getTag instead of building a new one.
     */
    private View createAppView(String packageName, boolean isFocused) {
        AppItemView item = new AppItemView(this, packageName, isFocused);
        View container = item.getView();
        container.setTag(item);
        return container;
    }

    /**
     * Acts only on a package that is currently visible, and puts it at the front of the hidden
     * list without adding a duplicate. The adapter is invalidated even when nothing moved, so
     * every drop on the hide frame redraws the grid.
     */
    private void hideApp(String packageName) {
        if (visibleApps.contains(packageName)) {
            if (!hiddenApps.contains(packageName)) {
                hiddenApps.add(0, packageName);
            }
            visibleApps.remove(packageName);
            refreshApps();
        }
        adapter.notifyDataSetInvalidated();
    }

    private void refreshApps() {
        rebuildAppViews(false);
    }

    /**
     * Mirror of hideApp: the package is appended to the end of the strip, and the strip is rebuilt
     * even when the package was not hidden.
     */
    private void showApp(String packageName) {
        if (hiddenApps.contains(packageName)) {
            hiddenApps.remove(packageName);
            if (!visibleApps.contains(packageName)) {
                visibleApps.add(packageName);
            }
            adapter.notifyDataSetInvalidated();
        }
        refreshApps();
    }

    /**
     * Discards every strip view and the cache, then creates one fresh view per visible package, in
     * list order.
     */
    private void rebuildAppViews(boolean restoreScroll) {
        appContainer.removeAllViews();
        viewCache.clear();
        View view;
        for (int i = 0; i < visibleApps.size(); i++) {
            String packageName = visibleApps.get(i);
            // Removes every visible package from the hidden list, so a package never appears in
            // both the strip and the grid after a rebuild.
            if (hiddenApps.contains(packageName)) {
                hiddenApps.remove(packageName);
            }
            view = createAppView(visibleApps.get(i), false);
            if (view != null) {
                appContainer.addView(view);
                viewCache.put(visibleApps.get(i), view);
            }
        }
        scrollLine.layoutChildren();
        // The prompt is shown only when no app is hidden, that is, when the grid is empty.
        if (hiddenApps.size() != 0) {
            promptText.setVisibility(View.GONE);
        } else {
            promptText.setVisibility(View.VISIBLE);
        }
        // Passed as true only by the deferred setup, which restores the saved scroll offset. Every
        // other rebuild records the current offset instead. Any exception from scrollTo is
        // ignored.
        if (restoreScroll) {
            try {
                scrollLine.scrollTo(layoutState.getScrollX(), scrollLine.getScrollY());
            } catch (Exception e) {
            }
        } else {
            layoutState.setScrollX(scrollLine.getScrollX());
        }
        PreferenceHelper.putBoolean(this, "update_apps", true);
        layoutState.save();
    }

    /**
     * Builds the strip from cached views where they exist. Only a package with no cached view gets
     * a new one, and only the view at index focused is created focused. For example, with focused
     * = 2 and the third package not cached, that view is created focused and the others keep their
     * cached state.
     */
    public void rebuildWithFocus(int focused) {
        appContainer.removeAllViews();
        View view;
        for (int i = 0; i < visibleApps.size(); i++) {
            view = viewCache.get(visibleApps.get(i));
            if (view != null) {
                appContainer.addView(view);
            } else {
                boolean isFocused = (i == focused);
                view = createAppView(visibleApps.get(i), isFocused);
                if (view != null) {
                    appContainer.addView(view);
                }
            }
        }
        scrollLine.layoutChildren();
    }

    @Override
    public void onBackPressed() {
        // Records the scroll position before leaving, so the save in onDestroy keeps it.
        layoutState.setScrollX(scrollLine.getScrollX());
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_picker_layout);
        scrollLine = (HorizontalScrollLine) findViewById(R.id.show_app_scrollview);
        appContainer = (LinearLayout) findViewById(R.id.scrollview_content);
        backButton = (ImageView) findViewById(R.id.controls_center_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        hideFrame = (FrameLayout) findViewById(R.id.hide_app_frame);
        // DragEvent needs API 11, so each drag listener is registered only at that level or above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hideFrame.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            return true;
                        }
                        switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            // do nothing
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            return false;
                        case DragEvent.ACTION_DROP:
                            // The dragged package name travels as the label of the clip
                            // description. A missing description throws here and is caught below,
                            // which leaves the lists unchanged.
                            String packageName = event.getClipDescription().getLabel().toString();
                            hideApp(packageName);
                            break;
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }
        layoutState = AppListState.getInstance(this);
        // The Handler is created on the main thread, so the deferred setup also runs there, 100 ms
        // after onCreate returns.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Deferred setup of the app lists and drag targets.
                layoutState.reset();
                visibleApps = layoutState.getVisibleApps();
                hiddenApps = layoutState.getHiddenApps();
                // Created here, so rebuildAppViews and rebuildWithFocus must not run before this
                // Runnable does.
                viewCache = new Hashtable<String, View>();
                hideGrid = (GridView) findViewById(R.id.hide_app_gridview);
                adapter = new AppAdapter(AppPickerActivity.this);
                hideGrid.setAdapter(adapter);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    scrollLine.setOnDragListener(new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {

                            try {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    return true;
                                }
                                String pname;
                                switch (event.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    // do nothing
                                    break;
                                case DragEvent.ACTION_DROP:
                                    pname = event.getClipDescription().getLabel().toString();
                                    // A drop on the strip moves the package from the hidden grid
                                    // back to the strip.
                                    showApp(pname);
                                    break;
                                case DragEvent.ACTION_DRAG_ENTERED:
                                    break;
                                }
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    });
                }
                promptText = (TextView) findViewById(R.id.prompt_text);
                mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A drop anywhere on the main layout, or a drag leaving it, rebuilds both the
                    // strip and the grid from the current lists.
                    mainLayout.setOnDragListener(new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {
                            try {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    return true;
                                }
                                switch (event.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    break;
                                case DragEvent.ACTION_DROP:
                                    refreshApps();
                                    adapter.notifyDataSetInvalidated();
                                    break;
                                case DragEvent.ACTION_DRAG_EXITED:
                                    refreshApps();
                                    adapter.notifyDataSetInvalidated();
                                    break;
                                default:
                                    break;
                                }
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    });
                }
                // Passes true so the strip returns to the scroll offset held in AppListState.
                rebuildAppViews(true);
                if (firstRun) {
                    firstRun = false;
                    View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(layout);
                    toast.show();
                }
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the lists before reset is called on the shared state.
        layoutState.save();
        layoutState.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the start call in onResume, so tracking runs only while this screen is in
        // the foreground.
        LockScreenTracker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LockScreenTracker.start(this);
    }

    /* Adapter displays the hidden apps (those not shown on the lockscreen) */
    class AppAdapter extends BaseAdapter {
        public AppAdapter(Context c) {

        }

        /**
         * The count is read from hiddenApps on each call, so notifyDataSetInvalidated alone is
         * enough to show a change.
         */
        public int getCount() {
            return hiddenApps.size();
        }

        /**
         * Returns the position itself rather than a package name.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { // if it's not recycled, create a new view
                String packageName;
                // A position past the end of the list falls back to an empty package name instead
                // of throwing.
                if (position < hiddenApps.size()) {
                    packageName = hiddenApps.get(position);
                } else {
                    packageName = "";
                }
                convertView = createAppView(packageName, false);
            } else {
                // A recycled view is rebound to the package at this position through the
                // AppItemView stored in its tag.
                AppItemView item = (AppItemView) convertView.getTag();
                item.bind(hiddenApps.get(position), false);
            }
            return convertView;
        }
    }
}
