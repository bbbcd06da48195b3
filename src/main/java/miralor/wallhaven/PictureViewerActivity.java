/*
 * Shows one wallhaven wallpaper full screen with a details panel that can be toggled. onCreate
 * hides the system bars, reads the ID extra and the login state, then starts GetData, which
 * fetches the wallpaper's JSON on a background thread. Its onPostExecute packs the parsed fields
 * into a Bundle and passes the image path and the bundle to loadImage. loadImage tries Picasso's
 * cache, then the network, and only once a bitmap arrives does it show the image, wire the
 * gestures and add the details fragment through createFragment. A missing response, malformed
 * JSON, or an image that loads from neither source each ends with a toast and finish().
 */
package miralor.wallhaven;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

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

public class PictureViewerActivity extends AppCompatActivity {

    /**
     * Wallpaper id from the "ID" extra; it forms the API path and is copied into the details
     * bundle.
     */
    String id;
    /**
     * Decides whether GetData appends the apikey query parameter.
     */
    Boolean isLoggedIn = false;
    /**
     * Stays empty unless logged_in is true.
     */
    String APIKey = "";

    SubsamplingScaleImageView subsamplingScaleImageView;
    FrameLayout fragmentContainer;
    ImageView hideDetailsButton;

    ProgressBar progressBarDL;
    ProgressBar progressBarLOAD;

    /**
     * Picasso holds targets only weakly, so these fields keep the callbacks alive until a bitmap
     * or failure is delivered.
     */
    Target onlineTarget;
    Target offlineTarget;
    /**
     * The most recent hide timer, kept so a long press can cancel a fade that is still running.
     */
    CountDownTimer countDownTimer;

    /**
     * Kept so onDestroy can cancel the fetch.
     */
    GetData getData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load ads
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("\u9ad8\u7ea7\u529f\u80fd", false)) {
            if (((Application) getApplicationContext()).adsManager != null) {
                ((Application) getApplicationContext()).adsManager.checkTime(this, this);
            }
        }
        // The controller can be null; when it exists, the bars are hidden and come back only
        // briefly on a swipe.
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        // These window flags are set whether or not the controller was found.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The cutout mode field only exists from API 28, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_picture_viewer);

        subsamplingScaleImageView = findViewById(R.id.pic_viewer_ssiv);
        fragmentContainer = findViewById(R.id.pic_viewer_container);
        hideDetailsButton = findViewById(R.id.pic_viewver_close_details_button);
        progressBarDL = findViewById(R.id.pic_viewer_progress_dl);
        progressBarLOAD = findViewById(R.id.pic_viewer_progress_load);

        // Both bars start hidden; GetData shows the download bar during the fetch, then the load
        // bar until a bitmap arrives.
        progressBarDL.setVisibility(View.GONE);
        progressBarLOAD.setVisibility(View.GONE);

        id = getIntent().getStringExtra("ID");

        // logged_in defaults to false, so without the preference the request goes out without a
        // key.
        isLoggedIn = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logged_in", false);
        if (isLoggedIn) {
            APIKey = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("wallhaven_api_key", "");
        }

        // An AsyncTask instance runs only once, so each activity creates its own.
        getData = new GetData(this);
        getData.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getData != null) {
            // cancel(true) interrupts the background thread, and a cancelled task gets onCancelled
            // instead of onPostExecute, so a destroyed activity is not updated.
            getData.cancel(true);
        }
    }

    /**
     * Both listeners and both targets capture imageURL and bundle, so the network retry and the
     * details fragment use the same data as the first attempt.
     */
    private void loadImage(String imageURL, Bundle bundle) {

        View.OnClickListener hideDetails = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel and button fade over 740 ms, and a timer of the same length sets them
                // GONE at the end so the transparent views stop taking touches.
                fragmentContainer.animate().alpha(0f).setDuration(740L);
                hideDetailsButton.animate().alpha(0f).setDuration(740L);
                countDownTimer = new CountDownTimer(740L, 100L) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        fragmentContainer.setVisibility(View.GONE);
                        hideDetailsButton.setVisibility(View.GONE);
                    }
                };
                countDownTimer.start();
            }
        };

        View.OnLongClickListener showDetails = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A hide still fading out is cancelled, so its timer does not hide them again.
                if (countDownTimer != null) countDownTimer.cancel();
                fragmentContainer.animate().alpha(1f).setDuration(240L);
                hideDetailsButton.animate().alpha(1f).setDuration(240L);
                fragmentContainer.setVisibility(View.VISIBLE);
                hideDetailsButton.setVisibility(View.VISIBLE);
                // Returning false reports the long click as not consumed.
                return false;
            }
        };

        // Cache-only attempt; a hit shows the image without a network request.
        offlineTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // The decoded bitmap goes to the zoomable view, then the loading bar is hidden.
                subsamplingScaleImageView.setImage(ImageSource.bitmap(bitmap));
                progressBarLOAD.setVisibility(View.GONE);
                subsamplingScaleImageView.setOnLongClickListener(showDetails);
                hideDetailsButton.setOnClickListener(hideDetails);
                // The details fragment is created only after the image is on screen.
                createFragment(bundle);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // Stored in a field rather than a local so Picasso's weak hold does not lose it.
                onlineTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        subsamplingScaleImageView.setImage(ImageSource.bitmap(bitmap));
                        progressBarLOAD.setVisibility(View.GONE);
                        subsamplingScaleImageView.setOnLongClickListener(showDetails);
                        hideDetailsButton.setOnClickListener(hideDetails);
                        createFragment(bundle);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // The image could not be loaded from the cache or the network, so the
                        // viewer closes.
                        Toast.makeText(PictureViewerActivity.this, "Cannot show this image!", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                Picasso.get().load(imageURL).into(onlineTarget);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // NetworkPolicy.OFFLINE limits this request to Picasso's caches.
        Picasso.get().load(imageURL).networkPolicy(NetworkPolicy.OFFLINE).into(offlineTarget);
    }

    /**
     * Attaches the details fragment with the parsed bundle as its arguments, then sets the panel's
     * visibility from the "details" preference, which defaults to false (hidden).
     */
    private void createFragment(Bundle bundle) {
        Fragment fragment = new PictureViewerDetailsFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace() drops a details fragment restored after a configuration change, so only one
        // is shown.
        fragmentTransaction.replace(R.id.pic_viewer_container, fragment);
        // This runs from a Picasso callback that can fire after onSaveInstanceState, where
        // commit() would throw; allowing state loss avoids that.
        fragmentTransaction.commitAllowingStateLoss();
        if (android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("details", false)) {
            fragmentContainer.setVisibility(View.VISIBLE);
            hideDetailsButton.setVisibility(View.VISIBLE);
        } else {
            fragmentContainer.setVisibility(View.GONE);
            hideDetailsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the wallpaper JSON off the main thread and returns the raw text, or null if the
     * connection or read fails.
     */
    private static class GetData extends AsyncTask<Void, Void, String> {

        /**
         * A weak reference, so a pending task does not keep a finished activity in memory.
         */
        WeakReference<PictureViewerActivity> pictureViewerActivityWeakReference;

        private GetData(PictureViewerActivity pictureViewerActivity) {
            pictureViewerActivityWeakReference = new WeakReference<>(pictureViewerActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the download bar while the request runs.
            pictureViewerActivityWeakReference.get().progressBarDL.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            PictureViewerActivity pictureViewerActivity = pictureViewerActivityWeakReference.get();
            HttpsURLConnection urlConnection = null;
            try {
                // The key is appended as a query string only when logged in; otherwise the URL
                // ends with the id.
                String spAPIKey = pictureViewerActivity.isLoggedIn ? "?apikey=" + pictureViewerActivity.APIKey : "";
                urlConnection = (HttpsURLConnection) new URL("https://wallhaven.cc/api/v1/w/" + pictureViewerActivity.id + spAPIKey).openConnection();
                try {
                    // getInputStream throws IOException on an HTTP error status, so a non-existent
                    // id ends in the null result.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder buffer = new StringBuilder();
                    // readLine drops line terminators, so the lines are joined without newlines,
                    // which does not affect JSON parsing.
                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null) break;
                        buffer.append(line);
                    }
                    reader.close();
                    return buffer.toString();
                } finally {
                    // The finally block disconnects whether the body was returned or reading
                    // threw.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                // Any IOException from opening or reading leads to the null return below.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            PictureViewerActivity pictureViewerActivity = pictureViewerActivityWeakReference.get();
            // The download has finished, so the download bar gives way to the image-loading bar.
            pictureViewerActivity.progressBarDL.setVisibility(View.GONE);
            pictureViewerActivity.progressBarLOAD.setVisibility(View.VISIBLE);
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Every field below is read with a get method, so a missing key or wrong type
                    // throws JSONException and lands in the catch below.
                    jsonObject = jsonObject.getJSONObject("data");
                    String imageUrl = jsonObject.getString("path");
                    String category = jsonObject.getString("category");
                    String purity = jsonObject.getString("purity");
                    // Dimensions and file size are read as ints; views and favorites are read as
                    // strings.
                    int res_w = jsonObject.getInt("dimension_x");
                    int res_h = jsonObject.getInt("dimension_y");
                    String ratio = jsonObject.getString("ratio");
                    int fileSize = jsonObject.getInt("file_size");
                    String fileType = jsonObject.getString("file_type");
                    String createdAt = jsonObject.getString("created_at");
                    String views = jsonObject.getString("views");
                    String favorites = jsonObject.getString("favorites");

                    JSONObject uploader = jsonObject.getJSONObject("uploader");
                    String uploaderName = uploader.getString("username");
                    String uploaderRang = uploader.getString("group");
                    JSONObject avatars = uploader.getJSONObject("avatar");
                    // Only the 128px avatar URL is kept.
                    String avatar = avatars.getString("128px");

                    JSONArray colors = jsonObject.getJSONArray("colors");
                    ArrayList<String> colorsList = new ArrayList<>();
                    // add(i, …) appends, because i always equals the current list size.
                    for (int i = 0; i < colors.length(); i++)
                        colorsList.add(i, colors.getString(i));

                    JSONArray tags = jsonObject.getJSONArray("tags");
                    ArrayList<Integer> tagIdList = new ArrayList<>();
                    ArrayList<String> tagNameList = new ArrayList<>();
                    ArrayList<String> tagPurityList = new ArrayList<>();
                    JSONObject tag;
                    // The three tag lists are parallel: index i in each describes the same tag.
                    for (int i = 0; i < tags.length(); i++) {
                        tag = tags.getJSONObject(i);
                        tagIdList.add(i, tag.getInt("id"));
                        tagNameList.add(i, tag.getString("name"));
                        tagPurityList.add(i, tag.getString("purity"));
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("dimension_x", res_w);
                    bundle.putInt("dimension_y", res_h);
                    bundle.putInt("file_size", fileSize);
                    bundle.putString("ratio", ratio);
                    bundle.putString("category", category);
                    bundle.putString("purity", purity);
                    bundle.putString("views", views);
                    bundle.putString("favorites", favorites);
                    bundle.putString("username", uploaderName);
                    bundle.putString("group", uploaderRang);
                    bundle.putString("avatar", avatar);
                    bundle.putString("file_type", fileType);
                    bundle.putString("created_at", createdAt);
                    bundle.putIntegerArrayList("tagIds", tagIdList);
                    bundle.putStringArrayList("tagNames", tagNameList);
                    bundle.putStringArrayList("tagPurity", tagPurityList);
                    bundle.putStringArrayList("colors", colorsList);
                    bundle.putString("path", imageUrl);
                    // The id comes from the activity, not from the JSON.
                    bundle.putString("id", pictureViewerActivity.id);

                    // Load image first from cache, if not there - from network. When image loads - show details
                    pictureViewerActivity.loadImage(imageUrl, bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(pictureViewerActivity, pictureViewerActivity.getResources().getString(R.string.wrong), Toast.LENGTH_SHORT).show();
                    pictureViewerActivity.finish();
                }
            } else {
                // Null means the fetch threw an IOException, so the viewer closes.
                Toast.makeText(pictureViewerActivity, pictureViewerActivity.getResources().getString(R.string.no_response), Toast.LENGTH_SHORT).show();
                pictureViewerActivity.finish();
            }
        }
    }
}
