/*
 * Opens BrowseActivity in Robolectric with BROWSE_URL and BROWSE_NAME extras and checks what it
 * shows: the page counter, the RecyclerView's items, each thumbnail's request and its resolution
 * label, the snackbars, and the details fragment a long press opens. open() waits until either a
 * page count or a snackbar appears, because a failed load shows only the snackbar. Wait.holdTasks
 * and Wait.run let a test act while the next page is still pending. Preferences such as logged_in
 * or thumb are committed before open().
 */
package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static miralor.wallhaven.PictureViewerTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static final String API = "https://wallhaven.cc/api/v1/search?q=";

    private BrowseActivity activity;
    private RecyclerView list;
    private TextView pages;

    @Test
    public void firstPageBindsThumbsAndPurityLabels() throws Exception {
        open(API + "&purity=110");
        // The counter reads current page over page count; the first page holds 24 items.
        assertEquals("1/2", pages.getText().toString());
        assertEquals(24, list.getAdapter().getItemCount());
        assertTrue(thumb(0).contains("https://wallhaven.cc/thumb/small/8oev9l.jpg"));
        assertLabel(0, "1920 x 1080", R.color.pic_sfw);
        assertLabel(2, "1080 x 1920", R.color.pic_sketcky); // z8dg9y
    }

    @Test
    public void endOfListLoadsTheNextPageOnceThenSaysEnd() throws Exception {
        open(API);
        // The observer keeps the start of the last inserted range; 24 then shows that page 2 was
        // appended after the first 24 items rather than the list being rebuilt.
        int[] insertedAt = {-1};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                insertedAt[0] = positionStart;
            }
        });
        List<Runnable> held = Wait.holdTasks();
        // A scroll far past the end starts the next-page load; the small step back and the second
        // end scroll hit the end check again while that load is held.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 100000); // the end again while page 2 is on its way
        Wait.run(held);
        shadowOf(getMainLooper()).idle();
        assertEquals("2/2", pages.getText().toString());
        // 24 + 6 = 30, so page 2 was added once despite the two end scrolls.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(24, insertedAt[0]);
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text)); // no page 3 yet
        // At page 2 of 2, another end scroll adds nothing and only shows the end snackbar.
        list.scrollBy(0, 100000);
        assertEquals("That's the end!", snackbar());
        assertEquals(30, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingWhilePageTwoLoadsCancelsItAndDetailsComeBackAfterRestore() throws Exception {
        ActivityController<BrowseActivity> controller = open(API);
        Intent intent = activity.getIntent();
        // The long press comes before the state is saved, so the bundle carries the open details
        // overlay.
        longPress();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        List<Runnable> held = Wait.holdTasks();
        list.scrollBy(0, 100000);
        // The activity is destroyed while the page 2 task is still held; when that task runs
        // afterwards it must not add items, so the count stays 24.
        controller.pause().stop().destroy();
        Wait.run(held);
        shadowOf(getMainLooper()).idle();
        assertEquals(24, list.getAdapter().getItemCount());

        // the process was killed: the overlay is made anew from the saved state
        activity = Robolectric.buildActivity(BrowseActivity.class, intent).setup(state).get();
        // The details come back from the saved bundle alone, with no new long press.
        assertEquals("1920 x 1080", text(R.id.browse_details_resolution));
    }

    @Test
    public void noAnswerAndNonJsonRepliesShowTheirSnackbars() throws Exception {
        // An address that yields no answer ends in "Nothing here!", a page that is not the JSON
        // API ends in "Something went wrong!"; each open() replaces activity, so snackbar() reads
        // the newer one.
        open("https://nowhere.wallhaven.cc/api/v1/search?q=");
        assertEquals("Nothing here!", snackbar());
        open("https://wallhaven.cc/?q=");
        assertEquals("Something went wrong!", snackbar());
    }

    @Test
    public void loggedInSendsTheApiKey() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", "aK7fQ2xLm9Vt4RbN8cYw3HsJ6pGd1EzU").commit();
        open(API + "&purity=001"); // nsfw only, which the stand-in leaves out without a key
        // With the key set, a single page comes back whose two items both carry the pic_nsfw
        // colour.
        assertEquals("1/1", pages.getText().toString());
        assertLabel(0, "1080 x 1920", R.color.pic_nsfw);
        assertLabel(1, "1920 x 1080", R.color.pic_nsfw);
    }

    @Test
    public void originalThumbsUseTheStaggeredGridAndPage() throws Exception {
        prefs().edit().putString("thumb", "Original").commit();
        open(API);
        // The Original setting swaps in a staggered grid and the orig thumbnail path, while paging
        // still reaches 2/2.
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertTrue(thumb(0).contains("https://wallhaven.cc/thumb/orig/8oev9l.jpg"));
        list.scrollBy(0, 100000);
        Wait.until(() -> pages.getText().toString().equals("2/2"));
        assertEquals(30, list.getAdapter().getItemCount());
    }

    @Test
    public void longPressShowsDetailsColoursAndSetAsWhenSaved() throws Exception {
        open(API);
        BrowseDetailsFragment details = longPress();
        assertEquals("sfw", text(R.id.browse_details_purity));
        assertEquals("jpeg", text(R.id.browse_details_file_type));
        assertEquals("1920 x 1080", text(R.id.browse_details_resolution));
        // 1920 / 1080 = 1.777…, shown rounded to two decimals as 1.78.
        assertEquals("1.78", text(R.id.browse_details_ratio));
        assertEquals("0 MB", text(R.id.browse_details_file_size));
        // The set-wallpaper button stays hidden while no saved copy of the image exists under
        // Pictures/wallhaven.
        assertEquals(View.GONE, details.setWallpaperButton.getVisibility());
        GridView colours = activity.findViewById(R.id.browse_details_color_grid);
        // The colour chips fill in after the overlay appears, so the test waits for all three
        // before tapping the first.
        Wait.until(() -> colours.getChildCount() == 3);
        colours.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://wallhaven.cc/api/v1/search?&colors=66cccc", intent.getStringExtra("BROWSE_URL"));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wallhaven/wallhaven-8oev9l.jpg");
        saved.getParentFile().mkdirs();
        saved.createNewFile(); // Robolectric gives each test its own Pictures directory
        // With wallhaven-<id>.jpg now present, a fresh long press shows the button.
        assertEquals(View.VISIBLE, longPress().setWallpaperButton.getVisibility());
    }

    private ActivityController<BrowseActivity> open(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class)
                .putExtra("BROWSE_URL", url).putExtra("BROWSE_NAME", "Search");
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.browse_recyclerview);
        pages = activity.findViewById(R.id.browsing_pages);
        Wait.until(() -> pages.getText().length() > 0 || activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return controller;
    }

    private String snackbar() throws Exception {
        Wait.until(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * The fragment in browse_container is noted before the press so that the wait ends only on a
     * new instance; a second long press in the same test then returns the fresh overlay.
     */
    private BrowseDetailsFragment longPress() throws Exception {
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        Object before = fm.findFragmentById(R.id.browse_container);
        Wait.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.browse_item_imageview).performLongClick();
        Wait.until(() -> fm.findFragmentById(R.id.browse_container) != before);
        return (BrowseDetailsFragment) fm.findFragmentById(R.id.browse_container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String thumb(int position) throws Exception {
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        SimpleDraweeView view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.browse_item_imageview);
        // Tests rely on the controller's string form containing the requested image address and
        // check it with contains.
        return String.valueOf(view.getController());
    }

    private void assertLabel(int position, String text, int colour) throws Exception {
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        TextView label = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.browse_item_res_text);
        assertEquals(text, label.getText().toString());
        // The label background is a ColorDrawable compared with the resolved resource colour, so a
        // wrong purity shows up as a colour mismatch.
        assertEquals(activity.getColor(colour), ((ColorDrawable) label.getBackground()).getColor());
    }
}
