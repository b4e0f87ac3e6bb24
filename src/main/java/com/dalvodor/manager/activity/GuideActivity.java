/*
 * Shows a three-page full-screen image guide for the app chosen by the "index" extra, with a row
 * of dot indicators under a ViewPager. Swiping reaches selectPoint through onPageSelected, and
 * tapping a dot calls goToPage and then selectPoint, so the one disabled dot tracks currentPage.
 * Back moves forward one page and closes only from the last page. The close button calls
 * DeviceCheck with the same index and then finishes.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.util.DeviceCheck;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager;
    private GuidePagerAdapter pagerAdapter;
    private int currentPage;

    /**
     * One dot per page: the current page's dot is disabled and the others are enabled.
     */
    private ImageView[] pointViews;

    /**
     * App position taken from the launching intent and used to choose the image set; it defaults
     * to 0 when the extra is absent.
     */
    private int index;
    private Button closeButton;

    /**
     * Must run after setContentView so that point_layout exists.
     */
    private void initPoints() {
        LinearLayout pointLayout = (LinearLayout) findViewById(R.id.point_layout);
        pointViews = new ImageView[GuidePagerAdapter.ITEM_COUNT];
        for (int i = 0; i < GuidePagerAdapter.ITEM_COUNT; i++) {
            ImageView imageView = new ImageView(GuideActivity.this);
            imageView.setPadding(20, 0, 20, 0);
            imageView.setImageResource(R.drawable.duola_point);
            pointLayout.addView(imageView);
            pointViews[i] = imageView;
            pointViews[i].setEnabled(true);
            pointViews[i].setOnClickListener(GuideActivity.this);
            // The tag holds the page number, which onClick reads back to jump to that page.
            pointViews[i].setTag(Integer.valueOf(i));
        }
        // Marks page 0, matching the pager's initial item.
        currentPage = 0;
        pointViews[currentPage].setEnabled(false);
    }

    private void exitApp() {
        // DeviceCheck receives the same app index that chose the guide images.
        DeviceCheck.isSupported(getApplicationContext(), index);
        // Calls super.onBackPressed directly, skipping this class's page-stepping override, so the
        // close button ends the activity from any page.
        super.onBackPressed();
    }

    /**
     * Out-of-range values are ignored; with ITEM_COUNT 3, an index of 3 does nothing.
     */
    private void goToPage(int index) {
        if (index >= 0 && index < GuidePagerAdapter.ITEM_COUNT) {
            pager.setCurrentItem(index);
        }
    }

    /**
     * Moves the disabled state from the old dot to the new one; reselecting the current page
     * changes nothing, so onClick and onPageSelected can both call this for the same page.
     */
    private void selectPoint(int index) {
        if (index >= 0 && index <= GuidePagerAdapter.ITEM_COUNT - 1) {
            if (currentPage != index) {
                pointViews[index].setEnabled(false);
                pointViews[currentPage].setEnabled(true);
                currentPage = index;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        selectPoint(arg0);
    }

    @Override
    public void onBackPressed() {
        // With three pages, back goes from page 0 to 1, from 1 to 2, and from 2 closes the
        // activity.
        int current = pager.getCurrentItem();
        if (current >= GuidePagerAdapter.ITEM_COUNT - 1)
            super.onBackPressed();
        else
            pager.setCurrentItem(++current);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in initPoints, so this listener suits only the dot views.
        int position = (Integer) v.getTag();
        goToPage(position);
        selectPoint(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.guide_activity);

        closeButton = (Button) findViewById(R.id.close_guide);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitApp();
            }
        });

        Intent intent = getIntent();
        // Read before the adapter is attached, because instantiateItem builds drawable names from
        // index.
        index = intent.getIntExtra("index", 0);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new GuidePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        initPoints();
    }

    class GuidePagerAdapter extends PagerAdapter {

        /**
         * Also sizes the dot array and bounds goToPage and selectPoint.
         */
        private static final int ITEM_COUNT = 3;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The returned view itself is the page key, which isViewFromObject compares by
            // identity.
            View view = getLayoutInflater().inflate(R.layout.app_detail_pager, null);
            container.addView(view, 0);

            LinearLayout imageBg = (LinearLayout)view.findViewById(R.id.app_image_bg);
            imageBg.setBackgroundColor(Color.WHITE);

            ImageView appImage = (ImageView)view.findViewById(R.id.app_image);
            int width  = WallpaperHelper.getScreenWidth(GuideActivity.this);
            // For a 1080 x 1920 screen: imageWidth 900, imageHeight 1500, paddingV (1920 - 1500) /
            // 5 = 84 and paddingH 90, giving a top padding of 168 and a bottom padding of 252.
            int imageWidth = width * 5/6;
            int imageHeight = imageWidth * 10/6;
            int height = WallpaperHelper.getScreenHeight(GuideActivity.this);
            int paddingV = (height - imageHeight)/5;
            int paddingH = (width - imageWidth)/2;
            appImage.setPadding(paddingH,  paddingV*2, paddingH, paddingV*3);
            // For index 0 and position 0, this looks up the drawable app_image_yyb1; positions 0
            // to 2 give suffixes 1 to 3, and getIdentifier returns 0 when no such drawable exists.
            int id = getResources().getIdentifier("app_image_" + AppListActivity.channelCodes[index] + (position + 1),
                    "drawable", getPackageName());
            appImage.setImageResource(id);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is detached first, then cleaned; any exception during cleanup is swallowed,
            // so a failed cleanup does not interrupt paging.
            container.removeView((View) object);
            try {
                recycleView((View) object);
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return ITEM_COUNT;
        }

        /**
         * Walks the view tree depth-first, clearing each background's callback, and removes a
         * group's children only after all of them have been visited.
         */
        protected void recycleView(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleView(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
