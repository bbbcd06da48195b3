package miralor.wallhaven;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's own WallpaperManager shadow fails at SDK 35 (it needs an API 36 class): this one
 * takes setBitmap as the platform does (the bitmap is written out as PNG) and keeps the wallpaper
 * (static: tests clear it before they start).
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    static volatile Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, new ByteArrayOutputStream());
        wallpaper = bitmap;
    }
}
