package miralor.wallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 13 and 14: the changer's alarm fires AWCReceiver; the notification's actions AWCActionReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperManager.class)
public class WallpaperChangerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final AWC_DBHelper table = new AWC_DBHelper(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notes = shadowOf(nm);
    private final AWC_Alarms alarms = new AWC_Alarms();
    private File dir;

    @Before
    public void checkFilesAndSetAlarm() throws Exception {
        // as on a device, a file that is missing or no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowWallpaperManager.wallpaper = null;
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wallhaven");
        dir.mkdirs();
        LocalBrowseTest.image(new File(dir, "a.jpg"), 40, 30, Bitmap.CompressFormat.JPEG);
        LocalBrowseTest.image(new File(dir, "b.png"), 20, 30, Bitmap.CompressFormat.PNG);
        LocalBrowseTest.image(new File(dir, "c.jpg"), 50, 50, Bitmap.CompressFormat.JPEG);
        table.insertData("a.jpg");
        table.insertData("b.png");
        sp.edit().putBoolean("awc_notification", true).apply();
        // a portrait screen of 30 x 60
        alarms.setAlarms(app, 30, 60, 900000);
    }

    private PendingIntent alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation;
    }

    private PendingIntent action(int i) {
        return notes.getNotification(0).actions[i].actionIntent;
    }

    private List<String> checked() {
        List<String> names = new ArrayList<>();
        Cursor c = table.getAllData();
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }

    /** Sends the intent and returns the wallpaper's size once it is set, notified and NEXT_INDEX is nextIndex. */
    private String set(PendingIntent intent, int nextIndex) throws Exception {
        ShadowWallpaperManager.wallpaper = null;
        nm.cancelAll();
        intent.send();
        Wait.until(() -> ShadowWallpaperManager.wallpaper != null && notes.size() == 1
                && sp.getInt("NEXT_INDEX", 0) == nextIndex);
        return ShadowWallpaperManager.wallpaper.getWidth() + "x" + ShadowWallpaperManager.wallpaper.getHeight();
    }

    @Test
    public void alarmSetsCheckedFilesInTurnBySizeAndNotifies() throws Exception {
        sp.edit().putString("awc_size", "0").apply();
        assertEquals("30x60", set(alarm(), 1)); // a scaled to the height, its middle cut to the width
        Notification n = notes.getNotification(0);
        assertEquals("Next", n.actions[0].title.toString());
        assertEquals("Uncheck", n.actions[1].title.toString());
        assertEquals("Stop", n.actions[2].title.toString());
        sp.edit().putString("awc_size", "1").apply();
        assertEquals("40x60", set(alarm(), 2)); // b fit to the height
        sp.edit().putString("awc_size", "2").apply();
        assertEquals("40x30", set(alarm(), 1)); // back to a, at its own size
    }

    @Test
    public void alarmDropsMissingFileAndStopsOnEmptyTable() throws Exception {
        new File(dir, "a.jpg").delete();
        nm.cancelAll();
        alarm().send();
        Wait.until(() -> notes.size() == 1);
        assertNull(ShadowWallpaperManager.wallpaper);
        assertEquals(List.of("b.png"), checked());
        table.deleteAllData();
        alarm().send();
        Wait.until(() -> !alarms.checkAlarms(app));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Next on the notification left behind: still nothing to set, and no alarm left to cancel
        action(0).send();
        Wait.until(() -> notes.size() == 0);
    }

    @Test
    public void regularSizeSetsImageNarrowerThanScreenWhole() throws Exception {
        table.deleteData("a.jpg");
        alarms.setAlarms(app, 50, 60, 900000); // b scaled to the height, 40 x 60, is narrower
        assertEquals("40x60", set(alarm(), 1));
        assertEquals("40x60", set(action(0), 1)); // Next wraps to b again
    }

    @Test
    public void notificationUncheckNextAndStop() throws Exception {
        table.insertData("c.jpg");
        sp.edit().putString("awc_size", "2").apply();
        set(alarm(), 1);
        assertEquals("20x30", set(alarm(), 2)); // b shown
        // Uncheck b: c has moved to b's place and is set; NEXT_INDEX stays
        assertEquals("50x50", set(action(1), 2));
        assertEquals(List.of("a.jpg", "c.jpg"), checked());
        // Next after the last file wraps to a, then goes on to c
        assertEquals("40x30", set(action(0), 1));
        assertEquals("50x50", set(action(0), 2));
        // Uncheck c once the changer is switched on again (NEXT_INDEX 0): a is set
        sp.edit().putInt("NEXT_INDEX", 0).apply();
        assertEquals("40x30", set(action(1), 1));
        action(2).send();
        Wait.until(() -> !alarms.checkAlarms(app));
        assertEquals(0, notes.size());
    }
}
