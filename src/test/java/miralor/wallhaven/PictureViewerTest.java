/*
 * Tests the online picture viewer: opening PictureViewerActivity with an ID extra, loading the
 * image and the details fragment, and following taps on tags, colours and the uploader. It also
 * covers showing and hiding details by long press, closing on an unknown id, and saving to
 * Pictures/wallhaven before offering the file as a wallpaper. open resets Picasso's singleton and
 * waits for the details fragment, so the view lookups details, view and text only work after it.
 * pictures is static and also used by LocalBrowseTest; the save tests call it before building the
 * viewer so FileProvider resolves paths under this test's Pictures tree.
 */
package miralor.wallhaven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureViewerTest {

    /**
     * Default preferences of the current test's application; tests write flags here with commit,
     * which stores them at once, before the activity reads them.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds and resumes the viewer without waiting for any network result; open adds the Picasso
     * reset and the wait.
     */
    static PictureViewerActivity start(String id) {
        return Robolectric.buildActivity(PictureViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PictureViewerActivity.class).putExtra("ID", id)).setup().get();
    }

    /** Opens the viewer as the app does (extra "ID") and waits for the image and its details. */
    static PictureViewerActivity open(String id) throws Exception {
        // Registers Picasso's content provider for this app, which gives Picasso its context when
        // the singleton is rebuilt.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Picasso's singleton outlives a Robolectric test; each test's app needs its own.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        PictureViewerActivity activity = start(id);
        // A non-null fragment is taken as the sign that the details fetch has finished.
        Wait.until(() -> details(activity) != null);
        return activity;
    }

    static Fragment details(PictureViewerActivity activity) {
        // Null until the details fragment has been placed in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.pic_viewer_container);
    }

    static View view(PictureViewerActivity activity, int id) {
        // Throws if called before the fragment has a view, so callers go through open first.
        return details(activity).getView().findViewById(id);
    }

    static String text(PictureViewerActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static Intent started(PictureViewerActivity activity) {
        // Removes and returns the next queued started intent, so each intent is read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void viewerShowsImageAndDetails() throws Exception {
        // With details on, the container starts visible, as asserted below.
        prefs().edit().putBoolean("details", true).commit();
        PictureViewerActivity activity = open("2emxg6");
        // 1920 is the source width of the decoded image, not the width of the view.
        assertEquals(1920, ((SubsamplingScaleImageView) activity.findViewById(R.id.pic_viewer_ssiv)).getSWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pic_viewer_container).getVisibility());
        // The ratio 1.78 is 1920 / 1080 = 1.777… rounded to two places; joining nine fields checks
        // them all in one assertion.
        assertEquals("borisk Moderator anime png 1920 x 1080 1.78 0 MB 2210 143",
                String.join(" ", text(activity, R.id.pvd_uploader), text(activity, R.id.pvd_group),
                        text(activity, R.id.pvd_category), text(activity, R.id.pvd_file_type),
                        text(activity, R.id.pvd_resolution), text(activity, R.id.pvd_ratio),
                        text(activity, R.id.pvd_file_size), text(activity, R.id.pvd_views),
                        text(activity, R.id.pvd_favorites)));
        // The creation time is relative, so only its suffix is checked.
        assertTrue(text(activity, R.id.pvd_created).endsWith("年前"));
        // The avatar's controller string carries the image URI it was given, which shows which
        // avatar was requested.
        assertTrue(((SimpleDraweeView) view(activity, R.id.pvd_avatar)).getController().toString()
                .contains("https://wallhaven.cc/avatar/128/borisk.png"));
        TextView tag = (TextView) ((ViewGroup) view(activity, R.id.pvd_tags_list)).getChildAt(0);
        assertEquals("anime girls", tag.getText().toString());
        tag.performClick();
        assertEquals("https://wallhaven.cc/api/v1/search?q=id%3A6", started(activity).getStringExtra("BROWSE_URL"));
        ((ViewGroup) view(activity, R.id.pvd_colors)).getChildAt(0).findViewById(R.id.pvd_color_text).performClick();
        // The colour click sends its hex value, without a #, as colors=.
        assertEquals("https://wallhaven.cc/api/v1/search?&colors=ea4c88", started(activity).getStringExtra("BROWSE_URL"));
        view(activity, R.id.pvd_uploader).performClick();
        Intent user = started(activity);
        assertEquals(CollectionsActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("borisk", user.getStringExtra("COLLECTION_USER"));
    }

    @Test
    public void loggedInFetchSendsKeyAndColoursByPurity() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", AccountTest.AURELIA)
                .putBoolean("details", true).commit();
        // kw9oy6 is nsfw: the stand-in refuses it without the key.
        PictureViewerActivity activity = open("kw9oy6");
        // Purity text is red for this picture, and each tag is coloured on its own: green-light
        // for women, red for nude.
        assertEquals(activity.getColor(R.color.Red), ((TextView) view(activity, R.id.pvd_purity)).getCurrentTextColor());
        ViewGroup tags = (ViewGroup) view(activity, R.id.pvd_tags_list);
        assertEquals("women", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals(activity.getColor(R.color.GreenLight), ((TextView) tags.getChildAt(0)).getCurrentTextColor());
        assertEquals("nude", ((TextView) tags.getChildAt(1)).getText().toString());
        assertEquals(activity.getColor(R.color.Red), ((TextView) tags.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void detailsStartHiddenThenLongPressShowsAndCloseHides() throws Exception {
        PictureViewerActivity activity = open("2emxg6");
        View container = activity.findViewById(R.id.pic_viewer_container);
        View close = activity.findViewById(R.id.pic_viewver_close_details_button);
        // Without the details preference the container starts GONE.
        assertEquals(View.GONE, container.getVisibility());
        View image = activity.findViewById(R.id.pic_viewer_ssiv);
        // The view takes touches once it has drawn the image; then a held press is its long click.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        // A DOWN with no UP after it; idling a second later fires the long press.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing hides both the details and the close button itself.
        close.performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void unknownIdToastsAndCloses() throws Exception {
        // start rather than open: no details arrive, so waiting for the fragment would never end.
        PictureViewerActivity activity = start("zzzzzz");
        // The activity finishes itself after the failed fetch, and the toast checked next is shown
        // by then.
        Wait.until(activity::isFinishing);
        assertEquals("No response from server!", ShadowToast.getTextOfLatestToast());
    }

    /** The test's Pictures directory, made the external storage root that FileProvider reads. */
    static File pictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Robolectric gives the external storage root and Pictures separate temp trees, and
        // FileProvider keeps the roots of an earlier test's app in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return pictures;
    }

    @Test
    public void saveCopiesCachedImageThenSetAs() throws Exception {
        // Granting first lets the first click save at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Auto-add puts each saved file into the changer table, which is checked below.
        prefs().edit().putBoolean("awc_auto_add", true).commit();
        // pictures() runs before the viewer is built so the FileProvider roots point at this
        // test's tree.
        File saved = new File(pictures(), "wallhaven/wallhaven-2emxg6.png");
        PictureViewerActivity activity = open("2emxg6");
        view(activity, R.id.pvd_save).performClick();
        // The saved length must equal the file_size argument passed to the details fragment, which
        // shows the whole file was copied.
        assertEquals(details(activity).getArguments().getInt("file_size"), saved.length());
        assertEquals("Saved", text(activity, R.id.pvd_save));
        // The wallpaper button appears only after a successful save.
        assertEquals(View.VISIBLE, view(activity, R.id.pvd_wallpaper).getVisibility());
        try (AWC_DBHelper db = new AWC_DBHelper(activity); Cursor cursor = db.getAllData()) {
            assertTrue(cursor.moveToFirst());
            // Column 1 holds the bare file name, without its directory.
            assertEquals("wallhaven-2emxg6.png", cursor.getString(1));
        }
        view(activity, R.id.pvd_wallpaper).performClick();
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ATTACH_DATA intent that carries the content URI.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://miralor.wallhaven.provider/wallhaven/wallhaven-2emxg6.png", attach.getDataString());
        // Read permission must be granted on the URI, or the chosen app could not open the file.
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveWithoutCachedCopyToastsNotSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = new File(pictures(), "wallhaven/wallhaven-2emxg6.png");
        PictureViewerActivity activity = open("2emxg6");
        // Emptying Picasso's disk cache leaves nothing to copy, so the save has to fail.
        for (File cached : new File(activity.getCacheDir(), "picasso-cache").listFiles()) {
            cached.delete();
        }
        view(activity, R.id.pvd_save).performClick();
        assertEquals("wallhaven-2emxg6.png is not saved!", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
    }

    @Test
    public void saveAsksPermissionFirstAndAddsNothingWithAutoAddOff() throws Exception {
        File saved = new File(pictures(), "wallhaven/wallhaven-2emxg6.png");
        PictureViewerActivity activity = open("2emxg6");
        // Without the permission, the first click only asks for it and writes nothing.
        view(activity, R.id.pvd_save).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(saved.exists());
        assertEquals("Save", text(activity, R.id.pvd_save));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After granting, the second click saves; auto-add was never set, so the table stays
        // empty.
        view(activity, R.id.pvd_save).performClick();
        assertTrue(saved.exists());
        try (AWC_DBHelper db = new AWC_DBHelper(activity); Cursor cursor = db.getAllData()) {
            assertEquals(0, cursor.getCount());
        }
    }
}
