package com.dalvodor.lockscreen.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.manager.util.BitmapUtils;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.CursorUtils;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes the lock-screen wallpaper off the main thread. Results go into static slots shared by
 * every instance, so when tasks overlap, the last one to finish owns the pending bitmap.
 */
public class PreviewLoader extends AsyncTask<Void, Void, Bitmap[]> {
    private Context context;
    private String url;

    /* Double-buffering scheme. Decoded bitmaps wait here until the next
     * getPreview()/getBlurred() call swaps them into the active slots. */
    private static Bitmap pendingBitmap;
    private static Bitmap pendingBlurredBitmap;
    private static String pendingUrl;

    private static Bitmap activeBitmap;
    private static Bitmap activeBlurredBitmap;
    private static String activeUrl;

    private static Bitmap defaultBitmap;

    /* Bitmaps swapped out of the active slots; they are recycled later by
     * recycleRetired(). */
    private static ArrayList<Bitmap> retiredBitmaps = new ArrayList<Bitmap>();

    /**
     * Guards handoffs between the pending, active and retired slots. The fallback decode in
     * getPreview() runs outside it.
     */
    private static Object lock = new Object();

    private PreviewLoader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** Returns the active preview, falling back to the built-in preview image. */
    public static Bitmap getPreview(Context context, boolean active) {
        // A new bitmap replaces the shown one only when active is true or nothing usable is shown.
        // So a screen keeps its image until a caller passes true.
        promotePending(active);
        if (isUsable(activeBitmap)) {
            return activeBitmap;
        }
        if (!isUsable(defaultBitmap)) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.pin_preview);
        }
        return defaultBitmap;
    }

    /** Scaled-down copy of the currently-active preview.
     *  May be null if no such copy was built. */
    public static Bitmap getBlurred(boolean active) {
        promotePending(active);
        return isUsable(activeBlurredBitmap) ? activeBlurredBitmap : null;
    }

    /** Recycle bitmaps that were retired by earlier swaps. */
    public static void recycleRetired() {
        synchronized (lock) {
            for (Bitmap bitmap : retiredBitmaps) {
                if (isUsable(bitmap)) {
                    bitmap.recycle();
                }
            }
            retiredBitmaps.clear();
        }
    }

    /** Starts a reload when the stored wallpaper URL differs from the pending or active one. */
    public static boolean refreshIfChanged(Context context) {
        String newUrl = PreferenceHelper.getString(context, "lockscreen_wallpaper_url", "");
        // A reload is skipped when this URL is already pending, or when nothing is pending and the
        // active bitmap came from it. Otherwise every call starts another task.
        if (TextUtils.isEmpty(newUrl)) {
            /* An empty URL means the built-in preview image. */
            if (!((pendingBitmap != null && TextUtils.isEmpty(pendingUrl))
                    | (pendingBitmap == null & activeBitmap != null & TextUtils.isEmpty(activeUrl)))) {
                new PreviewLoader(context, newUrl).execute();
                return true;
            }
        } else if (!((pendingBitmap != null && newUrl.equals(pendingUrl))
                | (pendingBitmap == null & activeBitmap != null & newUrl.equals(activeUrl)))) {
            new PreviewLoader(context, newUrl).execute();
            return true;
        }
        return false;
    }

    private static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /** Swap pending bitmaps into the active slots and retire the previous actives. */
    private static void promotePending(boolean active) {
        synchronized (lock) {
            // The old active bitmap is retired rather than recycled because callers may still be
            // drawing what getPreview() returned. recycleRetired() must run only once nothing
            // holds those bitmaps.
            if ((active || !isUsable(activeBitmap)) && isUsable(pendingBitmap)) {
                if (activeBitmap != null) {
                    retiredBitmaps.add(activeBitmap);
                }
                activeBitmap = pendingBitmap;
                pendingBitmap = null;
                /* The built-in fallback is no longer needed once a wallpaper is active. */
                if (defaultBitmap != null) {
                    retiredBitmaps.add(defaultBitmap);
                    defaultBitmap = null;
                }
                if (activeBlurredBitmap != null) {
                    retiredBitmaps.add(activeBlurredBitmap);
                }
                // The pending blurred bitmap may be null (API 17 and up, or a failed scale). In
                // that case getBlurred() returns null after the swap.
                activeBlurredBitmap = pendingBlurredBitmap;
                pendingBlurredBitmap = null;
                // After a built-in load this is the empty string, which refreshIfChanged() tests
                // with isEmpty().
                activeUrl = pendingUrl;
                pendingUrl = null;
            }
        }
    }

    public static boolean hasPending() {
        return isUsable(pendingBitmap);
    }

    protected void applyResult(Bitmap[] bitmaps) {
        super.onPostExecute(bitmaps);
        synchronized (lock) {
            if (bitmaps != null) {
                if (isUsable(bitmaps[0])) {
                    if (isUsable(pendingBitmap)) {
                        // A pending bitmap that was never promoted was never returned to a caller,
                        // so it can be recycled at once.
                        pendingBitmap.recycle();
                    }
                    pendingBitmap = bitmaps[0];
                    pendingUrl = url;
                    /* A new unscaled bitmap invalidates any pending blurred result;
                     * the matching blurred value arrives in bitmaps[1] below if at all. */
                    if (isUsable(pendingBlurredBitmap)) {
                        pendingBlurredBitmap.recycle();
                        pendingBlurredBitmap = null;
                    }
                }
                if (isUsable(bitmaps[1])) {
                    pendingBlurredBitmap = bitmaps[1];
                }
            }
        }
    }

    /** Background thread. Returns [unscaled, blurred] bitmaps, or null on decode failure. */
    protected Bitmap[] decodeWallpaper(Void... params) {
        Bitmap full = null;
        InputStream in = null;
        try {
            File file = null;
            int sampleSize = 0;
            if (TextUtils.isEmpty(url)) {
                // Use drawable from resources
                in = context.getResources().openRawResource(R.drawable.pin_preview);
            } else {
                // Get the existing wallpaper file
                file = WallpaperHelper.getLockWallpaper(context, url);
                if (file != null && file.exists()) {
                    in = new FileInputStream(file.getAbsoluteFile());
                    // This first pass only works out the sample size and consumes the stream. The
                    // stream is then reopened for the real decode.
                    sampleSize = BitmapUtils.calculateSampleSize(context, in, 0, 0);
                    CursorUtils.closeQuietly(in);
                    in = new FileInputStream(file.getAbsoluteFile());
                }
            }
            if (in != null) {
                // For the built-in resource, sampleSize stays 0.
                full = WallpaperHelper.decodeSampledBitmap(sampleSize, in);
            }
        } catch (Exception e) {
            full = null;
        } catch (OutOfMemoryError e) {
            // Decode failures, out-of-memory included, give a null result. applyResult() then
            // leaves the current pending bitmap in place.
            full = null;
        } finally {
            CursorUtils.closeQuietly(in);
        }
        Bitmap[] bitmaps = null;
        if (isUsable(full)) {
            /* On older platforms, also keep a copy at 1/25th scale for blurring. */
            Bitmap blurred = null;
            // Example: 1080x1920 scaled by 1/25 gives 43.2x76.8, which createBitmap rounds to
            // 43x77.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    int factor = 25;
                    float scale = 1.0f / factor;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    blurred = Bitmap.createBitmap(full, 0, 0,
                            full.getWidth(), full.getHeight(), matrix, true);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                }
            }
            bitmaps = new Bitmap[] { full, blurred };
        }
        // Runs on the background thread whether or not the decode succeeded.
        LockScreenActivity.loadJokes(context);
        return bitmaps;
    }

    @Override
    protected Bitmap[] doInBackground(Void... params) {
        return decodeWallpaper(params);
    }

    @Override
    protected void onPostExecute(Bitmap[] bitmaps) {
        applyResult(bitmaps);
    }
}
