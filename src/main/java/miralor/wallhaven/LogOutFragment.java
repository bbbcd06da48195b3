/*
 * Shows the logged-in account: the saved API key, a username kept only on the device, and the
 * account's browsing settings fetched from the Wallhaven API with that key. onCreateView builds
 * the request URL into fullUrl, then starts GetData, an AsyncTask that downloads the JSON off the
 * main thread and fills the text views in onPostExecute. GetData reaches the fragment only through
 * a weak reference, and onDestroyView cancels it so its result callback does not touch a destroyed
 * view. A failed download is treated as a bad key: the key is removed and LogInFragment is swapped
 * in, the same swap the log-out dialog makes.
 */
package miralor.wallhaven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogOutFragment extends Fragment {
    EditText usernameEditText;
    Button saveUsernameButton, logOutButton;
    /**
     * GetData.onPostExecute writes each settings view directly through its fragment reference, so
     * renaming or removing one means changing that method as well.
     */
    TextView apiKeyText, usernameText, thumbSizeText, perPageText, purityText, categoriesText, resolutionsText, arText, tlRangeText, blTagsText, blUsersText, linkText;
    GridLayout gridLayout;
    /**
     * Set in onCreateView before GetData starts. doInBackground reads it on the background thread,
     * so it must be assigned before execute().
     */
    private String fullUrl = "";
    ProgressBar progressBar;
    /**
     * Kept so that onDestroyView can cancel a fetch that is still running.
     */
    GetData getData;


    private void hideKeyboard() {
        // getActivity() is dereferenced directly, so this must only run while the fragment is
        // attached. Flag 0 hides the keyboard however it was opened.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(getContext());
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_logout, container, false);
        usernameEditText = viewGroup.findViewById(R.id.logout_username_edit_text);
        saveUsernameButton = viewGroup.findViewById(R.id.logout_save_username_button);
        usernameText = viewGroup.findViewById(R.id.logout_username_text);
        apiKeyText = viewGroup.findViewById(R.id.logout_api_key);
        thumbSizeText = viewGroup.findViewById(R.id.logout_thumb_size);
        perPageText = viewGroup.findViewById(R.id.logout_per_page);
        purityText = viewGroup.findViewById(R.id.logout_purity);
        categoriesText = viewGroup.findViewById(R.id.logout_categories);
        resolutionsText = viewGroup.findViewById(R.id.logout_resolutions);
        arText = viewGroup.findViewById(R.id.logout_ar);
        tlRangeText = viewGroup.findViewById(R.id.logout_toplist);
        blTagsText = viewGroup.findViewById(R.id.logout_tag_bl);
        blUsersText = viewGroup.findViewById(R.id.logout_user_bl);
        logOutButton = viewGroup.findViewById(R.id.logout_button);
        gridLayout = viewGroup.findViewById(R.id.logout_grid_layout);
        progressBar = viewGroup.findViewById(R.id.logout_progress);
        linkText = viewGroup.findViewById(R.id.logout_settings_link);

        // The grid stays invisible but keeps its space until settings arrive. The spinner starts
        // hidden; GetData.onPreExecute shows it and a successful onPostExecute hides it again.
        gridLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);


        // A saved non-empty username shows as the label and hides the editor. An empty one shows
        // the editor and save button instead. The name is never sent anywhere; it lives only in
        // preferences.
        String usernameSP = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", "");
        if (!usernameSP.equals("")) {
            usernameText.setText(usernameSP);
            usernameEditText.setVisibility(View.GONE);
            saveUsernameButton.setVisibility(View.GONE);
        } else {
            usernameText.setText("");
            usernameEditText.setVisibility(View.VISIBLE);
            saveUsernameButton.setVisibility(View.VISIBLE);
        }
        saveUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                // Even an empty string is saved. In that case the label shows a prompt instead of
                // a name, and either way the editor stays hidden until the label is tapped.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("username", username).apply();
                hideKeyboard();
                if (!username.equals("")) {
                    usernameText.setText(username);
                } else {
                    usernameText.setText("Enter Username!");
                }
                usernameEditText.setVisibility(View.GONE);
                saveUsernameButton.setVisibility(View.GONE);
            }
        });

        // Tapping the label reopens the editor, prefilled with the saved name, so it can be
        // changed or cleared.
        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameEditText.setVisibility(View.VISIBLE);
                saveUsernameButton.setVisibility(View.VISIBLE);
                usernameText.setText("");
                usernameEditText.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", ""));
            }
        });

        // The key is read through the framework PreferenceManager while the username uses the
        // androidx one. Both return the app's default preferences file.
        String apiKey = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getString("wallhaven_api_key", "");
        apiKeyText.setText(apiKey);

        // The key goes into the query string. With no saved key the request is still sent, with an
        // empty value.
        fullUrl = "https://wallhaven.cc/api/v1/settings?apikey=" + apiKey;
        // A new task is made on each view creation because an AsyncTask instance can run only
        // once. execute() queues it on the shared serial executor.
        getData = new GetData(this);
        getData.execute();

        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog uses the platform's dark device-default theme. Nothing
                // changes until Yes is pressed.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                alertDialogBuilder.setTitle(getResources().getString(R.string.log_out));
                alertDialogBuilder.setMessage(getResources().getString(R.string.log_out_sure));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                // Logging out removes the saved "username" and the key and clears
                                // logged_in.
                                android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("username").apply();
                                android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("wallhaven_api_key").apply();
                                android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("logged_in", false).apply();
                                // Swapping in LogInFragment destroys this view, which runs
                                // onDestroyView and cancels any fetch still in progress.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.user_container , new LogInFragment()).commit();
                            }
                        });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()                        {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.show();
            }
        });

        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid here is read-only; this link is the only way the screen offers to
                // change the settings it shows.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallhaven.cc/settings/browsing"));
                startActivity(intent);
            }
        });

        return viewGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the result never
        // reaches views that are gone. Passing true also interrupts the worker thread, which can
        // abort a blocking read.
        if (getData != null) {
            getData.cancel(true);
        }
    }

    /**
     * Being static, the task holds no hidden reference to the fragment. The weak reference is its
     * only link, so the fragment can be collected while the request runs.
     */
    private static class GetData extends AsyncTask<Void,Void,String> {
        WeakReference<LogOutFragment> logOutFragmentWeakReference;
        /**
         * Set to true once a non-null body reaches onPostExecute, before any JSON is parsed. This
         * flag alone decides between showing the grid and logging out.
         */
        boolean hasData = false;

        private  GetData(LogOutFragment logOutFragment) {
            logOutFragmentWeakReference = new WeakReference<>(logOutFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread straight after execute(), while onCreateView still holds the
            // fragment.
            logOutFragmentWeakReference.get().progressBar.setVisibility(View.VISIBLE);
        }

        @Nullable
        @Override
        protected String doInBackground(Void... voids) {
            // The fragment is fetched once. Only its fullUrl is used off the main thread.
            LogOutFragment logOutFragment = logOutFragmentWeakReference.get();
            try {
                URL url = new URL(logOutFragment.fullUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    // getInputStream throws IOException for HTTP status codes of 400 and above. So
                    // a rejected key ends in the outer catch and returns null, just as a network
                    // failure does.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilderResult = new StringBuilder();
                    String inputLine;
                    // readLine strips line breaks, so the lines are joined with none between them;
                    // JSON parsing does not need them.
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        stringBuilderResult.append(inputLine);
                    }
                    bufferedReader.close();
                    return stringBuilderResult.toString();
                } finally {
                    // Disconnect runs after a successful read and after a failed one. An exception
                    // still propagates to the outer catch.
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // null is the only failure signal onPostExecute receives, and it leads to the
                // logout branch.
                return null;
            }
        }

        @Override
        protected void onPostExecute(@Nullable String s) {
            super.onPostExecute(s);
            LogOutFragment logOutFragment = logOutFragmentWeakReference.get();

            // A null body skips parsing and reaches the hasData check with hasData still false.
            if (s != null) {
                JSONObject jsonObject;
                String thumbSize = "", perPage = "", topListRange = "", tagBlackList = "", userBlackList = "";

                String purityString = "";
                String categoriesString = "";
                String resolutionsString = "";
                String arString = "";
                // The empty defaults matter only on the failure path. Every getString or
                // getJSONArray below throws JSONException when its key is missing, jumping to the
                // catch.
                JSONArray purity = new JSONArray();
                JSONArray categories = new JSONArray();
                JSONArray resolutions = new JSONArray();
                JSONArray aspectRatios = new JSONArray();
                JSONArray tagBlack = new JSONArray();
                JSONArray userBlack = new JSONArray();
                try {
                    // Set before parsing, so a body that arrives but fails to parse shows the grid
                    // along with the wrong toast, and the key is kept.
                    hasData = true;
                    // Settings sit under a top-level "data" object. All nine fields read below are
                    // required, and the first missing one throws.
                    jsonObject = new JSONObject(s).getJSONObject("data");

                    thumbSize = jsonObject.getString("thumb_size");
                    perPage = jsonObject.getString("per_page");
                    topListRange = jsonObject.getString("toplist_range");
                    purity = jsonObject.getJSONArray("purity");
                    categories = jsonObject.getJSONArray("categories");
                    resolutions = jsonObject.getJSONArray("resolutions");
                    aspectRatios = jsonObject.getJSONArray("aspect_ratios");
                    tagBlack = jsonObject.getJSONArray("tag_blacklist");
                    userBlack = jsonObject.getJSONArray("user_blacklist");

                    // Each array is joined with a comma and a space: ["a","b","c"] gives "a, b,
                    // c", a single element gives just that element, and an empty array leaves the
                    // string empty. The next five blocks repeat this pattern for the other arrays.
                    if (purity.length() != 0) {
                        for (int i = 0; i < purity.length(); i++) {
                            if (i == 0) {
                                purityString += purity.getString(i);
                            } else {
                                purityString += ", " + purity.getString(i);
                            }
                        }
                    }

                    if (categories.length() != 0) {
                        for (int i = 0; i < categories.length(); i++) {
                            if (i == 0) {
                                categoriesString += categories.getString(i);
                            } else {
                                categoriesString += ", " + categories.getString(i);
                            }
                        }
                    }

                    if (resolutions.length() != 0) {
                        for (int i = 0; i < resolutions.length(); i++) {
                            if (i == 0) {
                                resolutionsString += resolutions.getString(i);
                            } else {
                                resolutionsString += ", " + resolutions.getString(i);
                            }
                        }
                    }

                    if (aspectRatios.length() != 0) {
                        for (int i = 0; i < aspectRatios.length(); i++) {
                            if (i == 0) {
                                arString += aspectRatios.getString(i);
                            } else {
                                arString += ", " + aspectRatios.getString(i);
                            }
                        }
                    }

                    if (tagBlack.length() != 0) {
                        for (int i = 0; i < tagBlack.length(); i++) {
                            if (i == 0) {
                                tagBlackList += tagBlack.getString(i);
                            } else {
                                tagBlackList += ", " + tagBlack.getString(i);
                            }
                        }
                    }

                    if (userBlack.length() != 0) {
                        for (int i = 0; i < userBlack.length(); i++) {
                            if (i == 0) {
                                userBlackList += userBlack.getString(i);
                            } else {
                                userBlackList += ", " + userBlack.getString(i);
                            }
                        }
                    }


                    // Views are written only after every field and join has succeeded, so a
                    // response that fails to parse updates none of them.
                    logOutFragment.thumbSizeText.setText(thumbSize);
                    logOutFragment.perPageText.setText(perPage);
                    logOutFragment.tlRangeText.setText(topListRange);
                    logOutFragment.purityText.setText(purityString);
                    logOutFragment.categoriesText.setText(categoriesString);
                    logOutFragment.resolutionsText.setText(resolutionsString);
                    logOutFragment.arText.setText(arString);
                    logOutFragment.blTagsText.setText(tagBlackList);
                    logOutFragment.blUsersText.setText(userBlackList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(logOutFragment.getContext(), logOutFragment.getResources().getString(R.string.wrong), Toast.LENGTH_SHORT).show();
                }


            }

            // hasData is false only when the download returned null. That case counts as an
            // invalid key: the key is removed, logged_in is cleared, a toast is shown, and
            // LogInFragment replaces this fragment. Unlike the dialog logout, this path keeps the
            // saved username.
            if (hasData) {
                logOutFragment.gridLayout.setVisibility(View.VISIBLE);
                logOutFragment.progressBar.setVisibility(View.GONE);
            } else {
                android.preference.PreferenceManager.getDefaultSharedPreferences(logOutFragment.getContext()).edit().remove("wallhaven_api_key").apply();
                android.preference.PreferenceManager.getDefaultSharedPreferences(logOutFragment.getContext()).edit().putBoolean("logged_in", false).apply();
                Toast.makeText(logOutFragment.getContext(), logOutFragment.getResources().getString(R.string.wrong_api), Toast.LENGTH_SHORT).show();
                logOutFragment.getParentFragmentManager().beginTransaction().replace(R.id.user_container, new LogInFragment()).commit();
            }
        }
    }

}
