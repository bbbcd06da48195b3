package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Job 17: AdsManager as the Application holds it. The stand-in's ads show nothing, so an
 * interstitial shown or loaded is seen in AdsManager's adShowTime and adLoadTime; to stand for
 * two minutes passed, the test moves those two fields back (the app reads the real clock).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the viewer loads its image with Picasso
    }

    private long time(String name) throws Exception {
        Field field = AdsManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(app.adsManager);
    }

    /** Moves both timers two minutes and a second back and returns that time. */
    private long twoMinutesPass() throws Exception {
        long before = System.currentTimeMillis() - 121000;
        for (String name : new String[] {"adShowTime", "adLoadTime"}) {
            Field field = AdsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(app.adsManager, before);
        }
        return before;
    }

    private void openBrowse() {
        Robolectric.buildActivity(BrowseActivity.class, new Intent(app, BrowseActivity.class)
                .putExtra("BROWSE_NAME", "Search").putExtra("BROWSE_URL", "https://wallhaven.cc/api/v1/search?q=")).create();
    }

    private void openViewer() {
        Robolectric.buildActivity(PictureViewerActivity.class, new Intent(app, PictureViewerActivity.class)
                .putExtra("ID", "8oev9l")).create();
    }

    @Test
    public void interstitialOnlyAfterTwoMinutesOnceLoaded() throws Exception {
        long shown = time("adShowTime");
        long loaded = time("adLoadTime");
        openBrowse();
        openViewer();
        assertEquals(shown, time("adShowTime"));
        assertEquals(loaded, time("adLoadTime"));

        long before = twoMinutesPass();
        openViewer(); // no ad loaded yet: one is loaded, none shown
        assertEquals(before, time("adShowTime"));
        long load = time("adLoadTime");
        assertNotEquals(before, load);
        shadowOf(getMainLooper()).idle();
        openBrowse(); // the loaded ad is shown
        long show = time("adShowTime");
        assertNotEquals(before, show);
        openViewer(); // not two minutes since: nothing shown or loaded
        assertEquals(show, time("adShowTime"));
        assertEquals(load, time("adLoadTime"));
    }

    @Test
    public void premiumSkipsInterstitialAndRewardedAd() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("高级功能", true).apply();
        long before = twoMinutesPass();
        openBrowse();
        openViewer();
        assertEquals(before, time("adShowTime"));
        assertEquals(before, time("adLoadTime"));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_saved_button).performClick();
        Intent saved = shadowOf(main).getNextStartedActivity(); // at once, no rewarded ad
        assertEquals(LocalBrowseActivity.class.getName(), saved.getComponent().getClassName());
        LocalBrowseActivity local = Robolectric.buildActivity(LocalBrowseActivity.class, saved).setup().get();
        assertTrue(local.findViewById(R.id.local_awc_edit_toggle).isEnabled());
        assertFalse(app.adsManager.rewardEarned());
    }
}
