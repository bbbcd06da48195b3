/*
 * Drives the home screen in Robolectric and checks where its taps lead: featured pictures open the
 * picture viewer with their id, tags open the browse screen with an id search, and a stats line
 * appears once the page has loaded. featuredIds builds MainActivity and takes the visible stats
 * line as the sign that loading is done. It then clicks every image cell row by row and reads each
 * started intent, with cells gathering those image views from a row's view tree. The field main
 * keeps the activity built by the latest helper so the test body can inspect it afterwards.
 */
package miralor.wallhaven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    // The stand-in's 28 sfw wallpapers with most favourites, in the home page's order.
    private static final List<String> FEATURED = Arrays.asList(("85wwr1 rr9ydm vq83jl o5vqg9 lmwegp j3m5ky 9mjoy1 "
            + "2y6wwg x8ye3z nkl7r8 we7k6r 6k3oox jxd1xy m3k1w9 2emxg6 p9k3zm 1pdmgw kx6nwd yjgx3k 8oev9l 4ddp8m "
            + "qzy3l7 73rd1e dpo3ol 5g22q3 zygeop 3zgyvv g7e3d3").split(" "));

    /**
     * Set by featuredIds and by the background-loading test; each test builds its own activity, so
     * nothing carries between tests.
     */
    private MainActivity main;

    @Test
    public void homeShowsPicturesTagsAndStatsAndTapsOpenThem() throws Exception {
        // Seven adapter rows in the default portrait configuration; the 28 ids must come back in
        // exactly the listed order, so a change to row layout or to cell order within a row fails
        // here.
        assertEquals(FEATURED, featuredIds(7));

        RecyclerView tags = main.findViewById(R.id.home_tags_rv);
        assertEquals(10, tags.getAdapter().getItemCount());
        // Position 0 is already laid out on screen, so its view holder exists without scrolling.
        TextView first = tags.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_tag_text);
        assertEquals("anime girls", first.getText().toString());
        first.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        // The tag click builds a search on the tag's id; %3A is the percent-encoded colon, so the
        // query reads id:6.
        assertEquals("https://wallhaven.cc/api/v1/search?q=id%3A6", intent.getStringExtra("BROWSE_URL"));

        String stats = ((TextView) main.findViewById(R.id.home_stats_text)).getText().toString();
        assertEquals("wallhaven.cc 是 36 人查看高品质壁纸136,435 次!", stats);
    }

    @Test
    @Config(qualifiers = "w732dp-h412dp-land")
    public void landscapeBindsTheSame28PicturesInFiveRows() throws Exception {
        // The landscape qualifier packs the same 28 pictures into five adapter rows instead of
        // seven; the row count differs by configuration but the flattened order must not.
        assertEquals(FEATURED, featuredIds(5));
    }

    @Test
    public void pageReadInTheBackgroundReachesTheListsOnlyOnTheMainThread() throws Exception {
        // Background tasks go into this list instead of running, so the page is read only when
        // Wait.run hands them over.
        List<Runnable> held = Wait.holdTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView pictures = main.findViewById(R.id.home_pic_rv);
        RecyclerView tags = main.findViewById(R.id.home_tags_rv);
        Wait.run(held); // the page is read, but its result not yet run on the main thread
        // Both adapters must still be empty, because the main looper has not been idled since the
        // result was posted to it.
        assertEquals(0, pictures.getAdapter().getItemCount());
        assertEquals(0, tags.getAdapter().getItemCount());
        // Ten tags marks that the posted result has run on the main thread, and the picture
        // adapter is then expected to hold its 7 rows too.
        Wait.until(() -> tags.getAdapter().getItemCount() == 10);
        assertEquals(7, pictures.getAdapter().getItemCount());
    }

    /** Opens the home screen and taps every picture, row by row, collecting the viewer's ids. */
    private List<String> featuredIds(int rows) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View stats = main.findViewById(R.id.home_stats_text);
        // The stats line turning visible is the sign used here that the page was parsed, so the
        // adapter count read next is final.
        Wait.until(() -> stats.getVisibility() == View.VISIBLE);
        RecyclerView pictures = main.findViewById(R.id.home_pic_rv);
        assertEquals(rows, pictures.getAdapter().getItemCount());
        List<String> ids = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            final int r = row;
            // Off-screen rows have no view holder, so it scrolls first and waits until
            // findViewHolderForAdapterPosition returns one.
            pictures.scrollToPosition(row);
            Wait.until(() -> pictures.findViewHolderForAdapterPosition(r) != null);
            for (View cell : cells(pictures.findViewHolderForAdapterPosition(row).itemView, new ArrayList<>())) {
                // Each click starts one activity; getNextStartedActivity removes that intent from
                // the queue, so the next click's intent is read fresh.
                cell.performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertEquals(PictureViewerActivity.class.getName(), intent.getComponent().getClassName());
                ids.add(intent.getStringExtra("ID"));
            }
        }
        return ids;
    }

    /**
     * Depth-first walk that appends every SimpleDraweeView to found in child order and returns
     * that same list; other leaf views are skipped and a drawee's own children are not searched.
     */
    private static List<View> cells(View view, List<View> found) {
        if (view instanceof SimpleDraweeView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
