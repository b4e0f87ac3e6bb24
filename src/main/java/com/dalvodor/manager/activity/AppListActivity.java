/*
 * Lists the companion apps, one row per entry of the parallel static arrays, and handles a tap on
 * a row. If the tapped app's package is installed, it is launched; otherwise GuideActivity opens
 * with the row position as the "index" extra. The row count comes from channelCodes, so
 * packageNames needs at least as many entries for a tap to index it. GuideActivity reads
 * channelCodes, and MainActivity reads packageNames and selectedIndex, by position, so entry i of
 * each array belongs to the same app.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class AppListActivity extends Activity {

    /**
     * Position into packageNames used by MainActivity's app-list menu entry; nothing here assigns
     * it, so it stays 0 unless other code changes it.
     */
    public static int selectedIndex = 0;
    /**
     * Parallel to channelCodes: entry i is the package that is checked and launched for row i.
     */
    public static String[] packageNames = {"com.tencent.android.qqdownloader", "com.qihoo.video",
            "com.qq.reader", "com.qihoo.appstore"};
    private static String[] downloadUrls = {
            "a.app.qq.com/o/myapp-down?g_f=1002333",
            "down.360safe.com/360kan/360Video_ys5863",
            "misc.wcd.qq.com/app?packageName=com.qq.reader&channelId=10022420",
            "openbox.mobilem.360.cn/channel/getUrl?src=8320217&app=zs",
    };
    /**
     * Public because GuideActivity builds drawable names from these codes; its length of 4 sets
     * the list's row count.
     */
    public static String[] channelCodes = {"yyb", "360ys", "qqyd", "360sjzs"};
    private static String[] iconNames = {"", "", "", ""};
    private static String[] summaries = {"", "", "", ""};

    private ImageView backButton;
    private ListView appList;
    private AppListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_list_activity);
        backButton = (ImageView)findViewById(R.id.selector_back_button);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView versionCodText = (TextView)findViewById(R.id.version_code);
        versionCodText.setText(WallpaperHelper.getAppVersionName(this));
        // Fills the coins label in this layout, so app_list_activity must contain the
        // R.id.adware_points view.
        MainActivity.showCoins(this);

        appList = (ListView)findViewById(R.id.app_list);
        adapter = new AppListAdapter();
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // pos runs from 0 to getCount() - 1, that is 0 to 3, and indexes packageNames
                // directly.
                boolean isInstalled = WallpaperHelper.isPackageInstalled(AppListActivity.this, packageNames[pos]);
                if(isInstalled)
                    WallpaperHelper.launchApp(AppListActivity.this, packageNames[pos]);
                else {
                    // The guide picks its images from the row position, so the position is passed
                    // under the "index" key that GuideActivity reads.
                    Intent intent = new Intent(AppListActivity.this, GuideActivity.class);
                    intent.putExtra("index",pos);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Caches a row's child views on the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class AppViewHolder {
        ImageView icon;
        TextView nameText;
        TextView descriptionText;
    }

    /**
     * Row count comes from channelCodes, and each row's id is simply its position.
     */
    class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return channelCodes.length;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup arg2) {
            // ListView hands back a previously returned row as convertView; only a fresh row is
            // inflated and given a holder, since a recycled one already carries its holder.
            if (convertView == null) {
                convertView = View.inflate(AppListActivity.this, R.layout.app_list_item, null);
                AppViewHolder holder = new AppViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_item_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.app_item_name);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.app_item_description);
                convertView.setTag(holder);
            } else {
                AppViewHolder holder = (AppViewHolder) convertView.getTag();
            }

            return convertView;
        }
    }
}
