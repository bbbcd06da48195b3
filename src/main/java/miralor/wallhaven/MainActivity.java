/*
 * Builds the launcher around two stacked frames: main_container holds the home, search and
 * settings fragments, user_container the login or logout fragment, and each navigation step shows
 * one frame and hides the other. Collections and saved images open as separate activities. For
 * saved images, the preference checked below either opens LocalBrowseActivity at once or asks
 * AdsManager for a rewarded ad. rewardReceiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package miralor.wallhaven;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Launcher. Opens on the home screen and reaches the search form, the account area, the user's
 * collections, the saved images (after the rewarded ad has loaded or failed) and the settings.
 */
public class MainActivity extends AppCompatActivity {

    private FrameLayout mainContainer;
    private FrameLayout userContainer;
    private BroadcastReceiver rewardReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both frames are looked up before the first showFragment call, which sets their
        // visibility and needs them non-null.
        mainContainer = findViewById(R.id.main_container);
        userContainer = findViewById(R.id.user_container);
        // On recreation the fragment manager restores the fragment that was shown, so a fresh
        // HomeFragment is only added on a first start.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }

        findViewById(R.id.main_home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new HomeFragment());
            }
        });
        findViewById(R.id.main_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SearchFragment());
            }
        });
        findViewById(R.id.main_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SettingsFragment());
            }
        });
        findViewById(R.id.main_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LogInFragment and LogOutFragment swap themselves in user_container from here on.
                boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("logged_in", false);
                // logged_in is read on every tap, so a change to it since the last tap picks the
                // other fragment; like showFragment, nothing goes on the back stack.
                getSupportFragmentManager().beginTransaction().replace(R.id.user_container, loggedIn ? new LogOutFragment() : new LogInFragment()).commit();
                mainContainer.setVisibility(View.GONE);
                userContainer.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.main_collections_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CollectionsActivity.class));
            }
        });

        // AdsManager reports the rewarded ad's load by broadcast. LocalBrowseActivity shows the ad.
        rewardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions in the filter reach this method and the intent's action is never
                // checked, so REWARD_FAILED opens the saved images just as REWARD_LOADED does.
                startActivity(new Intent(MainActivity.this, LocalBrowseActivity.class));
            }
        };
        IntentFilter filter = new IntentFilter("REWARD_LOADED");
        filter.addAction("REWARD_FAILED");
        // From TIRAMISU on, a receiver registered at runtime takes an export flag;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rewardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(rewardReceiver, filter);
        }
        findViewById(R.id.main_saved_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true value skips the ad entirely; with the default false, each tap goes
                // through loadRewarded and the saved images open only when rewardReceiver gets its
                // broadcast.
                if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("高级功能", false)) {
                    startActivity(new Intent(MainActivity.this, LocalBrowseActivity.class));
                } else {
                    ((Application) getApplicationContext()).adsManager.loadRewarded(MainActivity.this, MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; a receiver left registered would outlive this
        // activity and could start LocalBrowseActivity from it.
        unregisterReceiver(rewardReceiver);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        userContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
    }
}
