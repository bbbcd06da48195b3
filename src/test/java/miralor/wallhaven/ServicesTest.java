package miralor.wallhaven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Jobs 15 and 16: DownloadImageService and SetWallpaperService started with their extras. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperManager.class)
public class ServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wallhaven");

    /** Starts the service with the extras and waits until it stops itself. */
    private <T extends Service> T start(Class<T> service, Intent extras) throws Exception {
        T started = Robolectric.buildService(service, extras).create().startCommand(0, 1).get();
        Wait.until(() -> shadowOf(started).isStoppedBySelf());
        return started;
    }

    private String lastBroadcast() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void downloadSavesTheImageAndBroadcastsItsName() throws Exception {
        String url = "https://wallhaven.cc/full/8oev9l/wallhaven-8oev9l.jpg";
        start(DownloadImageService.class, new Intent().putExtra("NAME", "wallhaven-8oev9l.jpg").putExtra("PATH", url));
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "wallhaven-8oev9l.jpg").toPath()));
        assertEquals("wallhaven-8oev9l.jpg", lastBroadcast());
        assertEquals("wallhaven-8oev9l.jpg saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperSetsTheFileAndBroadcasts() throws Exception {
        dir.mkdirs();
        File file = LocalBrowseTest.image(new File(dir, "a.png"), 20, 30, Bitmap.CompressFormat.PNG);
        // stopped for this request only, so one started since keeps the service
        assertEquals(1, shadowOf(start(SetWallpaperService.class, new Intent().putExtra("PATH", file.getPath()))).getStopSelfId());
        assertEquals(20, ShadowWallpaperManager.wallpaper.getWidth());
        assertEquals("WL_CHANGED", lastBroadcast());
        assertEquals("Wallpaper changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameLeavingTheFolderAndUndecodableFileAreRefused() throws Exception {
        start(DownloadImageService.class, new Intent().putExtra("NAME", "../x.jpg")
                .putExtra("PATH", "https://wallhaven.cc/full/8oev9l/wallhaven-8oev9l.jpg"));
        assertFalse(new File(dir.getParentFile(), "x.jpg").exists());
        assertEquals("Couldn't save image!", ShadowToast.getTextOfLatestToast());

        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowWallpaperManager.wallpaper = null;
        File text = new File(dir, "b.jpg");
        Files.write(text.toPath(), "no image".getBytes());
        start(SetWallpaperService.class, new Intent().putExtra("PATH", text.getPath()));
        assertNull(ShadowWallpaperManager.wallpaper);
        assertEquals("Couldn't change wallpaper!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartedWithoutIntentStops() {
        for (Class<? extends Service> c : List.of(SetWallpaperService.class, DownloadImageService.class)) {
            Service service = Robolectric.buildService(c).create().get();
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
