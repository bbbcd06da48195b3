/*
 * Covers the saved-images screen and the local picture viewer against real files written into the
 * public Pictures/wallhaven directory. saveImages runs before each test and writes a 40x30 JPEG, a
 * 30x40 PNG padded to 1.5 MB and a text file, giving the two images different modification times.
 * openFromMain and open then build LocalBrowseActivity and wait until it counts two files. Rows
 * are read through item, the changer's file table through checked and scheduled alarms through
 * alarms, so assertions look at the screen, the database and the AlarmManager shadow together.
 */
package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 11 and 12: the saved-images screen from MainActivity and the local picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

    /**
     * The Robolectric application, used for preferences, the database helper and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private File jpg;
    private File png;

    @Before
    public void saveImages() throws Exception {
        // mkdirs returns false when the directory already exists, so its result is not checked.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wallhaven");
        dir.mkdirs();
        jpg = image(new File(dir, "a.jpg"), 40, 30, Bitmap.CompressFormat.JPEG);
        png = image(new File(dir, "b.png"), 30, 40, Bitmap.CompressFormat.PNG);
        try (RandomAccessFile file = new RandomAccessFile(png, "rw")) {
            // Padding after the PNG data keeps the picture decodable at 30x40 while the length
            // becomes 1572864 bytes, which is 1.5 × 1048576 and so shows as 1.5 MB.
            file.setLength(1572864); // 1.5 MB
        }
        // A non-image in the same folder; the expected count of 2 shows the list leaves it out.
        Files.write(new File(dir, "c.txt").toPath(), "no image".getBytes());
        // The PNG gets the later timestamp, so in newest-first order b.png is row 0 and a.jpg is
        // row 1.
        jpg.setLastModified(1_600_000_000_000L);
        png.setLastModified(1_700_000_000_000L);
    }

    /**
     * Writes a blank ARGB_8888 bitmap of w by h at quality 90; these sizes are what the list and
     * the viewer later report as the resolution.
     */
    static File image(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    /** Taps the saved-images button of MainActivity and opens the screen it starts once the rewarded ad has loaded. */
    private LocalBrowseActivity openFromMain() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_saved_button).performClick();
        // The screen starts only after the rewarded ad has loaded, so it peeks without removing
        // until an intent shows up, and the next line then takes it off the queue.
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(shadowOf(main).getNextStartedActivity());
    }

    private LocalBrowseActivity open(Intent intent) throws Exception {
        LocalBrowseActivity activity = Robolectric.buildActivity(LocalBrowseActivity.class, intent).setup().get();
        // The count reaching 2 marks that the scan has finished and the adapter holds both images.
        Wait.until(() -> text(activity, R.id.local_file_number).equals("2"));
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(LocalBrowseActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View item(LocalBrowseActivity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.local_recycler);
        // Rows not yet bound have no holder, so it waits until the position has one.
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> checked() {
        List<String> names = new ArrayList<>();
        // Column 1 of each row is the file name; names are gathered in cursor order and the cursor
        // is closed before returning.
        Cursor c = new AWC_DBHelper(app).getAllData();
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void savedImagesListNewestFirstAndOpenInViewer() throws Exception {
        LocalBrowseActivity activity = openFromMain();
        assertEquals(LocalBrowseActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.local_awc_edit_toggle).isEnabled()); // the reward was earned
        // Row 0 is the PNG, 30x40, because it was modified later.
        assertEquals("30x40", text(item(activity, 0), R.id.browse_item_res_text));
        assertEquals("40x30", text(item(activity, 1), R.id.browse_item_res_text));

        item(activity, 0).findViewById(R.id.browse_item_imageview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(png.getPath(), intent.getStringExtra("FILE_PATH"));
        assertEquals("30 x 40", intent.getStringExtra("FILE_RESOLUTION"));
        assertEquals("b.png", intent.getStringExtra("FILE_NAME"));
        // getLongExtra gives the default 0 when the extra is missing, so 1572864 proves the real
        // length was sent.
        assertEquals(1572864, intent.getLongExtra("FILE_SIZE", 0));

        LocalPictureViewerActivity viewer = Robolectric.buildActivity(LocalPictureViewerActivity.class, intent).setup().get();
        SubsamplingScaleImageView image = viewer.findViewById(R.id.local_pic_viewer_ssiv);
        // a long press: the view gets ready when drawn, then the finger stays down
        Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        // The view becomes ready only during a draw pass, so each poll draws onto the offscreen
        // canvas again before checking.
        Wait.until(() -> {
            image.draw(canvas);
            return image.isReady();
        });
        assertEquals(30, image.getSWidth());
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling a full second runs the pending long-press callback while the finger is still
        // down, which opens the details popup.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View popup = shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("30 x 40", text(popup, R.id.local_pic_details_resolution));
        assertEquals("b.png", text(popup, R.id.local_pic_details_file_name));
        assertEquals("1.5 MB", text(popup, R.id.local_pic_details_file_size));
        // Points external storage at the Pictures parent and clears FileProvider's cache, so b.png
        // maps to a content URI.
        PictureViewerTest.pictures();
        popup.findViewById(R.id.set_as_button).performClick();
        // The started activity is a chooser; the intent that matters is inside its EXTRA_INTENT.
        Intent setAs = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // Under the provider, the file's place below Pictures appears as the path wallhaven/b.png.
        assertEquals(Uri.parse("content://miralor.wallhaven.provider/wallhaven/b.png"), setAs.getData());
    }

    @Test
    public void fileNameOrderRunsFromZToA() throws Exception {
        // The sorting preference is stored before the activity is built, so the first scan already
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("local_sorting", "File name").apply();
        image(new File(jpg.getParentFile(), "d.jpg"), 10, 10, Bitmap.CompressFormat.JPEG);
        image(new File(jpg.getParentFile(), "c.jpg"), 20, 10, Bitmap.CompressFormat.JPEG);
        LocalBrowseActivity activity = Robolectric.buildActivity(LocalBrowseActivity.class, new Intent(app, LocalBrowseActivity.class)).setup().get();
        // c.txt stays out, so four images are listed.
        Wait.until(() -> text(activity, R.id.local_file_number).equals("4"));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            order.add(text(item(activity, i), R.id.browse_item_res_text));
        }
        // Traced from Z to A: d.jpg is 10x10, c.jpg 20x10, b.png 30x40 and a.jpg 40x30.
        assertEquals(List.of("10x10", "20x10", "30x40", "40x30"), order);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's default decoder makes a bitmap of any file
    public void aFileThatIsNoImageOpensEmpty() {
        Intent notAnImage = new Intent(app, LocalPictureViewerActivity.class)
                .putExtra("FILE_PATH", new File(jpg.getParentFile(), "c.txt").getPath());
        LocalPictureViewerActivity viewer = Robolectric.buildActivity(LocalPictureViewerActivity.class, notAnImage).setup().get();
        assertFalse(((SubsamplingScaleImageView) viewer.findViewById(R.id.local_pic_viewer_ssiv)).isReady());
    }

    @Test
    public void editChecksFilesIntoChangerTableSetsAlarmAndDeletes() throws Exception {
        // The interval preference "2" is read when the changer starts; the alarm asserted below
        // repeats every 3600000 ms, which is one hour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("awc_time", "2").apply();
        LocalBrowseActivity activity = openFromMain();
        activity.findViewById(R.id.local_awc_edit_toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_awc_grid).getVisibility());
        // Row 1 is a.jpg, the older file, so checking it stores that single name.
        item(activity, 1).findViewById(R.id.browse_item_check_box).performClick();
        assertEquals("1", text(activity, R.id.selected_files_num));
        assertEquals(List.of("a.jpg"), checked());
        activity.findViewById(R.id.local_awc_check_all_button).performClick();
        assertEquals("2", text(activity, R.id.selected_files_num));
        // Check all adds both files in list order, newest first.
        assertEquals(List.of("b.png", "a.jpg"), checked());
        activity.findViewById(R.id.local_awc_clear_all_button).performClick();
        assertEquals("0", text(activity, R.id.selected_files_num));
        assertEquals(List.of(), checked());

        // The changer needs at least one checked file to stay on, so a.jpg is checked again before
        // it is switched on.
        item(activity, 1).findViewById(R.id.browse_item_check_box).performClick();
        activity.findViewById(R.id.local_awc_toggle).performClick();
        assertEquals(3600000, alarms().peekNextScheduledAlarm().interval);

        View first = item(activity, 0);
        // A long press on the picture brings up the delete button on that row; row 0 is b.png.
        first.findViewById(R.id.browse_item_imageview).performLongClick();
        first.findViewById(R.id.browse_item_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion and the count update are posted, so the main looper is idled before the
        // file and the count are checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(png.exists());
        assertEquals("1", text(activity, R.id.local_file_number));
    }

    @Test
    public void withoutRewardEditStaysOffAndChangerTurnsOffWithoutAlarm() throws Exception {
        // Opening with a plain intent skips the main screen's rewarded ad, so no reward is earned.
        LocalBrowseActivity activity = open(new Intent(app, LocalBrowseActivity.class));
        assertFalse(activity.findViewById(R.id.local_awc_edit_toggle).isEnabled());
        ToggleButton changer = activity.findViewById(R.id.local_awc_toggle);
        changer.performClick(); // no file checked: it turns itself off
        assertFalse(changer.isChecked());
        assertNull(alarms().peekNextScheduledAlarm());

        // The name goes straight into the table while edit mode is disabled, giving the changer a
        // file so it stays on.
        new AWC_DBHelper(app).insertData("a.jpg");
        changer.performClick();
        // the notification's Stop ends the changer while the screen is open, then the toggle is turned off
        app.sendBroadcast(new Intent(app, AWCActionReceiver.class).setAction("STOP"));
        shadowOf(getMainLooper()).idle();
        // STOP must have cancelled the alarm that the toggle set.
        assertNull(alarms().peekNextScheduledAlarm());
        // The toggle is clicked after STOP and must end up unchecked.
        changer.performClick();
        assertFalse(changer.isChecked());
    }
}
