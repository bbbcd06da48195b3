/*
 * Fills in MainActivity's search form and checks the BROWSE_URL that its search button sends to
 * BrowseActivity. open stores the logged_in flag before building the activity, then opens
 * SearchFragment through the search button and keeps both in fields, so the form's views can be
 * clicked directly. search presses the button and returns the started intent. enter types into a
 * resolution field through its dialog, and assertChecked compares three toggles at once.
 */
package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Every expected URL starts with this prefix; the parameters follow in the order the form
     * writes them.
     */
    private static final String API = "https://wallhaven.cc/api/v1/search?";

    private MainActivity main;
    private SearchFragment form;

    @Test
    public void searchButtonBrowsesTheTypedWords() throws Exception {
        open(false);
        // Logged out, the nsfw toggle is hidden and purity stays 100.
        assertEquals(View.GONE, form.nsfw.getVisibility());
        form.searchEditText.setText("night city");
        Intent intent = search();
        // Spaces become + in q; with nothing else touched the defaults are category 111, purity
        // 100 and date_added sorting.
        assertEquals(API + "q=night+city&category=111&purity=100&sorting=date_added", intent.getStringExtra("BROWSE_URL"));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        TextView pages = browse.findViewById(R.id.browsing_pages);
        Wait.until(() -> pages.getText().length() > 0);
        assertEquals("1/1", pages.getText().toString());
        // All three results fit on one page, hence 1/1.
        assertEquals(3, ((RecyclerView) browse.findViewById(R.id.browse_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void everyChoiceGoesIntoTheUrl() throws Exception {
        open(true);
        // Logged in, nsfw can be chosen.
        assertEquals(View.VISIBLE, form.nsfw.getVisibility());
        form.people.performClick();
        form.sketchy.performClick();
        form.nsfw.performClick();
        form.resolutionsTypeSpinner.setSelection(1); // Exactly
        form.resolutionsSpinner.setSelection(4); // 1920x1080
        form.ratio16x9.performClick();
        form.ratio21x9.performClick();
        form.colorsSpinner.setSelection(11); // #66cccc
        form.sortingSpinner.setSelection(6); // Toplist
        form.toplistSpinner.setSelection(2); // Last Week
        // Traced: people off gives category 101, sketchy and nsfw on give purity 111, the two
        // ratios are joined by %2C, the encoded comma, and topRange 1w comes from the toplist
        // choice.
        assertEquals(API + "q=&category=101&purity=111&topRange=1w&sorting=toplist&resolutions=1920x1080"
                + "&ratios=16x9%2C21x9&colors=66cccc", search().getStringExtra("BROWSE_URL"));
    }

    @Test
    public void customResolutionShowsTheFieldsAndSendsWhatIsEntered() throws Exception {
        open(false);
        assertEquals(View.GONE, form.resWidth.getVisibility());
        main.findViewById(R.id.category_resolution).performClick();
        form.resolutionsSpinner.setSelection(1); // Custom
        // The width and height fields appear only after the selection has been handled, so it
        // waits for them.
        Wait.until(() -> form.resWidth.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, form.resHeight.getVisibility());
        enter(form.resWidth, "2560");
        enter(form.resHeight, "1080");
        // A custom size goes out as atleast=WIDTHxHEIGHT, after the sorting parameter.
        assertEquals(API + "q=&category=111&purity=100&sorting=date_added&atleast=2560x1080",
                search().getStringExtra("BROWSE_URL"));
    }

    @Test
    public void uncheckingTheLastCategoryOrPurityChecksAnother() throws Exception {
        open(true);
        // Traced from all three checked: general and people go off, then anime, the last one left,
        // turns off and general comes back on.
        form.general.performClick();
        form.people.performClick();
        form.anime.performClick();
        assertChecked(true, false, false, form.general, form.people, form.anime);
        // Unchecking the only checked category moves the check to people, and the next time to
        // anime.
        form.general.performClick();
        assertChecked(false, true, false, form.general, form.people, form.anime);
        form.people.performClick();
        assertChecked(false, false, true, form.general, form.people, form.anime);

        // Purity starts at sfw only; unchecking it checks sketchy, and unchecking sketchy checks
        // sfw again.
        form.sfw.performClick();
        assertChecked(false, true, false, form.sfw, form.sketchy, form.nsfw);
        form.sketchy.performClick();
        assertChecked(true, false, false, form.sfw, form.sketchy, form.nsfw);
        // nsfw on, sfw off, then nsfw off would leave no purity, so sketchy is checked, giving
        // purity 010 next to category 001.
        form.nsfw.performClick();
        form.sfw.performClick();
        form.nsfw.performClick();
        assertChecked(false, true, false, form.sfw, form.sketchy, form.nsfw);
        assertEquals(API + "q=&category=001&purity=010&sorting=date_added", search().getStringExtra("BROWSE_URL"));
    }

    private void open(boolean loggedIn) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("logged_in", loggedIn).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_search_button).performClick();
        shadowOf(getMainLooper()).idle();
        // The fragment is looked up after idling, once the transaction started by the button has
        // run.
        form = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Intent search() {
        form.searchButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Clicking a size field opens a dialog whose custom panel holds an edit text as its first
     * child; the value is typed there and confirmed with the positive button, and the field must
     * then show it.
     */
    private static void enter(TextView field, String value) {
        field.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(value, field.getText().toString());
    }

    /**
     * Compares the first three buttons with a, b and c in that order.
     */
    private static void assertChecked(boolean a, boolean b, boolean c, ToggleButton... buttons) {
        assertEquals(a, buttons[0].isChecked());
        assertEquals(b, buttons[1].isChecked());
        assertEquals(c, buttons[2].isChecked());
    }
}
