package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which Android 15 lacks; without it
 * WallpaperManager fails to load under SDK 35. An empty class lets the shadow load.
 */
public final class WallpaperDescription {
}
