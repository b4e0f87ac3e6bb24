package com.dalvodor.wallpaper.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.dalvodor.launcher.R;
import com.dalvodor.server.ContentServer;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The store, its pages and the preview pager against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WallpaperStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File images;
    private HttpServer server;
    private WallpaperStore store;
    private ActivityController<WallpaperStore> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        images = tmp.newFolder("images");
        for (int i = 1; i <= 6; i++) image(new File(images, "w" + i + ".jpg"), 90, 160);
        java.nio.file.Files.write(new File(images, "used.properties").toPath(), "w5.jpg=7\n".getBytes());
        serve();
    }

    @After
    public void tearDown() throws Exception {
        reset(server);
    }

    /** Stops the server and drops the app's singletons, which outlive a test's application. */
    static void reset(HttpServer server) throws Exception {
        server.stop(0);
        ImageLoader.getInstance().destroy();
        Field db = WallpaperDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    static void image(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private void serve() throws Exception {
        server = new ContentServer(images, tmp.newFile()).start(0);
        PreferenceHelper.putString(app, "server_url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Runs the main looper (and real time, for downloads) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private void start() {
        controller = Robolectric.buildActivity(WallpaperStore.class).setup();
        store = controller.get();
    }

    private void click(int id) {
        store.findViewById(id).performClick();
    }

    private String pref(String key) {
        return PreferenceHelper.getString(app, key, null);
    }

    private WallpaperCardFragment page(int i) {
        return ((StorePager) store.findViewById(R.id.storePager)).getPage(i);
    }

    private ListView list(int i) {
        return page(i).getListView().getRefreshableView();
    }

    private int cardCount(int i) {
        WallpaperCardFragment.CardAdapter adapter = (WallpaperCardFragment.CardAdapter) list(i).getAdapter();
        int n = 0;
        while (adapter.getCount() > 0 && adapter.findRowIndex(n) >= 0) n++;
        return n;
    }

    /** The card views on screen of a page, in card order. */
    private List<View> cards(int i) {
        List<View> views = new ArrayList<>();
        for (int r = 0; r < list(i).getChildCount(); r++) {
            View row = list(i).getChildAt(r);
            for (int c = 0; c < (row instanceof ViewGroup ? ((ViewGroup) row).getChildCount() : 1); c++) {
                views.add(row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(c) : row);
            }
        }
        return views;
    }

    /**
     * Waits until the page holds the cards and the first one's thumbnail is on disk and shown: the loader keeps
     * it in memory just before it shows it, so a memory cache cleared earlier would get it back.
     */
    private void loaded(final int count) throws Exception {
        waitFor(() -> cardCount(0) == count && cards(0).get(0).getTag() != null
                && ImageLoader.getInstance().getLoadingUriForView((ImageView) cards(0).get(0)) == null && ImageLoader
                .getInstance().getDiskCache().get(((Card) cards(0).get(0).getTag()).getThumbnailUrl()).exists());
    }

    static void touch(View view, int[] actions, int... ys) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 300, ys[i], 0));
    }

    private void pull(int fromY, int toY) {
        touch(page(0).getListView(), new int[] {0, 2, 2, 1}, fromY, fromY + (toY - fromY) / 10, toY, toY);
    }

    /** Scrolls the page's list to its last row and pulls up from there. */
    private void pullFromEnd(final ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        pull(900, 200);
    }

    private boolean hasMore() throws Exception {
        Field field = WallpaperCardFragment.class.getDeclaredField("hasMore");
        field.setAccessible(true);
        return field.getBoolean(page(0));
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstOpenFetchesTheFirstPageWithTheMenuOpen() throws Exception {
        start();
        loaded(6);
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/images/w6.jpg",
                ((Card) cards(0).get(0).getTag()).getImageUrl());
        assertTrue(store.findViewById(R.id.setting_home).isShown());
        assertEquals(View.VISIBLE, store.findViewById(R.id.setting_wifi_only).getVisibility());
    }

    @Test
    public void menuRows() throws Exception {
        start();
        click(R.id.daily_change_wallpaper);
        assertFalse(PreferenceHelper.getBoolean(app, "change_wallpaper", true));
        assertEquals(View.GONE, store.findViewById(R.id.setting_wifi_only).getVisibility());
        PreferenceHelper.putString(app, "lockscreen_wallpaper_url", "http://x/a.jpg");
        click(R.id.setting_clear_lockscreen_wallpaper);
        assertEquals("", pref("lockscreen_wallpaper_url"));
        assertToast(R.string.wallpaper_setting_remove_lockscreen_wallpaper);
        PreferenceHelper.putString(app, "desktop_wallpaper_url", "http://x/a.jpg");
        click(R.id.setting_clear_desktop_wallpaper);
        assertEquals("", pref("desktop_wallpaper_url"));
        assertToast(R.string.wallpaper_setting_remove_desktop_wallpaper);
        click(R.id.setting_home);
        assertEquals("com.android.launcher3.Launcher", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void clearCacheTellsTheSizeFreedAndTheStoreStartsOver() throws Exception {
        start();
        loaded(6);
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        RandomAccessFile big = new RandomAccessFile(new File(dir, "big"), "rw");
        big.setLength(3700000 - com.dalvodor.wallpaper.util.WallpaperHelper.getDirectorySize(dir));
        big.close();
        String thumb = ((Card) cards(0).get(0).getTag()).getThumbnailUrl();
        server.stop(0);
        click(R.id.setting_clear);
        assertEquals(app.getString(R.string.clear_cache_size, "3.53M"), ShadowToast.getTextOfLatestToast());
        waitFor(() -> app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(dir, "big").exists() || ImageLoader.getInstance().getDiskCache().get(thumb).exists());
        Cursor cursor = WallpaperDatabase.getInstance(app).query(null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertEquals(0, cardCount(0));
        // The store starts over: a pull brings the cards back with their thumbnails; a tap opens the preview.
        server = new ContentServer(images, tmp.newFile()).start(server.getAddress().getPort());
        pull(200, 1000);
        loaded(6);
        cards(0).get(0).performClick();
        waitFor(() -> store.findViewById(R.id.control_buttons).getVisibility() == View.VISIBLE);
    }

    @Test
    public void layoutFlipSwitchesTheModeAndRefreshesThePages() throws Exception {
        start();
        loaded(6);
        ImageView icon = (ImageView) store.findViewById(R.id.store_type);
        icon.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(PreferenceHelper.isGroupMode(app));
        assertEquals(R.drawable.common_single, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<View> cards = cards(0);
        assertEquals(cards.get(0).getHeight(), cards.get(1).getHeight());
        assertEquals(cards.get(0).getTop(), cards.get(1).getTop());
        assertTrue(Math.abs(cards.get(0).getWidth() - cards.get(1).getWidth()) < 10);
    }

    @Test
    public void theLastTabIsRestoredAndTheMenuStaysShutOnTheLocalTab() throws Exception {
        PreferenceHelper.putInt(app, "pager_index", 1);
        start();
        assertEquals(1, ((StorePager) store.findViewById(R.id.storePager)).getCurrentItem());
        assertEquals(View.VISIBLE, store.findViewById(R.id.local_underline).getVisibility());
        assertFalse(store.findViewById(R.id.setting_home).isShown());
        click(R.id.online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, store.findViewById(R.id.online_underline).getVisibility());
        controller.pause().stop().destroy();
        assertEquals(0, PreferenceHelper.getInt(app, "pager_index", -1));
    }

    @Test
    public void pullsFetchOlderUntilAnEmptyPageThenNewer() throws Exception {
        for (int i = 10; i < 29; i++) image(new File(images, "w" + i + ".jpg"), 90, 160);
        server.stop(0);
        serve();
        // Rows of three cards keep the list under the 10 rows from which scrolling to its end fetches too.
        Field random = WallpaperCardFragment.class.getDeclaredField("random");
        random.setAccessible(true);
        Object shuffled = random.get(null);
        random.set(null, new java.util.Random() { @Override public int nextInt(int bound) { return bound - 1; } });
        start();
        loaded(20);
        final ListView list = list(0);
        pullFromEnd(list);
        waitFor(() -> cardCount(0) == 25);
        pullFromEnd(list);
        waitFor(() -> !hasMore());
        assertEquals(25, cardCount(0));
        image(new File(images, "x1.jpg"), 90, 160);
        server.stop(0);
        serve();
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        pull(200, 1000);
        waitFor(() -> cardCount(0) == 26);
        assertTrue(((Card) cards(0).get(0).getTag()).getImageUrl().endsWith("/x1.jpg"));
        random.set(null, shuffled);
    }

    @Test
    public void networkErrorWhenNothingCanBeShown() throws Exception {
        server.stop(0);
        start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertToast(R.string.network_error);
        assertEquals(0, cardCount(0));
    }

    @Test
    public void cardOpensThePagerThatSetsDesktopAndLockAndBackCloses() throws Exception {
        start();
        loaded(6);
        cards(0).get(0).performClick();
        final WallpaperPager pager = (WallpaperPager) store.findViewById(R.id.wallpaper_pager);
        final View buttons = store.findViewById(R.id.control_buttons);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        TextView used = (TextView) store.findViewById(R.id.btn_used_wallpapers);
        assertEquals(View.INVISIBLE, used.getVisibility());
        ((android.support.v4.view.ViewPager) store.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, used.getVisibility());
        assertEquals("7", used.getText().toString());
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/w5.jpg";
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url).exists());
        click(R.id.btn_desktop_wallpaper);
        assertToast(R.string.wallpaper_set_success);
        assertEquals(url, pref("desktop_wallpaper_url"));
        WallpaperManager manager = WallpaperManager.getInstance(app);
        assertTrue(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        click(R.id.btn_lock_wallpaper);
        assertEquals(url, pref("lockscreen_wallpaper_url"));
        assertTrue(new File(app.getFilesDir(), "lockscreen_wallpaper/" + url.hashCode()).exists());
        store.onBackPressed();
        waitFor(() -> pager.getVisibility() == View.GONE);
        assertFalse(store.isFinishing());
    }

    @Test
    public void backTwiceWhileClosingLeavesTheNextPreviewOpen() throws Exception {
        start();
        loaded(6);
        View buttons = store.findViewById(R.id.control_buttons);
        cards(0).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        store.onBackPressed();
        store.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, store.findViewById(R.id.wallpaper_pager).getVisibility());
        cards(0).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void transitionMovesFromItsStartRect() {
        com.nineoldandroids.animation.ValueAnimator animator = (com.nineoldandroids.animation.ValueAnimator)
                new TransitionImage(app).startTransition(android.graphics.Bitmap.createBitmap(9, 16,
                android.graphics.Bitmap.Config.RGB_565), new Rect(0, 0, 90, 160), new Rect(900, 0, 990, 160), 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Rect rect = (Rect) animator.getAnimatedValue();
        float fraction = animator.getAnimatedFraction();
        animator.end(); // a stale animator would stall the next tests' animations
        assertEquals(900 * fraction, rect.left, 1);
    }

    @Test
    public void setIsDeferredUntilTheDownloadFinishes() throws Exception {
        start();
        loaded(6);
        cards(0).get(0).performClick();
        ImageLoader.getInstance().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String url = ((Card) cards(0).get(0).getTag()).getImageUrl();
        assertEquals(View.VISIBLE, store.findViewById(R.id.control_buttons).getVisibility());
        click(R.id.btn_desktop_wallpaper);
        assertToast(R.string.wallpaper_set_delay);
        assertEquals(url, pref("loading_desk_wallpaper_url"));
        ImageLoader.getInstance().resume();
        waitFor(() -> pref("loading_desk_wallpaper_url") == null);
        assertEquals(url, pref("desktop_wallpaper_url"));
    }

    @Test
    public void localTabShowsPortraitImagesAndRefusesTheBuiltInAsDesktop() throws Exception {
        File portrait = tmp.newFile("p.jpg"), landscape = tmp.newFile("l.jpg");
        image(portrait, 600, 1000);
        image(landscape, 1000, 600);
        Media.rows = new String[] {landscape.getPath(), portrait.getPath()};
        Robolectric.setupContentProvider(Media.class, "media");
        PreferenceHelper.putInt(app, "pager_index", 1);
        start();
        waitFor(() -> cardCount(1) == 2 && cards(1).size() == 2);
        List<View> cards = cards(1);
        assertEquals("file://" + portrait.getPath(), ((Card) cards.get(0).getTag()).getImageUrl());
        assertTrue(((Card) cards.get(1).getTag()).getImageUrl().startsWith("drawable://"));
        final Callable<Boolean> thumbnailCached = () -> cards(1).size() == 2
                && ImageLoader.getInstance().getLoadingUriForView((ImageView) cards(1).get(1)) == null
                && ImageLoader.getInstance().getDiskCache().get(((Card) cards(1).get(1).getTag()).getThumbnailUrl()).exists();
        waitFor(thumbnailCached);
        click(R.id.setting_clear); // the thumbnail is cached anew
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(thumbnailCached);
        cards(1).get(1).performClick();
        final View buttons = store.findViewById(R.id.control_buttons);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        click(R.id.btn_desktop_wallpaper);
        assertToast(R.string.wallpaper_set_reject);
        assertNull(pref("desktop_wallpaper_url"));
    }

    /** The phone's images as MediaStore lists them. */
    public static class Media extends ContentProvider {
        static String[] rows;
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < rows.length; i++) cursor.addRow(new Object[] {i + 1, rows[i]});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
