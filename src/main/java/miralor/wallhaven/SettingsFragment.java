package miralor.wallhaven;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The preferences that the screens read: thumbnails, columns, details and the wallpaper changer.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
