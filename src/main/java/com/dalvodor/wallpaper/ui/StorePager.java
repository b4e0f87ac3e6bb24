/*
 * Shows one wallpaper card page per pageTypes entry in a swipeable pager, all built once in the
 * constructor and served by the inner adapter. The Context must be a WallpaperStore, which
 * supplies the fragment manager and receives selections: the page-change listener posts each
 * selected index as a Message to the handler, which passes it to WallpaperStore.onPageSelected.
 */
package com.dalvodor.wallpaper.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;

public class StorePager extends ViewPager {
	private ArrayList<WallpaperCardFragment> pages;
	private Context context;
	private Handler handler;
	private static int[] pageTypes = {1, 2};

	public StorePager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		this.pages = new ArrayList<WallpaperCardFragment>();
		WallpaperCardFragment wallpaperPage;
		for (int i = 0; i < pageTypes.length; i++) {
			wallpaperPage = new WallpaperCardFragment();
			wallpaperPage.setCategory(pageTypes[i]);			
			pages.add(wallpaperPage);
		}
		// Created before the adapter, whose constructor installs the listener that sends to it;
		// the Callback runs on this thread's looper, so onPageSelected is called later from the
		// message queue, not inside the listener.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				((WallpaperStore)context).onPageSelected(msg.arg1);
				return false;
			}
		});
		PageAdapter adapter = new PageAdapter(((WallpaperStore)context).getSupportFragmentManager());
		setAdapter(adapter);
		// A limit above the page count keeps every page's fragment alive instead of destroying
		// pages far from the current one.
		setOffscreenPageLimit(5);
		// Get last selected pager index from preference
		int pageIndex = PreferenceHelper.getInt(context, "pager_index", 0);
		setCurrentItem(pageIndex, true);
	}
	
	public WallpaperCardFragment getPage(int index) {
		return pages.get(index);
	}
	
	public void refreshPages() {
		for(int i = 0; i < pages.size(); i++) {
			pages.get(i).refreshAll();
		}
	}
	
	public int getCount() {
		return pages.size();
	}
	
	public WallpaperCardFragment getCurPage() {
		// Indexes the list by the pager's current item, so it relies on the adapter serving pages
		// in list order.
		return pages.get(getCurrentItem());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	class PageAdapter extends FragmentPagerAdapter {
		PageAdapter(FragmentManager fm) {
			super(fm);
			setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int pos) {					
					Message msg = new Message();
					msg.arg1 = pos;
					if(handler != null) {
						handler.sendMessage(msg);
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		}

		@Override
		public Fragment getItem(int pos) {			
			return pages.get(pos);
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}		
	}
}
