/*
 * Shows news cards in a list. After inflation it starts an AsyncTask that downloads a JSON array
 * from the server's /news address, builds a NewsCard from each entry, and downloads and scales
 * down its image, all on the background thread. On the main thread the finished list replaces
 * cards and the adapter redraws; until then both the list and getItemsNumber are empty. The
 * adapter builds each card view in code and rebinds recycled ones.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The news page of the lock screen (index 2): cards fetched from the content server's /news; a
 * tap opens the card's page in the floating web view. With no cards the pager returns home.
 */
public class LockScreenPageNew3 extends FrameLayout implements AdapterView.OnItemClickListener {
	/**
	 * Lower limit for the decoded width: an image is halved only while the result stays at least
	 * this wide.
	 */
	private static final int IMAGE_MAX_WIDTH = 480;

	private Context context;
	private ListView listView;
	private ArrayList<NewsCard> cards = new ArrayList<NewsCard>();
	private NewsAdapter adapter;

	/**
	 * Filled on the loader thread and read only after onPostExecute hands the list over; image is
	 * null when the card has no picture or loading it failed.
	 */
	static class NewsCard {
		String title;
		String summary;
		String url;
		String imageUrl;
		Bitmap image;
	}

	public LockScreenPageNew3(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) findViewById(R.id.lock_news_list);
		adapter = new NewsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		new NewsLoader(WallpaperHelper.getServerUrl(context) + "/news").execute();
	}

	public int getItemsNumber() {
		return cards.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NewsCard card = cards.get(position);
		if (!TextUtils.isEmpty(card.url))
			LockScreenActivity.sendShowNews(context, card.url);
	}

	/**
	 * Decodes twice: the first pass reads only the size, the second decodes pixels at a
	 * power-of-two sample size. A 2000 px wide image goes to 2 (1000 ≥ 480), then 4 (500 ≥ 480),
	 * and stops before 8 (250 < 480), giving 500 px; a 900 px image stays at 1 because 450 < 480.
	 */
	private static Bitmap decodeImage(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= IMAGE_MAX_WIDTH) {
			sampleSize *= 2;
		}
		// New options, so inJustDecodeBounds is false for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private class NewsLoader extends AsyncTask<Void, Void, ArrayList<NewsCard>> {
		private String address;

		NewsLoader(String address) {
			this.address = address;
		}

		@Override
		protected ArrayList<NewsCard> doInBackground(Void... params) {
			ArrayList<NewsCard> result = new ArrayList<NewsCard>();
			try {
				// The body is read as UTF-8; any download or parse failure ends the loop and keeps
				// the cards parsed so far, or an empty list.
				JSONArray array = new JSONArray(new String(WallpaperHelper.download(address), "UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					NewsCard card = new NewsCard();
					card.title = item.optString("title", "");
					card.summary = item.optString("summary", "");
					card.url = item.optString("url", "");
					card.imageUrl = item.optString("image", "");
					// Image failures, including running out of memory, only drop the picture; the
					// card is still added.
					if (!TextUtils.isEmpty(card.imageUrl)) {
						try {
							card.image = decodeImage(WallpaperHelper.download(card.imageUrl));
						} catch (Exception e) {
						} catch (OutOfMemoryError e) {
						}
					}
					result.add(card);
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<NewsCard> result) {
			// The list is replaced on the main thread, not merged, so the adapter never sees a
			// half-built list.
			cards = result;
			adapter.notifyDataSetChanged();
		}
	}

	private class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			float density = getResources().getDisplayMetrics().density;
			// A recycled view already has its three children; only new views are built below.
			LinearLayout cardView = (LinearLayout) convertView;
			if (cardView == null) {
				cardView = new LinearLayout(context);
				cardView.setOrientation(LinearLayout.VERTICAL);
				cardView.setBackgroundColor(0xF2FFFFFF);
				int padding = (int) (12 * density);
				cardView.setPadding(padding, padding, padding, padding);

				// The binding below reads the children back by index (0 image, 1 title, 2
				// summary), so this order of adds must stay.
				ImageView image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cardView.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (140 * density)));

				TextView title = new TextView(context);
				title.setTextColor(0xFF212121);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setPadding(0, (int) (6 * density), 0, 0);
				cardView.addView(title);

				TextView summary = new TextView(context);
				summary.setTextColor(0xFF616161);
				summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				summary.setPadding(0, (int) (4 * density), 0, 0);
				cardView.addView(summary);
			}
			NewsCard card = cards.get(position);
			ImageView image = (ImageView) cardView.getChildAt(0);
			// Setting null clears a picture that a recycled view showed for another card, before
			// the view is hidden.
			image.setImageBitmap(card.image);
			image.setVisibility(card.image != null ? View.VISIBLE : View.GONE);
			((TextView) cardView.getChildAt(1)).setText(card.title);
			TextView summary = (TextView) cardView.getChildAt(2);
			summary.setText(card.summary);
			summary.setVisibility(TextUtils.isEmpty(card.summary) ? View.GONE : View.VISIBLE);
			return cardView;
		}
	}
}
