/*
 * Shows wallpaper cards in a pull-to-refresh list in which each list row holds one, two or three
 * cards in a randomly chosen layout. Cards come from a CacheManager that reloadCards rebuilds:
 * from a database query by category, or through loadLocal when category is 2. Pulling down,
 * pulling up or scrolling near the end calls loadNewer or loadOlder. For category 2 these only
 * post a delayed reload; otherwise they start a PageLoadTask. Each path ends in onDataLoaded,
 * which reloads the cards, refreshes the adapter and closes the refresh indicator. CardAdapter
 * groups cards into CardRow entries lazily from getCount, and loadCardImage shows each card's
 * thumbnail, or its full image when that is already in the loader's disk cache.
 */
package com.dalvodor.wallpaper.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvodor.launcher.R;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.task.LoadHandle;
import com.dalvodor.wallpaper.task.LoadResult;
import com.dalvodor.wallpaper.task.PageLoadTask;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class WallpaperCardFragment extends Fragment {
   /**
    * Static, so every instance shares the spacings last read in onViewCreated; the adapter's size
    * arithmetic reads them on every bind.
    */
   private static int verticalSpacing;
   private static int horizontalSpacing;
   /**
    * Static and cleared by the first updateRefreshing call of any instance, so only the first
    * shown fragment can start the cached-cards auto refresh.
    */
   private static boolean initialLoad = true;
   /**
    * Shared source for row sizes and layout variants; because it is seeded from the clock, each
    * run and each rebuilt adapter arranges rows differently.
    */
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Non-null while a PageLoadTask started here is running; a further loadNewer or loadOlder then
    * starts nothing and only closes the refresh indicator.
    */
   LoadHandle loadHandle;
   private Context context;
   /**
    * Cards currently shown; the adapter reads it on every call, and previews receive it on click.
    */
   private CacheManager cards;
   private PullToRefreshListView listView;
   private CardAdapter adapter;
   private boolean scrolling;
   /**
    * Top padding of the inner list; a wide-layout double row also subtracts half of it from its
    * height.
    */
   private int cardTop;
   private WallpaperStore store;
   /**
    * Guards the category 2 path so that only one delayed finish is pending at a time.
    */
   private boolean refreshPending;
   /**
    * Stays true until some page load succeeds, which decides whether loadNewer asks for the first
    * page or for newer ones.
    */
   private boolean firstPage = true;
   /**
    * When false the list allows only pull-down and scroll-triggered loading stops; it is reset
    * only by refreshAll.
    */
   private boolean hasMore = true;
   /**
    * Number of items from the end at which scrolling starts an older-page load; updateRefreshing
    * sets it to 2 on Wi-Fi and 5 otherwise.
    */
   private int scrollThreshold = 2;
   /**
    * Defaults to 1. Category 1 gets the auto refresh, the network-error toast and the shared image
    * options, while category 2 loads through loadLocal without any task.
    */
   private int category = 1;
   /**
    * Every card image view shares this listener; the clicked view and the current card set go to
    * the activity for a preview.
    */
   private View.OnClickListener cardClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         ((WallpaperStore) WallpaperCardFragment.this.getActivity()).previewWallpaper(view, WallpaperCardFragment.this.cards);
      }
   };
   private DisplayImageOptions imageOptions;
   private ImageScaleListener imageListener;

   public WallpaperCardFragment() {
      // The same stub drawable serves loading, empty and failed images; RGB_565 halves bitmap
      // memory compared with ARGB_8888 by dropping alpha.
      this.imageOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_stub).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
      this.imageListener = new ImageScaleListener();
   }

   /**
    * Builds a fresh CacheManager and only then decides whether it replaces the current one, so a
    * failed or empty load never blanks a list that has content.
    */
   private void reloadCards() {
      CacheManager loaded = new CacheManager(this.context);
      if (this.category != 2) {
         loaded.load(WallpaperDatabase.getInstance(this.context).query("category=" + this.category, null));
      } else {
         loaded.loadLocal();
         // With local cards, an unchanged count after a reload means nothing new appeared, so
         // paging further is switched off.
         if (this.cards != null && this.cards.getCount() == loaded.getCount()) {
            this.hasMore = false;
         }
      }

      // An empty result is adopted only when there were no cards yet; this also keeps cards
      // non-null after the first call, which later getCount calls on it rely on.
      if (this.cards == null || loaded.getCount() > 0) {
         this.cards = loaded;
      }

   }

   /**
    * Builds the list view and wires pull events to the header fade, refresh events to loadNewer or
    * loadOlder, and scrolling to loading older pages and to the scrolling flag.
    */
   private PullToRefreshListView createListView() {
      PullToRefreshListView view = (PullToRefreshListView) this.getLayoutInflater(null).inflate(R.layout.card_fragment, null);
      ListView refreshableView = view.getRefreshableView();
      // A transparent selector hides the row press highlight, leaving feedback to the card views.
      refreshableView.setSelector(new ColorDrawable(Color.TRANSPARENT));
      refreshableView.setFastScrollEnabled(false);
      refreshableView.setVerticalScrollBarEnabled(false);
      // Pull-up is offered only while more pages may exist; updateListMode and onDataLoaded keep
      // this in step later.
      view.setMode(this.hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
      ILoadingLayout loadingLayoutProxy = view.getLoadingLayoutProxy();
      loadingLayoutProxy.setPullLabel(this.getString(R.string.custom_pulldown_str));
      loadingLayoutProxy.setReleaseLabel(this.getString(R.string.custom_pull_release_str));
      loadingLayoutProxy.setRefreshingLabel(this.getString(R.string.custom_pull_loading_str));
      view.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
         @Override
         public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {
            // Starting a pull calls fadeHeader(1, 0); refreshing or returning to rest calls it
            // with the arguments reversed.
            if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
               WallpaperCardFragment.this.store.fadeHeader(1.0F, 0.0F);
            } else if (state == PullToRefreshBase.State.REFRESHING || state == PullToRefreshBase.State.RESET) {
               WallpaperCardFragment.this.store.fadeHeader(0.0F, 1.0F);
            }

         }
      });
      view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
         @Override
         public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            WallpaperCardFragment.this.store.fadeHeader(1.0F, 0.0F);
            WallpaperCardFragment.this.loadNewer();
         }

         @Override
         public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Checked again here because hasMore may have turned false after the mode was last
            // set.
            if (WallpaperCardFragment.this.hasMore) {
               WallpaperCardFragment.this.loadOlder();
            }

         }
      });
      view.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with 20 items and a threshold of 2, loading starts once the last visible
            // item is past position 18. Lists under 10 items never trigger it, and repeated calls
            // while a load runs go to the loadHandle branch.
            if (WallpaperCardFragment.this.hasMore && totalItemCount >= 10 && firstVisibleItem + visibleItemCount > totalItemCount - WallpaperCardFragment.this.scrollThreshold) {
               WallpaperCardFragment.this.loadOlder();
            }

         }

         @Override
         public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            ((WallpaperStore) WallpaperCardFragment.this.getActivity()).resetPager();
            if (scrollState == SCROLL_STATE_IDLE) {
               WallpaperCardFragment.this.scrolling = false;
            } else {
               WallpaperCardFragment.this.scrolling = true;
            }

         }
      });
      return view;
   }

   /**
    * Example: category 1 on the first call, with 5 cached cards and network available; the middle
    * test is false, so the list starts refreshing. A later call with cards present does not.
    * Category 2 never does, and an empty non-local list always does.
    */
   private void updateRefreshing() {
      boolean startRefresh;
      if (this.category == 2) {
         startRefresh = false;
      } else if (this.cards.getCount() != 0 && (!initialLoad || this.category != 1 || !WallpaperHelper.isNetworkAvailable(this.context))) {
         startRefresh = false;
      } else {
         startRefresh = true;
      }

      if (startRefresh && this.listView != null) {
         // Posted so that it runs after the list view has finished its current layout work; any
         // earlier refresh state is closed before refreshing is set again.
         this.listView.post(new Runnable() {
            @Override
            public void run() {
               WallpaperCardFragment.this.listView.onRefreshComplete();
               WallpaperCardFragment.this.listView.setRefreshing(true);
            }
         });
      }

      // Cleared whatever branch ran, so returning to this or another fragment does not refresh
      // again just because cards are cached.
      initialLoad = false;
      int threshold = 2;
      // A larger threshold off Wi-Fi starts older-page loads earlier, giving slower networks more
      // lead time.
      if (!WallpaperHelper.isWifiConnected(this.context)) {
         threshold = 5;
      }

      this.scrollThreshold = threshold;
   }

   /**
    * A null card set counts as 0; the context argument is not read.
    */
   public static int cardCount(Context context, CacheManager cards) {
      int count;
      if (cards != null) {
         count = cards.getCount();
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * Binds a card to an image view, skipping the load when the view already shows that card's
    * thumbnail. The view's tag records the bound card, and the card records which URL it used, so
    * a later call can switch to the full image.
    */
   private void loadCardImage(ImageView view, Card card) {
      try {
         String imageUrl = card.getImageUrl();
         String thumbnailUrl = card.getThumbnailUrl();
         String displayedUrl = card.getDisplayedUrl();
         File imageFile = WallpaperHelper.getCachedImageFile(this.context, imageUrl);
         File thumbnailFile = WallpaperHelper.getCachedImageFile(this.context, thumbnailUrl);
         // the thumbnail is shown although the full image is already cached
         boolean upgrade = displayedUrl != null && displayedUrl.equals(thumbnailUrl) && imageFile != null && imageFile.exists();
         Object tag = view.getTag();
         // A load happens when the full image can replace a shown thumbnail, when the view carries
         // no card or a card with another thumbnail, or when neither cached file could be
         // resolved.
         if (upgrade || tag == null || !(tag instanceof Card) || !card.getThumbnailUrl().equals(((Card) tag).getThumbnailUrl())
               || thumbnailFile == null && imageFile == null) {
            view.setTag(card);
            String url = card.getThumbnailUrl();
            File cachedFile = null;

            try {
               // Any failure of the disk cache lookup leaves cachedFile null, so the thumbnail is
               // used.
               cachedFile = WallpaperHelper.getImageLoader(this.context).getDiskCache().get(card.getImageUrl());
            } catch (Exception ignored) {
            }

            if (cachedFile != null && cachedFile.exists()) {
               url = card.getImageUrl();
            }

            // Recording the chosen URL lets a later bind detect the thumbnail-to-full upgrade and
            // lets the failure listener match its URL.
            card.setDisplayedUrl(url);
            // Categories other than 1 build options per card so that the card's own decoding
            // options apply; category 1 reuses the shared options.
            if (this.category != 1) {
               DisplayImageOptions options = (new DisplayImageOptions.Builder()).showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_stub).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).decodingOptions(card.getDisplayExtra()).bitmapConfig(Bitmap.Config.RGB_565).build();
               WallpaperHelper.getImageLoader(this.context).displayImage(url, view, options, this.imageListener);
            } else {
               WallpaperHelper.getImageLoader(this.context).displayImage(url, view, this.imageOptions, this.imageListener);
            }
         }
      } catch (Exception ex) {
         // Any failure is only printed, leaving the view with whatever it showed before.
         ex.printStackTrace();
      }

   }

   protected void refreshAll() {
      // The cleared cache's files go once the main thread's current work is done. After that the
      // page starts over as after a first start: its cards are loaded again into new row views, so
      // their thumbnails are fetched anew.
      new Handler().post(new Runnable() {
         @Override
         public void run() {
            WallpaperCardFragment.this.hasMore = true;
            // Clearing cards first makes reloadCards adopt the new set even when it is empty, and
            // skips the category 2 equal-count check, so hasMore stays true.
            WallpaperCardFragment.this.cards = null;
            WallpaperCardFragment.this.reloadCards();
            // The adapter is null before onViewCreated and after onDestroyView; then there is no
            // list to rebind.
            if (WallpaperCardFragment.this.adapter != null) {
               WallpaperCardFragment.this.adapter = WallpaperCardFragment.this.new CardAdapter();
               WallpaperCardFragment.this.getListView().setAdapter(WallpaperCardFragment.this.adapter);
            }

            WallpaperCardFragment.this.updateRefreshing();
         }
      });
   }

   protected boolean isScrolling() {
      return this.scrolling;
   }

   /**
    * Briefly dims the list, rebuilds the adapter so rows are rearranged, then restores the scroll
    * position to the first visible card and fades back in.
    */
   protected void animateRefresh() {
      if (this.listView != null) {
         Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
               ListView refreshableView = WallpaperCardFragment.this.listView.getRefreshableView();
               View firstChild;
               // At the top of the list the first children are header views, so the first card row
               // sits after them.
               if (refreshableView.getFirstVisiblePosition() == 0) {
                  firstChild = refreshableView.getChildAt(refreshableView.getHeaderViewsCount());
               } else {
                  firstChild = refreshableView.getChildAt(0);
               }

               // Double and triple rows are FrameLayouts, and their first child holds the row's
               // first card.
               if (firstChild instanceof ViewGroup) {
                  firstChild = ((ViewGroup) firstChild).getChildAt(0);
               }

               Card tag;
               Card.CardInfo info;
               if (firstChild != null && (tag = (Card) firstChild.getTag()) != null) {
                  info = tag.getCardInfo();
               } else {
                  info = null;
               }

               int cardIndex;
               if (info != null) {
                  cardIndex = info.index;
               } else {
                  cardIndex = 0;
               }

               // A new adapter starts with no rows, so rows are regenerated with new random
               // layouts before scrolling back to the card index.
               WallpaperCardFragment.this.adapter = WallpaperCardFragment.this.new CardAdapter();
               WallpaperCardFragment.this.getListView().setAdapter(WallpaperCardFragment.this.adapter);
               WallpaperCardFragment.this.scrollToCard(cardIndex);
               // Fade-in starts at 0.8, slightly brighter than the 0.6 the fade-out ended at.
               AlphaAnimation fadeIn = new AlphaAnimation(0.8F, 1.0F);
               fadeIn.setDuration(600L);
               fadeIn.setInterpolator(new DecelerateInterpolator());
               WallpaperCardFragment.this.listView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
         };
         // Only 100 ms, so the rebuild in the end listener happens almost immediately.
         Animation fadeOut = new AlphaAnimation(1.0F, 0.6F);
         fadeOut.setDuration(100L);
         fadeOut.setInterpolator(new AccelerateInterpolator());
         fadeOut.setAnimationListener(fadeOutListener);
         this.listView.startAnimation(fadeOut);
      }

   }

   /**
    * Loads the newest page (or the first one) and scrolls to the top on success.
    */
   void loadNewer() {
      int pageMode = PageLoadTask.MODE_FIRST;
      // Local cards need no network; after 1000 ms the cards are simply reloaded.
      if (this.category == 2) {
         if (this.refreshPending) {
            return;
         }

         this.refreshPending = true;
         Handler handler = new Handler();
         Runnable finish = new Runnable() {
            @Override
            public void run() {
               WallpaperCardFragment.this.firstPage = false;
               WallpaperCardFragment.this.onDataLoaded(true, false);
               WallpaperCardFragment.this.refreshPending = false;
            }
         };
         handler.postDelayed(finish, 1000L);
      } else if (this.loadHandle != null) {
         this.onDataLoaded(false, false);
      } else {
         // The first page is loaded until a load succeeds, then newer ones.
         if (!this.firstPage) {
            pageMode = PageLoadTask.MODE_NEWER;
         }

         // onPostExecute passes the task's result on as a LoadResult; the handle is cleared before
         // onDataLoaded so that a new pull can start a load.
         PageLoadTask task = new PageLoadTask(this.getActivity(), pageMode, this.category) {
            protected void onLoadFinished(LoadResult result) {
               WallpaperCardFragment.this.loadHandle = null;
               if (result == LoadResult.SUCCESS) {
                  WallpaperCardFragment.this.firstPage = false;
               }

               // Newer cards appear at the top, so a successful load scrolls to position 0.
               WallpaperCardFragment.this.onDataLoaded(result == LoadResult.SUCCESS, true);
            }

            @Override
            protected void onPostExecute(Object result) {
               this.onLoadFinished((LoadResult) result);
            }
         };
         this.loadHandle = task.start();
      }
   }

   /**
    * Loads the next older page; it follows the same guards as loadNewer but always uses
    * MODE_OLDER.
    */
   void loadOlder() {
      if (this.category == 2) {
         if (this.refreshPending) {
            return;
         }

         this.refreshPending = true;
         Handler handler = new Handler();
         Runnable finish = new Runnable() {
            @Override
            public void run() {
               WallpaperCardFragment.this.firstPage = false;
               WallpaperCardFragment.this.onDataLoaded(true, false);
               WallpaperCardFragment.this.refreshPending = false;
            }
         };
         handler.postDelayed(finish, 1000L);
      } else if (this.loadHandle != null) {
         this.onDataLoaded(false, false);
      } else {
         PageLoadTask task = new PageLoadTask(this.getActivity(), PageLoadTask.MODE_OLDER, this.category) {
            protected void onLoadFinished(LoadResult result) {
               WallpaperCardFragment.this.loadHandle = null;
               // An empty older page ends paging: onDataLoaded then sets the list to pull-down
               // only.
               if (result == LoadResult.EMPTY) {
                  WallpaperCardFragment.this.hasMore = false;
               }

               if (result == LoadResult.SUCCESS) {
                  WallpaperCardFragment.this.firstPage = false;
               }

               // The position is kept so that older cards appear below what the user is reading.
               WallpaperCardFragment.this.onDataLoaded(result == LoadResult.SUCCESS, false);
            }

            @Override
            protected void onPostExecute(Object result) {
               this.onLoadFinished((LoadResult) result);
            }
         };
         this.loadHandle = task.start();
      }
   }

   protected PullToRefreshListView getListView() {
      return this.listView;
   }

   /**
    * Notifying the adapter makes the list read getCount again, which extends rows to the current
    * cards. It assumes the adapter exists whenever listView does.
    */
   protected void updateListMode() {
      if (this.listView != null) {
         this.adapter.notifyDataSetChanged();
         PullToRefreshBase.Mode mode;
         if (this.hasMore) {
            mode = PullToRefreshBase.Mode.BOTH;
         } else {
            mode = PullToRefreshBase.Mode.PULL_FROM_START;
         }

         this.listView.setMode(mode);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
      // The application context is kept because it outlives the activity, and the adapter and
      // helpers use it long after this call.
      this.context = this.getActivity().getApplicationContext();
      // getInt yields 0 for a missing key, so 0 means no saved category and the default or
      // setCategory value stays.
      if (savedState != null && savedState.getInt("category") != 0) {
         this.category = savedState.getInt("category");
      }

      this.listView = this.createListView();
      return this.listView;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The hosting activity must be a WallpaperStore or this cast throws; listeners and callbacks
      // use it through store.
      this.store = (WallpaperStore) activity;
   }

   @Override
   public void onViewCreated(View view, Bundle savedState) {
      super.onViewCreated(view, savedState);
      // Read before the adapter is created because row sizes depend on them.
      verticalSpacing = this.getResources().getDimensionPixelOffset(R.dimen.flash_vertical_spacing);
      horizontalSpacing = this.getResources().getDimensionPixelOffset(R.dimen.flash_horizontal_spacing);
      this.cardTop = this.getResources().getDimensionPixelOffset(R.dimen.card_top);
      this.reloadCards();
      this.adapter = new WallpaperCardFragment.CardAdapter();
      // The outer view gets side padding of two horizontal spacings; only the inner list gets the
      // top padding.
      this.getListView().setPadding(horizontalSpacing * 2, 0, horizontalSpacing * 2, 0);
      ListView refreshableView = this.getListView().getRefreshableView();
      refreshableView.setPadding(0, this.cardTop, 0, 0);
      refreshableView.setAdapter(this.adapter);
      refreshableView.setVerticalFadingEdgeEnabled(false);
      // Removing the divider drawable resets the divider height, so the height must be set
      // afterwards; the result is blank gaps of one vertical spacing between rows.
      refreshableView.setDivider(null);
      refreshableView.setDividerHeight(verticalSpacing);
      refreshableView.setHeaderDividersEnabled(false);
      refreshableView.setFooterDividersEnabled(false);
   }

   /**
    * Final step of every load path. On success it reloads cards and refreshes the adapter; in
    * every case it closes the refresh indicator and syncs the pull mode.
    */
   public void onDataLoaded(boolean success, boolean scrollToTop) {
      if (success) {
         this.reloadCards();
         this.updateListMode();
      }

      if (this.listView != null) {
         this.listView.onRefreshComplete();
         PullToRefreshBase.Mode mode;
         if (this.hasMore) {
            mode = PullToRefreshBase.Mode.BOTH;
         } else {
            mode = PullToRefreshBase.Mode.PULL_FROM_START;
         }

         this.listView.setMode(mode);
         if (success && scrollToTop) {
            this.listView.getRefreshableView().setSelection(0);
         }

         // Only an empty category 1 list after a failed load shows the error, so a failure with
         // cards on screen stays silent.
         if (!success && this.cards.getCount() == 0 && this.category == 1) {
            Toast.makeText(this.getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
         }
      }

   }

   /**
    * Returns false without touching the rect when rect is null; otherwise fillCardRect fills it,
    * or sets it to all zeros when the card has no view on screen.
    */
   public boolean getCardRect(int cardIndex, Rect rect) {
      boolean found;
      if (rect == null) {
         found = false;
      } else {
         found = this.adapter.fillCardRect(cardIndex, this.listView.getRefreshableView(), rect);
      }

      return found;
   }

   /**
    * Must be called before onCreateView to matter, since a saved non-zero category overrides it
    * there.
    */
   public void setCategory(int category) {
      this.category = category;
   }

   /**
    * Scrolls only when the card's row is outside the visible range, so a visible card does not
    * move.
    */
   public void scrollToCard(int cardIndex) {
      // Refreshing first makes rows cover the current cards, so a newly loaded card index can be
      // found.
      this.updateListMode();
      int rowIndex = this.adapter.findRowIndex(cardIndex);
      if (rowIndex >= 0) {
         ListView refreshableView = this.listView.getRefreshableView();
         int position = rowIndex + refreshableView.getHeaderViewsCount();
         // Position counts header views, matching the list's own positions.
         if (position < refreshableView.getFirstVisiblePosition() || position > refreshableView.getLastVisiblePosition()) {
            refreshableView.setSelection(position);
         }
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Restored in onCreateView.
      outState.putInt("category", this.category);
   }

   @Override
   public void onResume() {
      super.onResume();
      this.updateRefreshing();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Clearing these lets posted work and load results that arrive later see a null listView and
      // skip view updates.
      this.listView.setAdapter(null);
      this.adapter = null;
      this.listView = null;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Both arguments equal 1 on leaving; store is then cleared.
      this.store.fadeHeader(1.0F, 1.0F);
      this.store = null;
   }

   /**
    * Groups consecutive cards into rows of one to three. A list position is a row index, not a
    * card index, and the rows are extended lazily from getCount.
    */
   class CardAdapter extends BaseAdapter {
      /**
       * In card order; each row begins where the previous one ended.
       */
      private ArrayList<CardRow> rows = new ArrayList<>();
      /**
       * Number of cards covered by rows, i.e. the sum of all row counts.
       */
      private int loadedCount = 0;

      public CardAdapter() {
      }

      /**
       * 0 when there are no rows, which counts as "previous row not single" for pickRowSpan.
       */
      private int lastRowSpan() {
         return this.rows.size() == 0 ? 0 : this.rows.get(this.rows.size() - 1).count;
      }

      private View getSingleView(CardRow row, View convertView, ViewGroup parent) {
         // The view type equals count - 1, so a recycled view here was created by this method.
         ImageView imageView = (ImageView) convertView;
         if (imageView == null) {
            imageView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            imageView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
         }

         Card card = this.getCard(row.start);
         WallpaperCardFragment.this.loadCardImage(imageView, card);
         // Example: parent 1200 px, spacing 12: 400 - 16 = 384, so three rows take the parent
         // height less four spacings.
         imageView.getLayoutParams().height = parent.getMeasuredHeight() / 3 - WallpaperCardFragment.verticalSpacing * 4 / 3;
         return imageView;
      }

      private View getDoubleView(CardRow row, View convertView, ViewGroup parent) {
         FrameLayout layout = (FrameLayout) convertView;
         if (layout == null) {
            ImageView leftView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            leftParams.gravity = Gravity.TOP | Gravity.LEFT;
            ImageView rightView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layout = new FrameLayout(parent.getContext());
            layout.addView(leftView, leftParams);
            layout.addView(rightView, rightParams);
            leftView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
            rightView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         }

         Card leftCard = this.getCard(row.start);
         Card rightCard = this.getCard(row.start + 1);
         int leftThirds;
         // LeftDouble gives the left card one third of the width and RightDouble gives it two
         // thirds; the wide layout splits in halves instead.
         if (row.layout == WallpaperCardFragment.RowLayout.LeftDouble) {
            leftThirds = 1;
         } else {
            leftThirds = 2;
         }

         ImageView leftChild = (ImageView) layout.getChildAt(0);
         WallpaperCardFragment.this.loadCardImage(leftChild, leftCard);
         int leftWidth;
         // Example: width 900, spacing 10, LeftDouble: left 300 - 10 = 290, right 900 - 10 - 290 =
         // 600, leaving a 10 px gap between them.
         if (PreferenceHelper.isWideLayout(WallpaperCardFragment.this.getActivity())) {
            leftWidth = parent.getMeasuredWidth() / 2 - WallpaperCardFragment.horizontalSpacing;
         } else {
            leftWidth = leftThirds * (parent.getMeasuredWidth() / 3) - WallpaperCardFragment.horizontalSpacing;
         }

         ((FrameLayout.LayoutParams) leftChild.getLayoutParams()).width = leftWidth;
         ImageView rightChild = (ImageView) layout.getChildAt(1);
         WallpaperCardFragment.this.loadCardImage(rightChild, rightCard);
         ((FrameLayout.LayoutParams) rightChild.getLayoutParams()).width = parent.getMeasuredWidth() - WallpaperCardFragment.horizontalSpacing - leftWidth;
         if (PreferenceHelper.isWideLayout(WallpaperCardFragment.this.getActivity())) {
            // Example: height 1200, spacing 12, card top 40: 600 - 18 - 20 = 562, so two wide rows
            // fill one screen.
            layout.getLayoutParams().height = parent.getMeasuredHeight() / 2 - WallpaperCardFragment.verticalSpacing * 3 / 2 - WallpaperCardFragment.this.cardTop / 2;
         } else {
            layout.getLayoutParams().height = parent.getMeasuredHeight() / 3 - WallpaperCardFragment.verticalSpacing * 4 / 3;
         }

         return layout;
      }

      private boolean lastRowIsSingle() {
         return this.lastRowSpan() == 1;
      }

      /**
       * The wide layout always uses 2. Otherwise a roll of 1 to 10 gives 1 for 1–2 (20%), 3 for
       * 7–10 (40%) and 2 otherwise (40%).
       */
      private int randomRowSize() {
         int size = 2;
         if (!PreferenceHelper.isWideLayout(WallpaperCardFragment.this.getActivity())) {
            int roll = WallpaperCardFragment.random.nextInt(10) + 1;
            if (roll > 6) {
               size = 3;
            } else if (roll <= 2) {
               size = 1;
            }
         }

         return size;
      }

      /**
       * Returns 0 when all cards are covered, 1 for a single remaining card, and otherwise a
       * random size clipped to the remaining cards.
       */
      private int pickRowSpan(int start) {
         int total;
         if (WallpaperCardFragment.this.cards != null) {
            total = WallpaperCardFragment.cardCount(WallpaperCardFragment.this.context, WallpaperCardFragment.this.cards);
         } else {
            total = 0;
         }

         int span = 0;
         if (start != total) {
            if (start == total - 1) {
               span = 1;
            } else {
               int size = this.randomRowSize();
               // Only a size of 3 with 2 cards left reaches here; it becomes a row of 2.
               if (size > total - start) {
                  span = total - start;
               } else if (size == 3) {
                  span = 3;
               } else if (size == 1 && !this.lastRowIsSingle()) {
                  span = 1;
               } else {
                  span = 2;
               }
            }
         }

         return span;
      }

      /**
       * Three cards: one large card of row height beside two small cards stacked on top of each
       * other.
       */
      private View getTripleView(CardRow row, View convertView, ViewGroup parent) {
         FrameLayout layout = (FrameLayout) convertView;
         if (layout == null) {
            ImageView firstView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            FrameLayout.LayoutParams firstParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            firstParams.gravity = Gravity.TOP | Gravity.LEFT;
            ImageView secondView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            FrameLayout.LayoutParams secondParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            secondParams.gravity = Gravity.TOP | Gravity.RIGHT;
            ImageView thirdView = WallpaperCardFragment.this.new CenterCropImageView(parent.getContext());
            FrameLayout.LayoutParams thirdParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            thirdParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layout = new FrameLayout(parent.getContext());
            layout.addView(firstView, firstParams);
            layout.addView(secondView, secondParams);
            layout.addView(thirdView, thirdParams);
            firstView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
            secondView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
            thirdView.setOnClickListener(WallpaperCardFragment.this.cardClickListener);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         }

         ImageView firstChild = (ImageView) layout.getChildAt(0);
         WallpaperCardFragment.this.loadCardImage(firstChild, this.getCard(row.start));
         ImageView secondChild = (ImageView) layout.getChildAt(1);
         WallpaperCardFragment.this.loadCardImage(secondChild, this.getCard(row.start + 1));
         ImageView thirdChild = (ImageView) layout.getChildAt(2);
         WallpaperCardFragment.this.loadCardImage(thirdChild, this.getCard(row.start + 2));
         // RightTriple puts the two small cards on the left and the large one on the right.
         if (row.layout == WallpaperCardFragment.RowLayout.RightTriple) {
            int smallWidth = parent.getMeasuredWidth() / 3 - WallpaperCardFragment.horizontalSpacing;
            // Example: height 1200, spacing 12: small 200 - 14 = 186, large 400 - 16 = 384, so two
            // small cards plus one spacing equal the large card.
            int smallHeight = parent.getMeasuredHeight() / 6 - WallpaperCardFragment.verticalSpacing * 7 / 6;
            FrameLayout.LayoutParams firstParams = (FrameLayout.LayoutParams) firstChild.getLayoutParams();
            firstParams.width = smallWidth;
            firstParams.height = smallHeight;
            firstParams.gravity = Gravity.TOP | Gravity.LEFT;
            FrameLayout.LayoutParams secondParams = (FrameLayout.LayoutParams) secondChild.getLayoutParams();
            secondParams.width = smallWidth;
            secondParams.height = smallHeight;
            secondParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            FrameLayout.LayoutParams thirdParams = (FrameLayout.LayoutParams) thirdChild.getLayoutParams();
            thirdParams.width = parent.getMeasuredWidth() - WallpaperCardFragment.horizontalSpacing - smallWidth;
            thirdParams.height = parent.getMeasuredHeight() / 3 - WallpaperCardFragment.verticalSpacing * 4 / 3;
            thirdParams.gravity = Gravity.TOP | Gravity.RIGHT;
         } else {
            // Any other triple layout puts the large card at two thirds width on the left and
            // stacks the small ones on the right.
            FrameLayout.LayoutParams firstParams = (FrameLayout.LayoutParams) firstChild.getLayoutParams();
            firstParams.width = parent.getMeasuredWidth() / 3 * 2 - WallpaperCardFragment.horizontalSpacing;
            firstParams.height = parent.getMeasuredHeight() / 3 - WallpaperCardFragment.verticalSpacing * 4 / 3;
            firstParams.gravity = Gravity.TOP | Gravity.LEFT;
            int smallWidth = parent.getMeasuredWidth() - WallpaperCardFragment.horizontalSpacing - firstParams.width;
            int smallHeight = parent.getMeasuredHeight() / 6 - WallpaperCardFragment.verticalSpacing * 7 / 6;
            FrameLayout.LayoutParams secondParams = (FrameLayout.LayoutParams) secondChild.getLayoutParams();
            secondParams.width = smallWidth;
            secondParams.height = smallHeight;
            secondParams.gravity = Gravity.TOP | Gravity.RIGHT;
            FrameLayout.LayoutParams thirdParams = (FrameLayout.LayoutParams) thirdChild.getLayoutParams();
            thirdParams.width = smallWidth;
            thirdParams.height = smallHeight;
            thirdParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
         }

         layout.getLayoutParams().height = parent.getMeasuredHeight() / 3 - WallpaperCardFragment.verticalSpacing * 4 / 3;
         return layout;
      }

      /**
       * Keeps rows consistent with the card count. When cards shrank, trailing rows are dropped
       * until they fit; rows are then appended until pickRowSpan returns 0.
       */
      private void ensureRows(int total) {
         // A total of 0 removes every row; a partly removed row may leave loadedCount below total,
         // and the next step covers that gap again.
         while (this.loadedCount > total) {
            this.loadedCount -= this.rows.remove(this.rows.size() - 1).count;
         }

         // Existing rows are never rearranged, so rows already on screen keep their layout as more
         // cards arrive.
         if (this.loadedCount != total && total != 0) {
            int start = this.loadedCount;
            RowLayout[] layouts = RowLayout.values();

            while (true) {
               int span = this.pickRowSpan(start);
               if (span == 0) {
                  break;
               }

               // a row of the same size as the previous one takes the other variant of that size
               int layoutIndex;
               if (span == this.lastRowSpan()) {
                  // Span s has its two variants at ordinals 2s-2 and 2s-1, so 4s-3 minus the
                  // previous ordinal gives the other one. Example: span 2 after LeftDouble (2)
                  // gives 8-2-3 = 3, RightDouble. Otherwise 2s-1 minus 0 or 1 picks one at random.
                  layoutIndex = span * 4 - this.rows.get(this.rows.size() - 1).layout.ordinal() - 3;
               } else {
                  layoutIndex = span * 2 - 1 - WallpaperCardFragment.random.nextInt(2);
               }

               this.rows.add(new CardRow(start, span, layouts[layoutIndex]));
               start += span;
            }

            this.loadedCount = start;
         }

      }

      /**
       * Linear scan of rows; -1 when the card is not covered by any row.
       */
      int findRowIndex(int cardIndex) {
         int rowIndex = 0;
         for (CardRow row : this.rows) {
            if (cardIndex >= row.start && cardIndex < row.start + row.count) {
               return rowIndex;
            }

            rowIndex++;
         }

         return -1;
      }

      /**
       * Returns the card's image view when its row is on screen, else null. Position counts one
       * per row after the headers, matching list positions.
       */
      View findViewAt(int cardIndex, ListView listView) {
         int position = listView.getHeaderViewsCount();
         for (CardRow row : this.rows) {
            if (cardIndex < row.start || cardIndex >= row.start + row.count) {
               position++;
               continue;
            }

            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
               View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
               if (row.count != 1) {
                  // Children of a multi-card row were added in card order, so the offset from
                  // row.start indexes them.
                  child = ((ViewGroup) child).getChildAt(cardIndex - row.start);
               }

               return child;
            }

            break;
         }

         return null;
      }

      /**
       * Fills rect with the view's visible area in global coordinates; found only reports that a
       * view was on screen.
       */
      boolean fillCardRect(int cardIndex, ListView listView, Rect rect) {
         View view = this.findViewAt(cardIndex, listView);
         boolean found;
         if (view != null) {
            view.getGlobalVisibleRect(rect);
            found = true;
         } else {
            found = false;
            rect.set(0, 0, 0, 0);
         }

         return found;
      }

      public Card getCard(int index) {
         return WallpaperCardFragment.this.cards.getCard(index);
      }

      @Override
      public int getCount() {
         int count;
         if (WallpaperCardFragment.this.cards == null) {
            count = 0;
         } else {
            // Reading the count is where rows are created, so the list sees rows for every card it
            // asks about.
            this.ensureRows(WallpaperCardFragment.cardCount(WallpaperCardFragment.this.context, WallpaperCardFragment.this.cards));
            count = this.rows.size();
         }

         return count;
      }

      @Override
      public Object getItem(int position) {
         return this.getCard(position);
      }

      @Override
      public long getItemId(int position) {
         return this.getCard(position).getId();
      }

      @Override
      public int getItemViewType(int position) {
         // Yields 0, 1 or 2 for single, double and triple rows, within the three types declared,
         // so recycled views always match their row kind.
         return this.rows.get(position).count - 1;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         CardRow row = this.rows.get(position);
         View view;
         switch (row.count) {
         case 1:
            view = this.getSingleView(row, convertView, parent);
            break;
         case 2:
            view = this.getDoubleView(row, convertView, parent);
            break;
         // Counts above 2 do not occur, since pickRowSpan returns at most 3.
         default:
            view = this.getTripleView(row, convertView, parent);
         }

         return view;
      }

      @Override
      public int getViewTypeCount() {
         return 3;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }
   }

   /**
    * Stateless and static, so one instance serves every view without referring to the fragment.
    */
   private static class ImageScaleListener extends SimpleImageLoadingListener {
      /**
       * While loading, CENTER shows the stub at its own size; on completion CENTER_CROP lets
       * CenterCropImageView fit the picture.
       */
      @Override
      public void onLoadingStarted(String imageUri, View view) {
         ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
         ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
         // Clearing the tag when the failed URL is the one recorded for the card makes the next
         // bind retry instead of skipping the view.
         if (view != null) {
            Card tag = (Card) view.getTag();
            if (tag != null && imageUri.equals(tag.getDisplayedUrl())) {
               view.setTag(null);
            }
         }

      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
         // A cancelled thumbnail load also clears the tag, so the view is reloaded on its next
         // bind.
         if (view != null) {
            Card tag = (Card) view.getTag();
            if (tag != null && tag.getThumbnailUrl() != null && tag.getThumbnailUrl().equals(imageUri)) {
               view.setTag(null);
            }
         }

      }
   }

   /**
    * One list row: the index of its first card, how many cards follow (1 to 3) and which variant
    * lays them out.
    */
   static class CardRow {
      int start;
      int count;
      RowLayout layout;

      public CardRow(int start, int count, RowLayout layout) {
         this.start = start;
         this.count = count;
         this.layout = layout;
      }
   }

   /**
    * ImageView whose CENTER_CROP drawing fits the width and centers vertically when the image is
    * relatively taller than the view; other cases use the standard drawing.
    */
   @SuppressLint("AppCompatCustomView")
   private class CenterCropImageView extends ImageView {
      public CenterCropImageView(Context context) {
         super(context);
         // A translucent gray shows behind images that have not loaded yet.
         this.setBackgroundColor(0x60808080);
      }

      @Override
      protected void onDraw(Canvas canvas) {
         Drawable drawable = this.getDrawable();
         if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Applies only once a real bitmap with a known size is shown in CENTER_CROP, not the
            // stub in CENTER.
            if (this.getScaleType() == ImageView.ScaleType.CENTER_CROP && drawableWidth > 0 && drawableHeight > 0) {
               int contentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
               int contentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
               // image is relatively taller than the view: fit the width and center vertically
               if (drawableWidth * contentHeight <= contentWidth * drawableHeight) {
                  // Example: view 300×200, image 600×800: 600·200 ≤ 300·800, scale 0.5, scaled
                  // height 400, offset (200 - 400) / 2 = -100, so the middle of the image shows.
                  float scale = (float) contentWidth / drawableWidth;
                  float offsetY = (contentHeight - drawableHeight * scale) / 2.0F;
                  Matrix imageMatrix = this.getImageMatrix();
                  if (imageMatrix != null) {
                     imageMatrix.setScale(scale, scale);
                     imageMatrix.postTranslate(0.0F, (int) (offsetY + 0.5F));
                  }
               }
            }
         }

         super.onDraw(canvas);
      }
   }

   /**
    * ensureRows depends on this order: ordinals 0–1 are the single-card variants, 2–3 the double
    * and 4–5 the triple, so reordering or adding values breaks its index math.
    */
   enum RowLayout {
      OneFourthSingle,
      OneFourthSingle2,
      LeftDouble,
      RightDouble,
      LeftTriple,
      RightTriple
   }
}
