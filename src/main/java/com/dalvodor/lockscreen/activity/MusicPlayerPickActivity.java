/*
 * Lets the user pick the music player that the lock screen uses, from apps that receive media
 * button broadcasts. loadPlayers builds one entry per package and resolves the stored
 * "music_player" preference to an index. The adapter then draws the list with that index
 * highlighted. Tapping a row saves it, launches that player and closes this screen; Back saves the
 * current index before leaving.
 */
package com.dalvodor.lockscreen.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerPickActivity extends BaseLockActivity 
	implements View.OnClickListener {
	static class PlayerInfo {
		String appName;
		String packageName;
		Drawable icon;
	}
	
	static class ViewHolder {
		ImageView iconView;
		TextView nameView;
		ImageView selectedView;
	}
	
	private ImageView backButton;
	private ListView playerList;
	private PlayerListAdapter adapter;
	private List<PlayerInfo> players;
	/**
	 * Index into players of the highlighted entry, or -1 when nothing is selected; onBackPressed
	 * and the item click check bounds before indexing players with it.
	 */
	private int selectedIndex;
	
	private ArrayList<PlayerInfo> loadPlayers() {
		ArrayList<PlayerInfo> list = new ArrayList<PlayerInfo>();
		ArrayList<String> duplicationList = new ArrayList<String>();
		selectedIndex = -1;
		PackageManager pm = getPackageManager();
		Intent intent = new Intent (Intent.ACTION_MEDIA_BUTTON);
		// GET_DISABLED_COMPONENTS also returns disabled receivers; the loop drops those whose
		// enabled setting is explicitly disabled, so a default state counts as enabled.
		List<ResolveInfo> apps = pm.queryBroadcastReceivers(intent, 
			PackageManager.GET_DISABLED_COMPONENTS);
		for (ResolveInfo app : apps) {
			ApplicationInfo ai = app.activityInfo.applicationInfo;
			String packageName = ai.packageName;
			// Only the first receiver listed for a package is considered: the package is recorded
			// before the disabled check, so if that first receiver is disabled the whole package
			// is skipped.
			if (duplicationList.contains(packageName)) {
				continue;
			} else {
				duplicationList.add(packageName);
			}
			String className = app.activityInfo.name;
			int enableState = pm.getComponentEnabledSetting(
				new ComponentName(packageName, className));
			if (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				continue;
			}
			PlayerInfo pi = new PlayerInfo();
			pi.packageName = packageName;
			pi.icon = app.loadIcon(pm);
			pi.appName = pm.getApplicationLabel(ai).toString();
			list.add(pi);
		}
		String defaultPlayer = PreferenceHelper.getString(this, "music_player", "");
		for (int i = 0; i < list.size(); ++i) {
			if (defaultPlayer.equals(list.get(i).packageName)) {
				selectedIndex = i;
				break;
			}
		}
		// Fallback when the stored package is not found. For example, if the saved player was
		// uninstalled and three players remain, index 0 is chosen and written back. With no
		// players, selectedIndex stays -1 and nothing is saved.
		if (selectedIndex == -1 && list.size() != 0) {
			selectedIndex = 0;
			PreferenceHelper.putString(this, "music_player", 
				list.get(selectedIndex).packageName);
		}
		return list;
	}
	
	@Override
	public void onBackPressed() {
		if (selectedIndex >= 0 && selectedIndex < players.size()) {
			PreferenceHelper.putString(this, "music_player", 
				players.get(selectedIndex).packageName);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == backButton) {
			onBackPressed();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_pick_layout);
        playerList = (ListView)findViewById(R.id.music_player_list);
        backButton = (ImageView)findViewById(R.id.music_back_button);
        backButton.setOnClickListener(this);
        
        players = loadPlayers();
        adapter = new PlayerListAdapter();
        playerList.setAdapter(adapter);
        playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, 
				int position, long id) {
				if (position >= 0 && position < players.size()) {
					selectedIndex = position;
					// Redraws the rows so the checkmark moves before the player is launched.
					adapter.notifyDataSetChanged();
					String packageName = players.get(selectedIndex).packageName;
					PreferenceHelper.putString(MusicPlayerPickActivity.this, 
						"music_player", packageName);
					try {
						// getLaunchIntentForPackage returns null for a package with no launchable
						// activity; the resulting exception is swallowed, leaving this screen open
						// with the new choice already saved.
						Intent intent = getPackageManager()
							.getLaunchIntentForPackage(packageName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						
					}
				}
			}
        });
    }
    
    class PlayerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in players, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlayerInfo pi = players.get(position);
			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				view = View.inflate(MusicPlayerPickActivity.this, 
					R.layout.player_list_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView)view.findViewById(
					R.id.music_player_item_icon);
				holder.nameView = (TextView)view.findViewById(
					R.id.music_player_item_name);
				holder.selectedView = (ImageView)view.findViewById(
					R.id.music_player_item_selected);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			holder.iconView.setImageDrawable(pi.icon);
			holder.nameView.setText(pi.appName);
			if (position == selectedIndex) {
				holder.selectedView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(0xFF438C00);
				holder.nameView.getPaint().setFakeBoldText(true);
			} else {
				// Recycled rows may still carry the selected styling, so every field is reset for
				// unselected rows.
				holder.selectedView.setVisibility(View.GONE);
				holder.nameView.setTextColor(Color.BLACK);
				holder.nameView.getPaint().setFakeBoldText(false);
			}
			return view;
		}
    };
}
