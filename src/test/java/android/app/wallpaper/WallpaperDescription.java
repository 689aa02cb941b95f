package android.app.wallpaper;

/** Absent from SDK 35, named by Robolectric 4.18.1's ShadowWallpaperManager: lets WallpaperManager load. */
public final class WallpaperDescription {
}
