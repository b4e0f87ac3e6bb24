/*
 * A full-screen overlay that zooms a tapped wallpaper thumbnail up into a swipeable ViewPager of
 * cards, then zooms back down when closed. open stores the root and selected views and either
 * starts the enter animation on TransitionImage or queues it while the overlay is still visible.
 * enterListener then fills the pager at initialPosition and shows the buttons. closeTo runs the
 * exit animation, or defers it while one is running, and exitListener hides the overlay and
 * replays a queued open. Cards come from group when it is non-null, otherwise from the
 * CacheManager. The load listener chains each thumbnail to its full image and applies wallpapers
 * queued by the buttons.
 */
package com.dalvodor.wallpaper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalvodor.launcher.R;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.data.WallpaperGroup;
import com.dalvodor.wallpaper.ui.TransitionImage.TransitionListener;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;

/**
 * Needs an inflated layout holding every id looked up in onFinishInflate; clicks from both
 * wallpaper buttons arrive at onClick.
 */
public class WallpaperPager extends FrameLayout implements View.OnClickListener{

	private Context context;
	private Button lockButton;
	private Button desktopButton;
	private TextView usedCountView;
	private FrameLayout controlButtons;
	private TransitionImage transitionImage;
	private ViewPager viewPager;
	/**
	 * Exit destination given by closeTo; null means the exit returns to the bounds of
	 * selectedView. open resets it to null.
	 */
	private Rect targetRect;
	/**
	 * Running enter or exit transition; non-null while one runs, which makes closeTo defer. The
	 * transition listeners clear it.
	 */
	private Animator animator;
	private View rootView;
	private View selectedView;
	private CacheManager wallpapers;
	private WallpaperGroup group;
	/**
	 * Card index of the opened thumbnail; the pager starts here and getChangedPosition compares
	 * against it.
	 */
	private int initialPosition;
	private WallpaperPagerAdapter adapter;
	private TransitionListener enterListener;
	private TransitionListener exitListener;
	private int enterDuration;
	private int exitDuration;
	private Toast toast;
	private WallpaperImageLoadListener loadListener;
	/**
	 * Adapter size, set when the enter transition ends.
	 */
	private int pageCount;
	/**
	 * Set by open while the overlay is still visible; exitListener consumes it.
	 */
	private boolean pendingOpen;
	/**
	 * Set by closeTo while a transition runs; the enter or exit listener consumes it.
	 */
	private boolean pendingClose;
	
	public WallpaperPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	private Bitmap loadBitmap(Card item) {
		Bitmap bitmap = null;
		try {
			String path = item.getImageUrl();
			if (path != null && (path.startsWith("file:") || path.startsWith("drawable://"))) {
				DisplayImageOptions options = 
						new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
						.showImageOnLoading(item.getPlaceholderRes())
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				bitmap = WallpaperHelper.getImageLoader(context).loadImageSync(path, options);
			} else {
				bitmap = WallpaperHelper.getImageLoader(context).loadImageSync(path);
			}
		} catch (OutOfMemoryError e) {
		}
		// An OutOfMemoryError or a null result falls back to the thumbnail URL, which can itself
		// yield null.
		return bitmap == null ? WallpaperHelper.getImageLoader(context).loadImageSync(item.getThumbnailUrl()) : bitmap;
	}
	
	/**
	 * Loads thumbUrl synchronously; any Exception from the loader yields null.
	 */
	private Bitmap loadThumbnail(String thumbUrl, int width, int height) {
		ImageSize size = new ImageSize(width, height);
		Bitmap bitmap = null;
		try {
			bitmap = WallpaperHelper.getImageLoader(context).loadImageSync(thumbUrl);
		} catch (Exception e) {
		}
		return bitmap;
	}
	
	/**
	 * Returns the loader's disk-cache file for url, or null when it is absent or gone from disk;
	 * callers use this to test whether an image is already downloaded.
	 */
	private File getCachedFile(String url) {
		File imageFile = WallpaperHelper
				.getImageLoader(context).getDiskCache().get(url);
		if (imageFile == null || !imageFile.exists()) {
			imageFile = null;
		}
		return imageFile;
	}
		
	/**
	 * Displays the thumbnail or full image into view asynchronously. WallpaperView targets are
	 * wrapped in WallpaperImageAware, and any other view must be an ImageView or the cast throws.
	 */
	private void displayImage(Card item, View view, ImageLoadingListener listener, boolean thumb) {
		String path = (thumb ? item.getThumbnailUrl() : item.getImageUrl());
		try {
			if (path != null && path.startsWith("file:")) {
				DisplayImageOptions options = 
						new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
						.showImageOnLoading(item.getPlaceholderRes())
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				if (view instanceof WallpaperView) {
					WallpaperHelper.getImageLoader(context).displayImage(path, new WallpaperImageAware((WallpaperView) view), options, listener);
				} else {
					WallpaperHelper.getImageLoader(context).displayImage(path, (ImageView) view, options, listener);
				}
				return;
			} 
		} catch (OutOfMemoryError e) {
			
		}
		// Reached for non-file paths and after an OutOfMemoryError above; uses the loader's
		// default options.
		if (view instanceof WallpaperView) {
			WallpaperHelper.getImageLoader(context).displayImage(path, new WallpaperImageAware((WallpaperView) view), listener);
		} else {
			WallpaperHelper.getImageLoader(context).displayImage(path, (ImageView) view, listener);
		}
	}
	
	/**
	 * Prefers the cached full image and falls back to the cached thumbnail. With neither on disk
	 * it returns false without showing anything, so open reports failure. Any exception while
	 * measuring or starting also yields false.
	 */
	private boolean animateFromSelected() {
		Card item = (Card) selectedView.getTag();
		boolean started = false;
		Bitmap selectedBitmap;
		if (getCachedFile(item.getImageUrl()) != null) {
			selectedBitmap = loadBitmap(item);
		} else if (getCachedFile(item.getThumbnailUrl()) != null){
			selectedBitmap = loadThumbnail(item.getThumbnailUrl(), selectedView.getWidth(), selectedView.getHeight());
		} else {
			return false;
		}
		try {
			Rect fromRect = new Rect();
			Rect toRect = new Rect();
			Point offset = new Point();
			// Both rects are global; subtracting the root's global origin makes them
			// root-relative. A thumbnail at global (100,400) with the root at (0,50) becomes
			// (100,350).
			selectedView.getGlobalVisibleRect(fromRect);
			rootView.getGlobalVisibleRect(toRect, offset);
			fromRect.offset(-offset.x, -offset.y);
			toRect.offset(-offset.x, -offset.y);
			setVisibility(View.VISIBLE);
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			transitionImage.setVisibility(View.VISIBLE);
			animator = transitionImage.startTransition(selectedBitmap, fromRect, toRect, enterDuration);
			// enterListener receives onTransitionEnd, which populates the pager.
			transitionImage.setTransitionListener(enterListener);
			transitionImage.setClickable(true);
			started = true;
		} catch (Exception e) {
			
		}
		return started;
	}
	
	/**
	 * Any exception from startExitTransition is discarded here, so the overlay keeps whatever
	 * state it had reached.
	 */
	private void startExitTransitionSafely() {
		try {
			startExitTransition();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Animates from the full pager area back to targetRect when closeTo supplied one, otherwise
	 * back to the thumbnail that was opened.
	 */
	private void startExitTransition() {
		Rect fromRect = new Rect();
		Point offset = new Point();
		rootView.getGlobalVisibleRect(fromRect, offset);
		// The start rect is the whole root area in root-relative coordinates.
		fromRect.offset(-offset.x, -offset.y);
		
		Bitmap selectedBitmap = null;
		Bitmap blurBitmap = null;
		Rect toRect;
		// With an explicit target, the exit animates the card now shown in the pager.
		if (targetRect != null) {
			toRect = targetRect;
			Card item;
			if (group != null) {
				item = group.getCard(viewPager.getCurrentItem());
			} else {
				item = wallpapers.getCard(viewPager.getCurrentItem());
			}
			// When the full image is cached it is animated and blurBitmap stays null; otherwise
			// the thumbnail serves as both the animated and the blurred bitmap.
			if (getCachedFile(item.getImageUrl()) != null) {
				selectedBitmap = loadBitmap(item);
			}  else {
				blurBitmap = loadThumbnail(item.getThumbnailUrl(), toRect.width(), toRect.height());
				selectedBitmap = blurBitmap;
			}
			// Below API 17 a thumbnail is loaded separately for blurring even when the full image
			// is animated.
			if (blurBitmap == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				blurBitmap = loadThumbnail(item.getThumbnailUrl(), toRect.width(), toRect.height());
			}
		} else {
			toRect = new Rect();
			selectedView.getGlobalVisibleRect(toRect);
			toRect.offset(-offset.x, -offset.y);
			Card item = (Card) selectedView.getTag();
			// If the user paged away from the opened card within a group, the thumbnail view
			// switches to the current card. The card is marked used and redisplayed, as a
			// thumbnail when its full image is not cached, so the exit lands on the picture being
			// shown.
			if (group != null && viewPager.getCurrentItem() != initialPosition) {
				item = group.getCard(viewPager.getCurrentItem());
				group.markUsed(item.getId());
				displayImage(item, selectedView, null, getCachedFile(item.getImageUrl()) == null);
				selectedView.setTag(item);
			}
			if (getCachedFile(item.getImageUrl()) != null) {
				selectedBitmap = loadBitmap(item);
			} else {
				blurBitmap = loadThumbnail(item.getThumbnailUrl(), selectedView.getWidth(), selectedView.getHeight());
				selectedBitmap = blurBitmap;
			}
			if (blurBitmap == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				blurBitmap = loadThumbnail(item.getThumbnailUrl(), selectedView.getWidth(), selectedView.getHeight());
			}
		}
		
		// Nothing could be loaded, so the overlay is hidden at once without animating.
		if (selectedBitmap == null) {
			hide();
		} else {
			// Blur strength 22 is passed with the full image and 10 with a thumbnail.
			if (blurBitmap == null) {
				WallpaperHelper.showBlurredBitmap(getContext(), selectedBitmap, (ImageView) rootView.findViewById(R.id.blur_background), 22);
			} else {
				WallpaperHelper.showBlurredBitmap(getContext(), blurBitmap, (ImageView) rootView.findViewById(R.id.blur_background), 10);
			}
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			animator = transitionImage.startTransition(selectedBitmap, fromRect, toRect, exitDuration);
			transitionImage.setTransitionListener(exitListener);
			transitionImage.setVisibility(View.VISIBLE);
			transitionImage.setClickable(false);
			// The adapter is detached so pages stop loading; enterListener reattaches it on the
			// next open.
			viewPager.setAdapter(null);
			viewPager.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Cancels the previous toast so repeated failures replace each other instead of queuing.
	 */
	private void showNetworkError() {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Acts only while visible, so repeated calls do nothing. Cancels any running transition,
	 * detaches the adapter and hides every child.
	 */
	protected void hide() {
		if (getVisibility() == View.VISIBLE) {
			if (animator != null) {
				animator.cancel();
			}
			viewPager.setAdapter(null);
			viewPager.setVisibility(View.GONE);
			transitionImage.setVisibility(View.GONE);
			controlButtons.setVisibility(View.GONE);
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * The buttons hide at once. During a transition only pendingClose is set and the rect passed
	 * here is not stored, so the deferred exit uses the targetRect already held, which is null
	 * after open.
	 */
	public void closeTo(Rect targetRect) {
		controlButtons.setVisibility(View.GONE);
		if (selectedView == null) {
			hide();
		} else if (animator != null) {
			pendingClose = true;
		} else {
			this.targetRect = targetRect;
			startExitTransitionSafely();
		}
	}
	
	/**
	 * initialPosition comes from the selected card's index. While still visible, for example
	 * during an exit, the open is queued for exitListener and true is returned although nothing
	 * has started.
	 */
	protected boolean open(final View rootView, final View selectedView, CacheManager wallpapers) {
		this.rootView = rootView;
		this.selectedView = selectedView;
		this.wallpapers = wallpapers;
   		initialPosition = ((Card) selectedView.getTag()).getCardInfo().index;
   		group = null;
   		targetRect = null;
   		boolean success = true;
		if (getVisibility() == View.VISIBLE) {
			pendingOpen = true;
		} else {
	   		success = animateFromSelected();
		}
		return success;
	}
	
	/**
	 * Returns -1 when a group is shown, when the transition image is on screen or when the page is
	 * unchanged. Opened at 3 and swiped to 5, it returns 5.
	 */
	protected int getChangedPosition() {
		if (group != null || transitionImage.getVisibility() == View.VISIBLE) {
			return -1;
		} else if (initialPosition != viewPager.getCurrentItem()) {
			return viewPager.getCurrentItem();
		} else {
			return -1;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (desktopButton == v) {
			Card card;
			if (group != null) {
				card = group.getCard(viewPager.getCurrentItem());
			} else {
				card = wallpapers.getCard(viewPager.getCurrentItem());
			}
			if (card.getImageUrl().startsWith("drawable://")) {
				Toast.makeText(getContext(), R.string.wallpaper_set_reject, Toast.LENGTH_SHORT).show();
			} else {
				File file = WallpaperHelper.getDeskWallpaper(getContext(), card.getImageUrl());
				if (file != null && file.exists()) {
					boolean success = WallpaperHelper.setWallpaperFromItem(getContext(), card, true);
					if (success) {
						Toast.makeText(getContext(), R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), R.string.wallpaper_set_fail, Toast.LENGTH_SHORT).show();
					}
				} else {
					PreferenceHelper.putString(getContext(), "loading_desk_wallpaper_url", card.getImageUrl());
					Toast.makeText(getContext(), R.string.wallpaper_set_delay, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (lockButton == v) {
			Card card;
			if (group != null) {
				card = group.getCard(viewPager.getCurrentItem());
			} else {
				card = wallpapers.getCard(viewPager.getCurrentItem());
			}
			File file = WallpaperHelper.getLockWallpaper(getContext(), card.getImageUrl());
			if (file != null && file.exists()) {
				boolean success = WallpaperHelper.saveAndApplyWallpaper(getContext(), card, true, true);
				if (success) {
					Toast.makeText(getContext(), R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), R.string.wallpaper_set_fail, Toast.LENGTH_SHORT).show();
				}
			} else {
				PreferenceHelper.putString(getContext(), "loading_lockscreen_wallpaper_url", card.getImageUrl());
				Toast.makeText(getContext(), R.string.wallpaper_set_delay, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Pages entering from the left slide normally, while the page on the right is held in place
	 * and fades and shrinks toward minScale.
	 */
	final class ZoomPageTransformer implements ViewPager.PageTransformer {
	    
	    final float minScale = 0.9f;

		@SuppressLint("NewApi")
		@Override
	    public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
	
	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	        } else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);
	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);
	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);
	            // Scale the page down (between minScale and 1)
	            float scaleFactor = minScale
	                    + (1 - minScale) * (1 - Math.abs(position));
	            // At position 0.5 the alpha is 0.5 and the scale is 0.9 + 0.1 × 0.5 = 0.95.
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);
	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}
	
	/**
	 * Builds one WallpaperView per card; the card lists are shared with the outer class.
	 */
	class WallpaperPagerAdapter extends PagerAdapter {
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String imageUrl = null;
			Bitmap imageBitmap = null;
			WallpaperView view = (WallpaperView) View.inflate(getContext(), R.layout.wallpaper_view, null);
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Card item;
			if (group != null) {
				item = group.getCard(position);
			} else {
				item = wallpapers.getCard(position);
			}
			view.getImageView().setTag(item);
			File cachedFile = getCachedFile(item.getImageUrl());
			// The page for the opened card, built while the transition image shows, takes over
			// from it. Its bitmap is loaded synchronously so the page already holds a picture when
			// it replaces the animation.
			if (transitionImage.getVisibility() == View.VISIBLE 
					&& selectedView != null 
					&& initialPosition == position) {
				setBackgroundColor(getResources().getColor(android.R.color.white));
				transitionImage.setVisibility(View.GONE);
				if (cachedFile != null) {
					imageBitmap = loadBitmap(item);
				} else {
					String itemUrl = item.getImageUrl();
					// A null or file: URL is loaded synchronously. A network full image shows the
					// selected card's thumbnail first and queues its URL for the asynchronous
					// load.
					if (itemUrl == null || itemUrl.startsWith("file:")) {
						imageBitmap = loadBitmap(item);
					} else {
						Card selectedItem = (Card) selectedView.getTag();
						imageBitmap = loadThumbnail(
								selectedItem.getThumbnailUrl(), 
								selectedView.getWidth(), 
								selectedView.getHeight());
						imageUrl = item.getImageUrl();
					}
				}
			} 
			// When no bitmap is set yet, a cached full image is loaded asynchronously; otherwise
			// the thumbnail is loaded, and the load listener then chains to the full image.
			if (imageBitmap == null && cachedFile != null) {
				imageUrl = item.getImageUrl();
			}
			if (imageBitmap == null && imageUrl == null) {
				imageUrl = item.getThumbnailUrl();
			}
			if (imageBitmap != null) {
				view.getImageView().setImageBitmap(imageBitmap);
			}
			if (imageUrl != null) {
				// This is a reference comparison, so the thumb flag is true only when imageUrl was
				// taken from getThumbnailUrl itself.
				displayImage(item, view, loadListener, imageUrl == item.getThumbnailUrl());
			} else {
				// With nothing left to load asynchronously, the progress indicator is hidden.
				view.hideProgress();
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		transitionImage = (TransitionImage) findViewById(R.id.animation_wallpaper);
		transitionImage.setVisibility(View.GONE);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Keeps two pages built on each side of the current one.
		viewPager.setOffscreenPageLimit(2);
		adapter = new WallpaperPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setVisibility(View.GONE);
		// The transformer uses view properties that exist from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewPager.setPageTransformer(true, new ZoomPageTransformer());
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				try {
					Card item;
					if (group != null) {
						item = group.getCard(position);
					} else {
						item = wallpapers.getCard(position);
					}
					// The used count is shown for cards with a positive count and a URL that does
					// not start with "file".
					if (item.getUsedCount() > 0 && 
							item.getImageUrl() != null && 
							!item.getImageUrl().startsWith("file")) {
						usedCountView.setVisibility(View.VISIBLE);
						usedCountView.setText(item.getUsedCount() + "");
					} else {
						usedCountView.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
				}
			}
		});
		controlButtons = (FrameLayout) findViewById(R.id.control_buttons);
		controlButtons.setVisibility(View.GONE);
		lockButton = (Button) findViewById(R.id.btn_lock_wallpaper);
		lockButton.setOnClickListener(this);
		desktopButton = (Button) findViewById(R.id.btn_desktop_wallpaper);
		desktopButton.setOnClickListener(this);
		usedCountView = (TextView) findViewById(R.id.btn_used_wallpapers);
		usedCountView.setCompoundDrawablePadding(20);
		usedCountView.setVisibility(View.INVISIBLE);
		// Both durations are twice the platform's short animation time.
		enterDuration =  getResources().getInteger(android.R.integer.config_shortAnimTime) * 2;
		exitDuration = getResources().getInteger(android.R.integer.config_shortAnimTime) * 2;
   		// Ends the open animation. A close requested meanwhile wins: animator is cleared first so
   		// startExitTransition can store its own, and the pager is never populated.
   		enterListener = new TransitionListener() {
   			@Override
   			public void onTransitionEnd(TransitionImage view) {
		   		animator = null;
		   		if (pendingClose) {
		   			startExitTransitionSafely();
		   			pendingClose = false;
		   	   		return;
		   		}
				// pageCount must be set before setAdapter so the adapter reports the right size.
				// The non-smooth setCurrentItem jumps straight to the opened card, whose
				// instantiateItem hides the transition image.
				if (group != null) {
		   			pageCount = group.getCount();
		   		} else {
		   			pageCount = WallpaperCardFragment.cardCount(context, wallpapers);
		   		}
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(initialPosition, false);
				viewPager.setVisibility(View.VISIBLE);
				controlButtons.setVisibility(View.VISIBLE);
				Card item;
				if (group != null) {
					item = group.getCard(viewPager.getCurrentItem());
				} else {
					item = wallpapers.getCard(viewPager.getCurrentItem());
				}
				if (item != null 
						&& item.getUsedCount() > 0 
						&& item.getImageUrl() != null 
						&& !item.getImageUrl().startsWith("file")
						&& !item.getImageUrl().startsWith("drawable://")) {
					usedCountView.setVisibility(View.VISIBLE);
					usedCountView.setText(item.getUsedCount() + "");
				} else {
					usedCountView.setVisibility(View.INVISIBLE);
				}
   			}
   		};
   		exitListener = new TransitionListener() {
   			@Override
   			public void onTransitionEnd(TransitionImage view) {
		   		// Hides the overlay, clears the transition state and replays an open that arrived
		   		// during the exit.
		   		WallpaperPager.this.setVisibility(View.GONE);
		   		animator = null;
		   		pendingClose = false;
		   		if (pendingOpen) {
		   			animateFromSelected();
		   			pendingOpen = false;
		   		}
   			}
   		};
   		
   		loadListener = new WallpaperImageLoadListener();
	}
	
	/**
	 * Attached only to pager pages: v is the image view tagged with its Card, and its parent is
	 * the WallpaperView.
	 */
	class WallpaperImageLoadListener implements ImageLoadingListener {
		
		@Override
		public void onLoadingStarted(String path, View v) {
			
		}

		@Override
		public void onLoadingFailed(String path, View v, FailReason e) {
			try {
				// Results that arrive after the overlay is hidden are ignored.
				if (WallpaperPager.this.getVisibility() != View.VISIBLE) {
					return;
				}
				Card item = (Card) v.getTag();
				// A failed thumbnail falls through to loading the full image; a failed full image
				// shows the network error toast.
				if (path.equals(item.getThumbnailUrl()) && !path.equals(item.getImageUrl())) {
					displayImage(item, (WallpaperView) v.getParent(), this, false);
				} else {
					showNetworkError();
				}
			} catch (Exception e1) {
			}
		}

		@Override
		public void onLoadingCancelled(String path, View v) {
			
		}

		@Override
		public void onLoadingComplete(String path, View v, Bitmap bitmap) {
			try {
				if (WallpaperPager.this.getVisibility() != View.VISIBLE) {
					return;
				}
				Card item = (Card) v.getTag();
				// After a thumbnail completes, the full image load starts. After a full image
				// completes, progress is cleared and any desk or lock wallpaper that onClick
				// queued for this URL is applied and its key cleared.
				if (path.equals(item.getThumbnailUrl()) && !path.equals(item.getImageUrl())) {
					displayImage(item, (WallpaperView) v.getParent(), this, false);
				} else {
					((WallpaperView) v.getParent()).hideProgress();
					((WallpaperView) v.getParent()).setProgressText(null);
					if (path.equals(PreferenceHelper.getString(getContext(), "loading_desk_wallpaper_url", null))) {
						WallpaperHelper.setWallpaperFromItem(getContext(), item, true);
						PreferenceHelper.putString(getContext(), "loading_desk_wallpaper_url", null);
					}if (path.equals(PreferenceHelper.getString(getContext(), "loading_lockscreen_wallpaper_url", null))) {
						WallpaperHelper.saveAndApplyWallpaper(getContext(), item, true, true);
						PreferenceHelper.putString(getContext(), "loading_lockscreen_wallpaper_url", null);
					}
				}
			} catch (Exception e) {
			}
		}
		
	}
}
