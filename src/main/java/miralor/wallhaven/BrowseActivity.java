/*
 * Shows one paged wallpaper list from the Wallhaven API in a grid and fetches page after page as
 * the user scrolls. The launching intent supplies the query URL, title and description, and
 * preferences choose the column count, thumbnail size and whether an API key is sent. Each fetch
 * runs in a GetData AsyncTask that reads the response body off the main thread. Its onPostExecute
 * then parses the JSON "data" array into BrowseDataHolder entries, appends them to the browseArray
 * the adapter also reads, notifies the inserted range and updates the page counter. The scroll
 * listener and the task share the loading flag and pageNumber, so only one fetch runs at a time
 * and each one asks for the next page.
 */
package miralor.wallhaven;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;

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

public class BrowseActivity extends AppCompatActivity {

    /**
     * Base query URL from the intent; doInBackground appends the page and key parameters to it on
     * every fetch.
     */
    private String browseURL = "";
    private boolean isLoggedIn = false;
    private String APIKey = "";
    /**
     * Page 1 is fetched from onCreate, and the scroll listener increments this before each later
     * fetch, so pages are requested in order.
     */
    private int pageNumber = 1;
    private int columnsNum = 2;
    /**
     * Separator placed before the page number; it becomes "?page=" when a collection is opened, so
     * the page becomes the first query parameter of that URL.
     */
    private String pageNumberPrefix = "&page=";
    private String intentCollection = null;
    private TextView browsingPages;

    private BrowseAdapter browseAdapter;
    private ArrayList<BrowseDataHolder> browseArray = new ArrayList<>();
    /**
     * Stops both scroll paths from starting another fetch before the current one finishes.
     * onPostExecute clears it.
     */
    private boolean loading = false;

    /**
     * Only the most recent task is kept, so onDestroy can cancel it.
     */
    private GetData getData;

    private Snackbar snackBarEnd,
            snackBarSlowDown, snackBarWrong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        // Ads are checked only while this boolean preference is false, which is also its default
        // when unset.
        if (!PreferenceManager.getDefaultSharedPreferences(BrowseActivity.this).getBoolean("高级功能", false)) {
            AdsManager adsManager = ((Application) getApplicationContext()).adsManager;
            // The Application's adsManager field is null-checked before use.
            if (adsManager != null) adsManager.checkTime(BrowseActivity.this, BrowseActivity.this);

        }

        FrameLayout browseFragmentContainer = findViewById(R.id.browse_container);
        // Durations are in milliseconds (10000, 5000, 10000); the snackbars are built once here
        // and shown later from GetData.onPostExecute.
        snackBarSlowDown = Snackbar.make(browseFragmentContainer, getResources().getString(R.string.nothing_here), 10000);
        snackBarWrong = Snackbar.make(browseFragmentContainer, getResources().getString(R.string.wrong), 5000);
        snackBarEnd = Snackbar.make(browseFragmentContainer, getResources().getString(R.string.end), 10000);

        TextView listName = findViewById(R.id.browsing_list_name);
        TextView listDetails = findViewById(R.id.browsing_list_details);
        browsingPages = findViewById(R.id.browsing_pages);

        final RecyclerView recyclerView = findViewById(R.id.browse_recyclerview);

        // A non-null COLLECTION extra changes the page separator and also makes doInBackground
        // send the API key even when not logged in.
        intentCollection = getIntent().getStringExtra("COLLECTION");
        if (intentCollection != null) {
            pageNumberPrefix = "?page=";
        }

        String browseName = getIntent().getStringExtra("BROWSE_NAME");

        // BROWSE_NAME must be present, because a switch on a null String throws
        // NullPointerException; any name outside the listed ones, such as "Color" from a colour
        // search, gets the grey title.
        switch (browseName) {
            case "最近的":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.Green));
                break;
            case "热度":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.Hot));
                break;
            case "排行榜":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.Purple));
                break;
            case "随机":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.Orange));
                break;
            case "标签":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.GreenLight));
                break;
            case "搜索":
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.SearchBlue));
                break;
            default:
                listName.setText(browseName);
                listName.setTextColor(getColor(R.color.GreyLight));
                break;
        }
        listName.setText(browseName);

        String browseDetails = getIntent().getStringExtra("BROWSE_DESC");
        if (browseDetails != null) {
            listDetails.setText(browseDetails);
        }
        // For colour searches the description is the colour string itself, so it also tints the
        // text; Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (browseDetails != null && browseName.equals("Color")) {
            listDetails.setTextColor(Color.parseColor(browseDetails));
        }

        // Column counts are stored as strings and parsed as integers, with defaults 2 for portrait
        // and 3 for landscape; any other orientation keeps the initial 2.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnsNum = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("columnsPortrait", "2"));
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnsNum = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("columnsLandscape", "3"));
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Thumbnail size preference, default "Small"; "Original" switches to a staggered grid
        // because each item then has its own aspect ratio.
        final String thumbSP = PreferenceManager.getDefaultSharedPreferences(BrowseActivity.this).getString("thumb", "Small");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels; the adapter divides it by the column count to size each
        // placeholder.
        final int width = metrics.widthPixels;
       
        browseAdapter = new BrowseAdapter(this, browseArray, columnsNum, fragmentManager, thumbSP, width);
        browseAdapter.setHasStableIds(false);

        if (thumbSP.equals("Original")) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnsNum, StaggeredGridLayoutManager.VERTICAL);
             // Lets the layout manager move items between spans to fill the gaps that uneven item
             // heights leave.
             staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

            recyclerView.setLayoutManager(staggeredGridLayoutManager);

        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(BrowseActivity.this, columnsNum));
        }

        recyclerView.setAdapter(browseAdapter);

        // Loads the next page once the end of the list is reached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The end-of-list test differs per layout manager; thumbSP is the same value that
                // picked the manager above, so each cast matches the manager actually set.
                if (thumbSP.equals("Original")) {

                    // Skipped while the list is empty, so scroll events before the first page
                    // arrives do not start a second fetch.
                    if (recyclerView.getAdapter().getItemCount() != 0) {

                        int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                        int[] firstVisibleItems = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null);

                                // Uses only the first span's first visible position; example: 6
                                // children visible, first visible position 14, 20 items in total
                                // gives 20 >= 20, so the next page loads.
                                if (visibleItemCount + firstVisibleItems[0] >= totalItemCount) {

                                    // Set before the task starts and cleared in onPostExecute, so
                                    // further scroll events during a fetch are ignored.
                                    if (!loading) {
                                        loading = true;
                                        pageNumber++;
                                        getData = new GetData(BrowseActivity.this);
                                        getData.execute();
                                    }
                                }
                    }
                } else {

                    if (recyclerView.getAdapter().getItemCount() != 0) {

                        int lastCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                        // NO_POSITION means no item is fully visible.
                        if (lastCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) {

                            // Fires only when the very last item is fully visible; with 40 items
                            // that is position 39.
                            if (lastCompletelyVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {

                                if (!loading) {
                                    loading = true;
                                    pageNumber++;
                                    getData = new GetData(BrowseActivity.this);
                                    getData.execute();
                                }
                            }
                        }
                    }
                }


            }
        });

        browseURL = getIntent().getStringExtra("BROWSE_URL");
        // The key is read only when logged in; otherwise APIKey stays empty.
        isLoggedIn = android.preference.PreferenceManager.getDefaultSharedPreferences(BrowseActivity.this).getBoolean("logged_in", false);
        if (isLoggedIn) {
            APIKey = android.preference.PreferenceManager.getDefaultSharedPreferences(BrowseActivity.this).getString("wallhaven_api_key", "");
        }

        // Initial fetch of page 1; every later fetch comes from the scroll listener.
        getData = new GetData(BrowseActivity.this);
        getData.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getData != null) {
            // cancel(true) interrupts the background read, and a cancelled AsyncTask does not run
            // onPostExecute, so the destroyed activity's views are not updated.
            getData.cancel(true);
        }
    }

    /**
     * Static nested class holding only a weak reference, so a running task does not keep the
     * activity itself reachable.
     */
    private static class GetData extends AsyncTask<Void, Void, String> {

        WeakReference<BrowseActivity> browseActivityWeakReference;

        private GetData(BrowseActivity activity){
            browseActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Fields are read from the activity when the task runs, so the URL uses the pageNumber
            // as it stands at that moment.
            BrowseActivity activity = browseActivityWeakReference.get();
            String json = null;

            try {
                String params = "";
                // For a collection without login APIKey is empty, so the parameter is sent with no
                // value.
                if (activity.isLoggedIn || activity.intentCollection != null) {
                    params = "&apikey=" + activity.APIKey;
                }
                // Example: a base URL ending "search?q=cats", prefix "&page=", page 3 and a
                // logged-in key give "...search?q=cats&page=3&apikey=KEY".
                URL url = new URL(activity.browseURL + activity.pageNumberPrefix + activity.pageNumber + params);
                HttpsURLConnection myConnection =
                        (HttpsURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));

                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, which leaves JSON intact because line
                    // breaks in it are only whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    json = builder.toString();

                } finally {
                    // Runs even when reading throws, so the connection is released on every path.
                    myConnection.disconnect();
                }
            } catch (IOException e) {
                // Any IOException, including the one getInputStream throws for HTTP error
                // statuses, leaves json null, and onPostExecute then shows the slow-down snackbar.
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);

            BrowseActivity activity = browseActivityWeakReference.get();

            if (jsonString != null) {

                try {
                    JSONObject mainObj = new JSONObject(jsonString);
                    JSONArray obj = mainObj.getJSONArray("data");
                    // An empty data array means there are no more results: the end snackbar is
                    // shown and nothing is added.
                    if (obj.length() != 0) {

                        for (int i = 0; i < obj.length(); i++) {

                            JSONObject j1 = obj.getJSONObject(i);

                            String ID = j1.getString("id");
                            String purity = j1.getString("purity");
                            int dimensions_x = j1.getInt("dimension_x");
                            int dimensions_y = j1.getInt("dimension_y");
                            String file_type = j1.getString("file_type");
                            String path = j1.getString("path");
                            String ratio = j1.getString("ratio");
                            int file_size = j1.getInt("file_size");

                            // Example: 1920 and 1080 become "1920 x 1080".
                            String fileRes = dimensions_x + " x " + dimensions_y;
                            // Keeps the MIME subtype, e.g. "image/jpeg" gives "jpeg"; with no
                            // slash lastIndexOf returns -1 and the whole string is kept.
                            int finalSuffixIndex = file_type.lastIndexOf("/");
                            String fileExtension = file_type.substring(finalSuffixIndex + 1);

                            JSONArray colorsArray = j1.getJSONArray("colors");
                            ArrayList<String> colorsArrayList = new ArrayList<>();

                            for (int arrIndex = 0; arrIndex < colorsArray.length(); arrIndex++) {
                                String colorString = colorsArray.optString(arrIndex);
                                colorsArrayList.add(colorString);
                            }

                            JSONObject thumbs = j1.getJSONObject("thumbs");

                            String originalThumb = thumbs.getString("original");
                            String smallThumb = thumbs.getString("small");
                            String largeThumb = thumbs.getString("large");

                            // Same preference key and default as thumbSP in onCreate; a value
                            // other than the three sizes falls back to the small thumbnail.
                            String thumbPref = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("thumb", "Small");

                            String thumbString = smallThumb;

                            if (thumbPref.equals("Small")) {
                                thumbString = smallThumb;
                            }

                            if (thumbPref.equals("Original")) {
                                thumbString = originalThumb;
                            }

                            if (thumbPref.equals("Large")) {
                                thumbString = largeThumb;
                            }

                            activity.browseArray.add(new BrowseDataHolder(thumbString, path, fileRes, purity, ratio, file_size, colorsArrayList, fileExtension, ID));

                        }

                        // Items were appended at the end, so the range starts at the new count
                        // minus the batch size: 24 items plus 24 new gives a count of 48 and a
                        // range starting at 24 with length 24.
                        activity.browseAdapter.notifyItemRangeInserted(activity.browseAdapter.getItemCount() - obj.length(), obj.length());

                        JSONObject meta = mainObj.getJSONObject("meta");
                        String currentPage = meta.getString("current_page");
                        String totalPages = meta.getString("last_page");
                        // Shown as current page over last page, e.g. "2/57".
                        activity.browsingPages.setText(currentPage + "/" + totalPages);

                    } else {
                        activity.snackBarEnd.show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or mistyped field anywhere in the response stops parsing and shows
                    // the error snackbar.
                    activity.snackBarWrong.show();

                }
            } else {
                activity.snackBarSlowDown.show();
            }
            // Cleared on every outcome, so the next scroll to the end can start another fetch.
            activity.loading = false;
        }
    }
}
