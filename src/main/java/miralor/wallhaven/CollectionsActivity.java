/*
 * Shows the wallhaven collections of one user in a list, inside a window sized to 90% of the
 * screen width and 80% of its height. onCreate picks the request: a user name from the
 * COLLECTION_USER extra, else the logged-in user's API key from shared preferences, else no
 * request and a notice. Each request sets finalUrl and userName first, then starts a
 * GetCollections task, which reads finalUrl in the background and, back on the main thread, fills
 * collectionsDataHolders and hands them to setAdapter. The search button switches between showing
 * the title and an edit box through editTextHide and editTextSearch, each of which replaces the
 * button's click listener.
 */
package miralor.wallhaven;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsActivity extends AppCompatActivity {

    ListView listView;
    TextView usernameText;
    EditText usernameEditText;
    ImageButton searchUsernameButton;
    TextView nothingHere;
    ProgressBar progressBar;

    CollectionsAdapter collectionsAdapter;
    ArrayList<CollectionsDataHolder> collectionsDataHolders;
    /**
     * Default label, shown as "Your Collections" when no name is known. onCreate also tests for it
     * before warning about an empty username setting.
     */
    String userName = "Your";
    boolean isLoggedIn = false;
    String APIKey = "";
    /**
     * The request the next GetCollections task reads. It must be set before execute() is called.
     */
    String finalUrl = "";
    GetCollections getCollections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Size the window as a fraction of the screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: a 1080 x 1920 screen gives a 972 x 1536 window.
        getWindow().setLayout((int) (width * .9), (int) (height * .8));

        setContentView(R.layout.activity_collections);

        usernameEditText = findViewById(R.id.collections_edittext);
        searchUsernameButton = findViewById(R.id.collections_search_button);
        usernameText = findViewById(R.id.collections_username);
        listView = findViewById(R.id.collections_listview);
        nothingHere = findViewById(R.id.collections_nothing_here);
        progressBar = findViewById(R.id.collections_progress);
        // Both start hidden, and the branches below and the task show them as needed.
        progressBar.setVisibility(View.GONE);
        nothingHere.setVisibility(View.GONE);
        usernameText.setText("");

        // Username passed in the intent, if any
        String username = getIntent().getStringExtra("COLLECTION_USER");

        // If a username was passed, browse that user's collections
        if (username != null) {
            userName = username;
            // Public lookup by name: user u gives .../api/v1/collections/u, and no API key is
            // sent.
            finalUrl = "https://wallhaven.cc/api/v1/collections/" + userName;
            getCollections = new GetCollections(this);
            getCollections.execute();
            // Otherwise check if user is logged in and browse for logged in user
        } else {
            // If user is logged in, browse for logged in user
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            isLoggedIn = sharedPreferences.getBoolean("logged_in", false);
            if (isLoggedIn) {
                APIKey = sharedPreferences.getString("wallhaven_api_key", "");
                // With an API key the request names no user, so userName serves only for the title
                // and for the collection links the adapter builds.
                finalUrl = "https://wallhaven.cc/api/v1/collections?apikey=" + APIKey;
                // If username in settings isn't set (default == ""), toast a notification to user
                String userNameSettings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
                if (!userNameSettings.equals("")) {
                    userName = userNameSettings;
                } else {
                    // userName still holds its default on this path, so the toast shows whenever
                    // the setting is empty. The request goes ahead either way.
                    if (userName.equals("Your")) {
                        Toast.makeText(this, "Enter username to browse your collections", Toast.LENGTH_LONG).show();
                    }
                }
                getCollections = new GetCollections(this);
                getCollections.execute();
            // If user isn't logged in, show the nothing-here text
            } else {
                // No request runs here, but the user can still type a name through the search
                // button.
                nothingHere.setVisibility(View.VISIBLE);
            }
        }

        // Starts in title mode, where the button opens the edit box.
        editTextHide();

    }

    /**
     * Hides the soft keyboard using the focused view's window token. With nothing focused, a new
     * unattached View stands in, so getWindowToken is never called on null.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Title mode: the title shows, the edit box is invisible but keeps its space, and the next
     * button press switches to search mode.
     */
    private void editTextHide() {
        usernameText.setVisibility(View.VISIBLE);
        usernameEditText.setVisibility(View.INVISIBLE);
        searchUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameEditText.setVisibility(View.VISIBLE);
                editTextSearch();
            }
        });
    }

    /**
     * Search mode: the title is removed from the layout, and the next button press submits the
     * typed name.
     */
    private void editTextSearch() {
        usernameText.setVisibility(View.GONE);
        usernameEditText.setVisibility(View.VISIBLE);
        searchUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = usernameEditText.getText().toString();
                // An empty box sends no request and returns to title mode.
                if (!s.equals("")) {
                    userName = s;
                    finalUrl = "https://wallhaven.cc/api/v1/collections/" + userName;
                    // An earlier lookup still running is cancelled, so only this name's result is
                    // shown. Stored so onDestroy can cancel it.
                    if (getCollections != null) getCollections.cancel(true);
                    // finalUrl and userName are set first because the new task reads them when it
                    // runs and when it finishes.
                    getCollections = new GetCollections(CollectionsActivity.this);
                    getCollections.execute();
                    hideKeyboard();
                } else {
                    editTextHide();
                }
                // After any submit, sent or not, the button ends up back in title mode.
                editTextHide();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every task is stored when it starts, so the latest one is cancelled here.
        if (getCollections != null) getCollections.cancel(true);
    }

    /**
     * Fetches finalUrl and returns the raw response body, or null on an I/O failure. It holds the
     * activity only through a WeakReference, so a running task does not keep the activity strongly
     * reachable.
     */
    private static class GetCollections extends AsyncTask<Void, Void, String> {
        WeakReference<CollectionsActivity> collectionsActivityWeakReference;

        private GetCollections(CollectionsActivity context) {
            collectionsActivityWeakReference = new WeakReference<CollectionsActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CollectionsActivity collectionsActivity = collectionsActivityWeakReference.get();
            collectionsActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            CollectionsActivity collectionsActivity = collectionsActivityWeakReference.get();
            try {
                // finalUrl is read here on the background thread when the task runs, not when the
                // task was created.
                URL url = new URL(collectionsActivity.finalUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                try {
                    // getInputStream throws an IOException for an HTTP error status such as 404,
                    // and the catch below turns that into null.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing tolerates.
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // null tells onPostExecute that the request failed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            CollectionsActivity collectionsActivity = collectionsActivityWeakReference.get();
            if (s != null) {
                // A fresh list each time, so results from an earlier search never mix in.
                collectionsActivity.collectionsDataHolders = new ArrayList<>();
                try {
                    JSONObject collectionsObject = new JSONObject(s);
                    // Expects {"data": [...]}, with each entry holding id, label, views, public
                    // and count. A missing key throws JSONException.
                    JSONArray collectionsJsonArray = collectionsObject.getJSONArray("data");
                    if (collectionsJsonArray.length() != 0) {  // if we return some collections from user
                        for (int i = 0; i < collectionsJsonArray.length(); i++) {
                            JSONObject collectionObject = collectionsJsonArray.getJSONObject(i);
                            String id = collectionObject.getString("id");
                            String label = collectionObject.getString("label");
                            int views = collectionObject.getInt("views");
                            // public arrives as a number. The adapter shows 1 as public and 0 as
                            // private.
                            int isPublic = collectionObject.getInt("public");
                            int count = collectionObject.getInt("count");
                            collectionsActivity.collectionsDataHolders.add(new CollectionsDataHolder(id, label, views, isPublic, count));
                        }
                        // The list, notice and title are updated only after every entry has
                        // parsed.
                        collectionsActivity.setAdapter(true);
                        collectionsActivity.nothingHere.setVisibility(View.GONE);
                        collectionsActivity.usernameText.setText(collectionsActivity.userName + " Collections");
                        collectionsActivity.editTextHide();
                    } else {
                        collectionsActivity.nothingHere.setVisibility(View.VISIBLE);
                        collectionsActivity.nothingHere.setText("No collections from user " + collectionsActivity.userName + " were found!");
                        collectionsActivity.usernameText.setText(collectionsActivity.userName + " Collections");
                        collectionsActivity.setAdapter(false);
                        collectionsActivity.editTextHide();
                    }
                } catch (JSONException e) {
                    // One malformed entry discards the whole list, because setAdapter(false)
                    // clears it even when earlier entries parsed.
                    e.printStackTrace();
                    collectionsActivity.nothingHere.setVisibility(View.VISIBLE);
                    collectionsActivity.nothingHere.setText("Something went wrong!");
                    collectionsActivity.usernameText.setText("");
                    collectionsActivity.setAdapter(false);
                    collectionsActivity.editTextHide();
                }
            } else {
                // Reached for any network failure, not only an unknown user, since doInBackground
                // returns null for every IOException.
                collectionsActivity.nothingHere.setVisibility(View.VISIBLE);
                collectionsActivity.nothingHere.setText("User " + collectionsActivity.userName + " does not exist!");
                collectionsActivity.usernameText.setText("");
                collectionsActivity.setAdapter(false);
            }
            // Runs on every path, undoing the show in onPreExecute.
            collectionsActivity.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * true builds a new adapter from the current list and userName. false sets a null adapter,
     * which empties the list view.
     */
    private void setAdapter(boolean setAdapter) {
        if (setAdapter) {
            collectionsAdapter = new CollectionsAdapter(this, collectionsDataHolders, userName);
        } else {
            collectionsAdapter = null;
        }
        listView.setAdapter(collectionsAdapter);
    }

}
