/*
 * Runs a local ContentServer that serves three generated images and points server_url at it. It
 * then drives AlwaysService with screen-on broadcasts, or calls CacheManager directly, and checks
 * the stored wallpaper ids and URLs, database rows and cache files. The work runs in the
 * background, so results are polled with waitFor, or given a short sleep before an absence is
 * checked. Server state is reset after each test.
 */
package com.dalvodor.wallpaper.ui;

import static org.junit.Assert.*;
import static com.dalvodor.wallpaper.ui.WallpaperStoreTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.server.ContentServer;
import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The daily wallpaper change on screen-on, and the upkeep of the store's cache. */
@RunWith(RobolectricTestRunner.class)
public class DailyChangeTest {
    /**
     * Holds the image folder and the server's file. Both are removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File images = tmp.newFolder("images");
        for (int i = 1; i <= 3; i++) WallpaperStoreTest.image(new File(images, "w" + i + ".jpg"), 90, 160);
        // Port 0 takes any free port, and the real one is read back for the base URL.
        server = new ContentServer(images, tmp.newFile()).start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceHelper.putString(app, "server_url", base);
    }

    @After
    public void tearDown() throws Exception {
        WallpaperStoreTest.reset(server);
    }

    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    private long changedId() {
        // -1 means no wallpaper has been changed yet.
        return PreferenceHelper.getLong(app, "change_wallpaper_id", -1);
    }

    private int rows() {
        Cursor cursor = WallpaperDatabase.getInstance(app).query(null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void screenOnSetsTheNextOnlineWallpaperOnceADay() throws Exception {
        Robolectric.buildService(AlwaysService.class).create();
        screenOn();
        // The first change picks id 3, which is w3, and sets the system wallpaper bitmap.
        waitFor(() -> changedId() == 3);
        assertEquals(base + "/images/w3.jpg", PreferenceHelper.getString(app, "desktop_wallpaper_url", null));
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        screenOn();
        // A second screen-on on the same day is given time to act, and the id must not move.
        Thread.sleep(300);
        assertEquals(3, changedId());
        // Backdating the last change by 24 hours allows the next one, which moves to id 2.
        PreferenceHelper.putLong(app, "change_wallpaper_time", System.currentTimeMillis() - 24 * 3600 * 1000L);
        screenOn();
        waitFor(() -> changedId() == 2);
        assertEquals(base + "/images/w2.jpg", PreferenceHelper.getString(app, "desktop_wallpaper_url", null));
    }

    @Test
    public void screenOnChangesNothingWhenOffOrWithoutWifiInWifiOnlyMode() throws Exception {
        Robolectric.buildService(AlwaysService.class).create();
        // The first screen-on is sent with changing turned off. The second has Wi-Fi-only mode on
        // but no Wi-Fi network.
        PreferenceHelper.putBoolean(app, "change_wallpaper", false);
        screenOn();
        PreferenceHelper.putBoolean(app, "change_wallpaper", true);
        PreferenceHelper.putBoolean(app, "wifi_download", true);
        screenOn();
        Thread.sleep(500);
        assertEquals(-1, changedId());
        // No rows means nothing was even fetched.
        assertEquals(0, rows());
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // Once a connected Wi-Fi network is active, the same screen-on goes through.
        screenOn();
        waitFor(() -> changedId() == 3);
    }

    @Test
    public void refreshFetchesTheFirstPageAtMostEveryFewHoursUnlessForced() throws Exception {
        // The last refresh is one minute old, so an unforced refresh is skipped, while a forced
        // one loads all three images.
        PreferenceHelper.putLong(app, "cache_refresh_time", System.currentTimeMillis() - 60000);
        CacheManager.refresh(app, false);
        Thread.sleep(300);
        assertEquals(0, rows());
        CacheManager.refresh(app, true);
        waitFor(() -> rows() == 3);
    }

    @Test
    public void trimCacheDeletesTheOldestFilesBeyondTheCacheSize() throws Exception {
        File dir = WallpaperHelper.getImageLoader(app).getDiskCache().getDirectory();
        File old = new File(dir, "old"), mid = new File(dir, "mid"), recent = new File(dir, "new");
        long time = System.currentTimeMillis();
        // Files of 20 MiB each, set to 1, 2 and 3 minutes old, so "old" is the oldest.
        for (File file : new File[] {recent, mid, old}) {
            RandomAccessFile data = new RandomAccessFile(file, "rw");
            data.setLength(20 * 1024 * 1024);
            data.close();
            file.setLastModified(time -= 60000);
        }
        // Of 60 MiB, only the oldest file is deleted. The assertions place the limit where 40 MiB
        // fits and 60 MiB does not.
        CacheManager.trimCache(app, true);
        assertFalse(old.exists());
        assertTrue(mid.exists());
        assertTrue(recent.exists());
    }
}
