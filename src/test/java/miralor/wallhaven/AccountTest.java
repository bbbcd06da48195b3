/*
 * Drives the account area through MainActivity in Robolectric. account() builds the launcher,
 * waits for the home stats, taps the account button and idles the main looper so the fragment swap
 * has committed. The tests then act on LogInFragment or LogOutFragment through their views and
 * check the logged_in, wallhaven_api_key and username preferences, the toasts and which fragment
 * sits in user_container. Tests that start logged in commit those preferences before account(),
 * because the button reads logged_in when tapped.
 */
package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static miralor.wallhaven.PictureViewerTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String AURELIA = "aK7fQ2xLm9Vt4RbN8cYw3HsJ6pGd1EzU";

    /** The launcher's account button, once the home screen has loaded. */
    static MainActivity account() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.home_stats_text).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.main_account_button).performClick();
        // The fragment transaction is committed asynchronously; without this idle, shown() could
        // still return the previous fragment or null.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.user_container);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * logout_grid_layout turning visible is taken as the sign that the account's settings fields
     * have been filled in.
     */
    static void settingsLoaded(MainActivity activity) throws Exception {
        Wait.until(() -> activity.findViewById(R.id.logout_grid_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logInStoresKeyAndShowsAccount() throws Exception {
        MainActivity activity = account();
        assertTrue(shown(activity) instanceof LogInFragment);
        ((EditText) activity.findViewById(R.id.login_API_Key)).setText(AURELIA);
        activity.findViewById(R.id.login_login_button_API).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(AURELIA, prefs().getString("wallhaven_api_key", null));
        assertTrue(prefs().getBoolean("logged_in", false));
        // One click and one looper idle are enough for the key to be stored, logged_in set and
        // LogOutFragment swapped in.
        assertTrue(shown(activity) instanceof LogOutFragment);
        settingsLoaded(activity);
    }

    @Test
    public void emptyKeyIsRefusedAndLinksOpenPages() throws Exception {
        MainActivity activity = account();
        // Nothing has been typed, so the field is empty: a toast appears, the fragment stays, and
        // neither preference is written.
        activity.findViewById(R.id.login_login_button_API).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("You must enter your API Key!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof LogInFragment);
        assertFalse(prefs().contains("wallhaven_api_key"));
        assertFalse(prefs().getBoolean("logged_in", false));
        // Both links leave the app as ACTION_VIEW intents; getNextStartedActivity takes them in
        // order, so the second call sees only the second link.
        activity.findViewById(R.id.open_account).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://wallhaven.cc/join", join.getDataString());
        activity.findViewById(R.id.appi_link).performClick();
        assertEquals("https://wallhaven.cc/settings/account", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountShowsTheKeysBrowsingSettings() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", AURELIA).commit();
        MainActivity activity = account();
        assertTrue(shown(activity) instanceof LogOutFragment);
        settingsLoaded(activity);
        // Nine fields joined with "|" give eight separators; the user blacklist is empty, which is
        // why the expected string ends in a bare "|".
        assertEquals("orig|24|sfw, sketchy, nsfw|general, anime, people|1920x1080, 2560x1080|16x9, 21x9|1M|lingerie|",
                String.join("|", text(activity, R.id.logout_thumb_size), text(activity, R.id.logout_per_page),
                        text(activity, R.id.logout_purity), text(activity, R.id.logout_categories),
                        text(activity, R.id.logout_resolutions), text(activity, R.id.logout_ar),
                        text(activity, R.id.logout_toplist), text(activity, R.id.logout_tag_bl),
                        text(activity, R.id.logout_user_bl)));
    }

    @Test
    public void refusedKeyLogsOutWithToast() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", "notAKey").commit();
        MainActivity activity = account();
        // The refusal arrives only after the account screen has opened, so the test waits for
        // LogInFragment instead of idling once.
        Wait.until(() -> shown(activity) instanceof LogInFragment);
        assertEquals("Wrong API Key!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("wallhaven_api_key"));
        // With the default true, this passes only if logged_in was written as false; a removed key
        // would read as true and fail.
        assertFalse(prefs().getBoolean("logged_in", true));
    }

    @Test
    public void usernameIsSavedAndShownThenLogOutAfterYes() throws Exception {
        prefs().edit().putBoolean("logged_in", true).putString("wallhaven_api_key", AURELIA).commit();
        MainActivity activity = account();
        settingsLoaded(activity);
        ((EditText) activity.findViewById(R.id.logout_username_edit_text)).setText("aurelia");
        activity.findViewById(R.id.logout_save_username_button).performClick();
        // Saving the name takes effect within the click itself, with no looper idle, for both the
        // preference and the shown label.
        assertEquals("aurelia", prefs().getString("username", null));
        assertEquals("aurelia", text(activity, R.id.logout_username_text));
        // Opened again, the account screen shows the saved name instead of the editor.
        activity.findViewById(R.id.main_account_button).performClick();
        shadowOf(getMainLooper()).idle();
        settingsLoaded(activity);
        assertEquals("aurelia", text(activity, R.id.logout_username_text));
        assertEquals(View.GONE, activity.findViewById(R.id.logout_username_edit_text).getVisibility());
        activity.findViewById(R.id.logout_button).performClick();
        // The logout button asks first; only the dialog's positive button clears the key,
        // logged_in and username and brings back LogInFragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof LogInFragment);
        assertFalse(prefs().contains("wallhaven_api_key"));
        assertFalse(prefs().getBoolean("logged_in", true));
        assertFalse(prefs().contains("username"));
    }
}
