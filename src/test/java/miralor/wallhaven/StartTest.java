package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesEveryScreenAndSettingsReachBrowse() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(shown(main, R.id.main_container) instanceof HomeFragment);

        click(main, R.id.main_search_button);
        assertTrue(shown(main, R.id.main_container) instanceof SearchFragment);
        click(main, R.id.main_account_button);
        assertTrue(shown(main, R.id.user_container) instanceof LogInFragment);
        sp.edit().putBoolean("logged_in", true).putString("wallhaven_api_key", "aK7fQ2xLm9Vt4RbN8cYw3HsJ6pGd1EzU").commit();
        click(main, R.id.main_account_button);
        assertTrue(shown(main, R.id.user_container) instanceof LogOutFragment);

        click(main, R.id.main_collections_button);
        Intent collections = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectionsActivity.class.getName(), collections.getComponent().getClassName());
        assertNull(collections.getExtras());

        main.findViewById(R.id.main_saved_button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(getMainLooper()).idle(); // the ad loads and REWARD_LOADED arrives
        assertEquals(LocalBrowseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        sp.edit().putBoolean("高级功能", true).commit();
        main.findViewById(R.id.main_saved_button).performClick();
        assertEquals(LocalBrowseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(main, R.id.main_settings_button);
        SettingsFragment settings = (SettingsFragment) shown(main, R.id.main_container);
        ListPreference thumb = settings.findPreference("thumb");
        thumb.performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, 1, 1); // "Large" 
        shadowOf(getMainLooper()).idle();
        assertEquals("Large", sp.getString("thumb", null));

        Intent browse = new Intent(main, BrowseActivity.class)
                .putExtra("BROWSE_URL", "https://wallhaven.cc/api/v1/search?q=")
                .putExtra("BROWSE_NAME", "Search");
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
        RecyclerView rv = activity.findViewById(R.id.browse_recyclerview);
        Wait.until(() -> rv.getChildCount() > 0);
        String controller = String.valueOf(((com.facebook.drawee.view.SimpleDraweeView)
                rv.getChildAt(0).findViewById(R.id.browse_item_imageview)).getController());
        assertTrue(controller, controller.contains("https://wallhaven.cc/thumb/lg/8oev9l.jpg"));
    }

    private static void click(MainActivity main, int button) {
        main.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }
}
