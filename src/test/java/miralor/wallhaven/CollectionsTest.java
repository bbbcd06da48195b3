/*
 * Reaches CollectionsActivity the ways the app does, from MainActivity's collections button or
 * from a picture viewer's uploader link, and checks the list, its header and the BrowseActivity
 * each row opens. list() waits for the ListView's adapter, row() joins one row's four texts,
 * browse() taps a row, checks the started BROWSE_URL and waits for the grid's first page, and
 * search() drives the name field. Logged-in tests commit logged_in, the key and optionally
 * username before opening.
 */
package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static miralor.wallhaven.PictureViewerTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /** MainActivity's collections entry, as the user taps it. */
    static CollectionsActivity fromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_collections_button).performClick();
        // The activity is built from the very intent the launcher's button started.
        return Robolectric.buildActivity(CollectionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static ListView list(CollectionsActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.collections_listview);
        // The adapter appears only once collections arrive; a null adapter is how later tests tell
        // that no list was built.
        Wait.until(() -> list.getAdapter() != null);
        return list;
    }

    /** Label, views, public/private and count of one row. */
    static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        // Four texts joined by " | " in the order label, views, visibility, count, the format of
        // the expected strings below.
        return String.join(" | ", text(row, R.id.collections_item_label), text(row, R.id.collections_item_views),
                text(row, R.id.collections_item_public), text(row, R.id.collections_item_count));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the BrowseActivity it starts; waits for its first page. */
    static RecyclerView browse(CollectionsActivity activity, ListView list, int i, String url) throws Exception {
        list.getChildAt(i).findViewById(R.id.collections_item_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The URL has the form collections/<user>/<collection id>, so it shows both whose
        // collection and which row was opened.
        assertEquals(url, intent.getStringExtra("BROWSE_URL"));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        RecyclerView grid = browse.findViewById(R.id.browse_recyclerview);
        Wait.until(() -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    @Test
    public void ownCollectionsListedAndBrowsed() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", AccountTest.AURELIA)
                .putString("username", "aurelia").commit();
        CollectionsActivity activity = fromMain();
        ListView list = list(activity);
        // With a username saved, the header reads that name followed by "Collections".
        assertEquals("aurelia Collections", text(activity.getWindow().getDecorView(), R.id.collections_username));
        assertEquals(2, list.getCount());
        assertEquals("Favorites | Views: 342 | Collection is public | Images: 5", row(list, 0));
        assertEquals("Private stash | Views: 17 | Collection is private | Images: 4", row(list, 1));
        // Row 1 is the private collection; its four images fit on one page, so the grid holds 4.
        RecyclerView grid = browse(activity, list, 1, "https://wallhaven.cc/api/v1/collections/aurelia/102");
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void withoutUsernameOwnCollectionsToastAndLabelYour() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", AccountTest.AURELIA).commit();
        CollectionsActivity activity = fromMain();
        // Without a saved username the own collections still load, but a toast asks for the name
        // and the header falls back to "Your Collections".
        assertEquals("Enter username to browse your collections", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(activity).getCount());
        assertEquals("Your Collections", text(activity.getWindow().getDecorView(), R.id.collections_username));
    }

    @Test
    public void uploadersPublicCollectionsBrowsedPageByPage() throws Exception {
        PictureViewerActivity viewer = PictureViewerTest.open("2emxg6");
        PictureViewerTest.view(viewer, R.id.pvd_uploader).performClick();
        CollectionsActivity activity = Robolectric.buildActivity(CollectionsActivity.class,
                PictureViewerTest.started(viewer)).setup().get();
        ListView list = list(activity);
        assertEquals("borisk Collections", text(activity.getWindow().getDecorView(), R.id.collections_username));
        assertEquals(3, list.getCount());
        assertEquals("Big list | Views: 95 | Collection is public | Images: 26", row(list, 2));
        RecyclerView grid = browse(activity, list, 2, "https://wallhaven.cc/api/v1/collections/borisk/203");
        TextView pages = ((Activity) grid.getContext()).findViewById(R.id.browsing_pages);
        assertEquals(24, grid.getAdapter().getItemCount());
        assertEquals("1/2", pages.getText().toString());
        // Scrolling to the last of the 24 loaded items requests page 2, which adds 2 for 26,
        // matching the row's count.
        grid.scrollToPosition(23);
        Wait.until(() -> grid.getAdapter().getItemCount() == 26);
        assertEquals("2/2", pages.getText().toString());
    }

    @Test
    public void closingBeforeTheAnswerCancelsTheLookup() throws Exception {
        // Tasks are held before setup, so the lookup started when the activity opens cannot finish
        // before it is destroyed; the adapter must stay null after they run.
        List<Runnable> held = Wait.holdTasks();
        ActivityController<CollectionsActivity> controller = Robolectric.buildActivity(CollectionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectionsActivity.class).putExtra("COLLECTION_USER", "borisk")).setup();
        controller.pause().stop().destroy();
        Wait.run(held);
        shadowOf(getMainLooper()).idle();
        assertNull(((ListView) controller.get().findViewById(R.id.collections_listview)).getAdapter());
    }

    @Test
    public void loggedOutNothingHereThenTypedNamesWithoutCollectionsOrUnknown() throws Exception {
        CollectionsActivity activity = fromMain();
        TextView nothingHere = activity.findViewById(R.id.collections_nothing_here);
        // Logged out with no name, nothing is listed and the nothing-here text shows at once.
        assertEquals(View.VISIBLE, nothingHere.getVisibility());
        assertEquals("Nothing here!", nothingHere.getText().toString());
        assertEquals("No collections from user cyanide were found!", search(activity, "cyanide"));
        assertEquals("User nobody does not exist!", search(activity, "nobody"));
        // Neither a user without collections nor an unknown user gets a list; only the
        // nothing-here text changes.
        assertNull(((ListView) activity.findViewById(R.id.collections_listview)).getAdapter());
    }

    /** Opens the name field, types a name, submits it and waits for the answer. */
    static String search(CollectionsActivity activity, String name) throws Exception {
        TextView nothingHere = activity.findViewById(R.id.collections_nothing_here);
        String before = nothingHere.getText().toString();
        // The first click opens the name field and the second submits what was typed; the wait
        // keys on a text change, so each search must give a message different from the previous
        // one.
        activity.findViewById(R.id.collections_search_button).performClick();
        ((EditText) activity.findViewById(R.id.collections_edittext)).setText(name);
        activity.findViewById(R.id.collections_search_button).performClick();
        Wait.until(() -> !nothingHere.getText().toString().equals(before));
        return nothingHere.getText().toString();
    }
}
