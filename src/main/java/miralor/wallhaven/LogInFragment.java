/*
 * Lets the user type a Wallhaven API key and saves it unchecked, together with a logged_in flag,
 * then swaps in LogOutFragment in user_container. The key is first used when LogOutFragment
 * fetches settings with it, and if that fetch fails it removes the key and brings this fragment
 * back. Two text links open the site's sign-up page and account settings page in a browser.
 */
package miralor.wallhaven;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LogInFragment extends Fragment {

    EditText apiPasswordET;
    Button apiLogInButton;
    TextView apiLinkText, openAccountText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_log_in, container, false);
        apiPasswordET = viewGroup.findViewById(R.id.login_API_Key);
        apiLogInButton = viewGroup.findViewById(R.id.login_login_button_API);
        apiLinkText = viewGroup.findViewById(R.id.appi_link);
        openAccountText = viewGroup.findViewById(R.id.open_account);
        apiLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apiPassword = apiPasswordET.getText().toString();
                // Only an exactly empty string is refused; input made only of spaces is saved as
                // it is.
                if (apiPassword.equals("")) {
                    Toast.makeText(getContext(), "You must enter your API Key!", Toast.LENGTH_SHORT).show();
                } else {
                    // The key and the flag are written with two separate apply() calls on the
                    // framework default preferences. LogOutFragment reads the key back from that
                    // same default file.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("wallhaven_api_key", apiPassword).apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("logged_in", true).apply();
                    // Replacing the fragment destroys this view; the hosting layout must contain
                    // user_container.
                    getParentFragmentManager().beginTransaction().replace(R.id.user_container, new LogOutFragment()).commit();
                }
            }
        });

        openAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException if no app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallhaven.cc/join"));
                startActivity(intent);
            }
        });

        apiLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallhaven.cc/settings/account"));
                startActivity(intent);
            }
        });
        return viewGroup;
    }
}
