/*
 * Lists the JPG, JPEG and PNG files in the wallhaven subfolder of the public Pictures directory as
 * a staggered grid. It also lets the user choose which of them feed the automatic wallpaper
 * change, and turn its alarms on or off. onCreate reads the window size, column count and sort
 * order, wires the toggles and buttons, then starts GetFiles. GetFiles scans and sorts the folder
 * off the UI thread and fills browseArray, and its onPostExecute builds the LocalBrowseAdapter and
 * enables the controls. The selection lives in the AWC_DBHelper table; the check-all, clear-all
 * and edit-toggle handlers change that table or the edit flag and then install a fresh adapter so
 * every cell rebinds. The adapter calls back into setSelectedFileNum and subtractFileNUM to keep
 * both on-screen counters current.
 */
package miralor.wallhaven;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalBrowseActivity extends AppCompatActivity {

    private AdsManager adsManager;
    private GetFiles getFiles;
    private RecyclerView recyclerView;
    private Snackbar snackBarSlowDown;
    private ToggleButton AWC_toggle;
    private ToggleButton AWC_edit_toggle;
    private ImageView AWC_clear_all;
    private ImageView AWC_check_all;
    private LinearLayout AWC_edit_grid;
    private ProgressBar progressBar;
    private TextView fileNumberText;
    /**
     * Stays 2 until onCreate reads the orientation, and stays 2 for any orientation other than
     * portrait or landscape; every adapter divides the width by it.
     */
    private int columnsNum = 2;
    /**
     * Window size in pixels, taken once in onCreate; width sets the cell size in the adapter, and
     * both values go to the alarms when they are scheduled.
     */
    private int width;
    private int height;
    /**
     * Only "Date modified" and "File name" change the order in GetFiles; any other stored value
     * leaves the files in the order listFiles returned.
     */
    private String sorting = "Date modified";
    /**
     * Filled once by GetFiles and handed by reference to each adapter, so a deletion in the
     * adapter shrinks this list too.
     */
    private ArrayList<LocalBrowseDataHolder> browseArray = new ArrayList<>();
    private LocalBrowseAdapter browseAdapter;
    private String intervalSP;
    private TextView titleText;
    private TextView selectedFilesNumText;
    private AWC_DBHelper awc_dbHelper;
    /**
     * Number of image files found by the scan, written from doInBackground and lowered by one for
     * each successful deletion.
     */
    public int fileNUM = 0;

    /**
     * Only shows the current value; it does not recount.
     */
    public void setFileNUM() {
        fileNumberText.setText(String.valueOf(fileNUM));
    }

    public void subtractFileNUM() {
        fileNUM--;
        fileNumberText.setText(String.valueOf(fileNUM));
    }

    /**
     * Queries every row of the selection table on each call and shows the row count, closing the
     * cursor afterwards.
     */
    public void setSelectedFileNum() {
        Cursor cursor = awc_dbHelper.getAllData();
        selectedFilesNumText.setText("" + cursor.getCount());
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Only when this preference flag is unset is the app's AdsManager fetched and a rewarded
        // ad shown; otherwise adsManager stays null, and onResume then relies on the flag alone.
        if (!SP.getBoolean("高级功能", false)) {
            adsManager = ((Application)getApplicationContext()).adsManager;
            if (adsManager != null) {
                adsManager.showRewardedAd(this, this);
            }
        }

        awc_dbHelper = new AWC_DBHelper(this);

        // API 30 and later read the current window bounds; older versions fall back to the default
        // display's metrics.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            width = bounds.width();
            height = bounds.height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }
        setContentView(R.layout.activity_local_browse);
        titleText = findViewById(R.id.local_browsing_list_name);
        AWC_edit_grid = findViewById(R.id.local_awc_grid);
        // The grid stays hidden until the edit toggle is checked and the scan has found images.
        AWC_edit_grid.setVisibility(View.GONE);
        AWC_edit_grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //return true to stop further processing of the event
                return true;
            }
        });
        AWC_edit_toggle = findViewById(R.id.local_awc_edit_toggle);
        // Shown by onPostExecute only when at least one image exists; onResume decides whether it
        // is enabled.
        AWC_edit_toggle.setVisibility(View.GONE);
        AWC_edit_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AWC_edit_grid.setVisibility(View.VISIBLE);
                } else {
                    AWC_edit_grid.setVisibility(View.GONE);
                }
                // A new adapter is built instead of flipping a flag, because edit mode is fixed
                // when the adapter is made and each view holder reads it once when it is created.
                browseAdapter = new LocalBrowseAdapter(LocalBrowseActivity.this, browseArray, columnsNum, width, isChecked);
                browseAdapter.setHasStableIds(false);
                recyclerView.setAdapter(browseAdapter);
            }
        });
        AWC_toggle = findViewById(R.id.local_awc_toggle);
        AWC_Alarms alarms = new AWC_Alarms();
        boolean alarmsOn = alarms.checkAlarms(this);
        // The state is set before the listener is attached, so this first setChecked neither
        // schedules nor cancels alarms.
        AWC_toggle.setChecked(alarmsOn);
        // Read only here, so an interval changed in settings later takes effect only after
        // onCreate runs again.
        intervalSP = SP.getString("awc_time", "0");
        AWC_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    long time = 0;
                    AWC_DBHelper awc_dbHelper_SM = new AWC_DBHelper(LocalBrowseActivity.this);
                    Cursor cursor = awc_dbHelper_SM.getAllData();
                    // Scheduling needs at least one selected file. Otherwise the toggle unchecks
                    // itself; the listener does not run again for that.
                    if (cursor.getCount() > 0) {
                        // Intervals in milliseconds: 15 min (also the default for unknown values),
                        // 30 min, 1 h, 10800000 = 3 h, 21600000 = 6 h, 12 h, 24 h, and 1000*60 =
                        // 1 min.
                        switch (intervalSP) {
                            case "0":
                            default:
                                time = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                                break;
                            case "1":
                                time = AlarmManager.INTERVAL_HALF_HOUR;
                                break;
                            case "2":
                                time = AlarmManager.INTERVAL_HOUR;
                                break;
                            case "3":
                                time = 10800000;
                                break;
                            case "4":
                                time = 21600000;
                                break;
                            case "5":
                                time = AlarmManager.INTERVAL_HALF_DAY;
                                break;
                            case "6":
                                time = AlarmManager.INTERVAL_DAY;
                                break;
                            case "7":
                                time = 1000*60;
                                break;
                        }
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalBrowseActivity.this);
                        // NEXT_INDEX goes back to 0 each time a new schedule is set.
                        preferences.edit().putInt("NEXT_INDEX", 0).apply();
                        alarms.setAlarms(LocalBrowseActivity.this, width, height, time);
                    } else {
                        buttonView.setChecked(false);
                    }
                    cursor.close();
                } else {
                    // Runs for any change to unchecked, including the one made in onPostExecute
                    // when the folder is empty.
                    alarms.cancelAlarms(LocalBrowseActivity.this);
                }
            }
        });
        AWC_check_all = findViewById(R.id.local_awc_check_all_button);
        AWC_check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table is cleared first so that the inserts that follow do not duplicate
                // rows; then every listed file name is added.
                awc_dbHelper.deleteAllData();
                for (int i = 0; i < browseArray.size(); i++) {
                    awc_dbHelper.insertData(browseArray.get(i).file_name);
                }
                setSelectedFileNum();
                // The adapter re-reads the table in its constructor, so replacing it is what makes
                // all check boxes show the new selection.
                browseAdapter = new LocalBrowseAdapter(LocalBrowseActivity.this, browseArray, columnsNum, width, true);
                browseAdapter.setHasStableIds(false);
                recyclerView.setAdapter(browseAdapter);
            }
        });
        AWC_clear_all = findViewById(R.id.local_awc_clear_all_button);
        AWC_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same refresh as check-all, but the table is left empty.
                awc_dbHelper.deleteAllData();
                setSelectedFileNum();
                browseAdapter = new LocalBrowseAdapter(LocalBrowseActivity.this, browseArray, columnsNum, width, true);
                browseAdapter.setHasStableIds(false);
                recyclerView.setAdapter(browseAdapter);
            }
        });
        // 10000 ms; GetFiles shows this message whenever the folder is missing, empty or holds no
        // matching images.
        int snackTime = 10000;
        FrameLayout browseLayout = findViewById(R.id.local_browse_container);
        snackBarSlowDown = Snackbar.make(browseLayout, getResources().getString(R.string.nothing_here), snackTime);
        recyclerView = findViewById(R.id.local_recycler);
        progressBar = findViewById(R.id.local_browse_progress);
        fileNumberText = findViewById(R.id.local_file_number);
        selectedFilesNumText = findViewById(R.id.selected_files_num);
        // Shows the stored selection count before the scan finishes.
        setSelectedFileNum();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The column count is stored as a string; with nothing stored, portrait gives 2 and
            // landscape gives 3 columns. A stored value that is not a whole number makes parseInt
            // throw.
            columnsNum = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("columnsPortrait", "2"));
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnsNum = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("columnsLandscape", "3"));
        }
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(columnsNum, StaggeredGridLayoutManager.VERTICAL);
        // Items have different heights, so the layout may move items between spans to close the
        // gaps that result.
        mStaggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        // Must be set before the task starts, because doInBackground reads activity.sorting.
        sorting = SP.getString("local_sorting", "Date modified");
        getFiles = new GetFiles(this);
        getFiles.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getFiles != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the grid is
            // not built for a destroyed activity.
            getFiles.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String fName = "高级功能";
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Checked on every resume: the edit toggle is enabled when the flag is set or a reward has
        // been earned, and disabled otherwise, including when no AdsManager was fetched.
        if (SP.getBoolean(fName, false)) {
            AWC_edit_toggle.setEnabled(true);
        } else {
            if (adsManager != null) {
                if (adsManager.rewardEarned()) {
                    AWC_edit_toggle.setEnabled(true);
                } else {
                    AWC_edit_toggle.setEnabled(false);
                }
            } else {
                AWC_edit_toggle.setEnabled(false);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so the running task does not keep the activity
     * strongly reachable.
     */
    private static class GetFiles extends AsyncTask<Void, Void, Void> {

        WeakReference<LocalBrowseActivity> weakReference;

        private GetFiles(LocalBrowseActivity context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //preparing AWC grid
            weakReference.get().AWC_edit_grid.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LocalBrowseActivity activity = weakReference.get();
            // Same folder the adapter builds paths from: the public Pictures directory plus
            // "/wallhaven".
            String ExternalStorageDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/wallhaven";
            File browseFiles = new File(ExternalStorageDirectoryPath);
            File[] list = browseFiles.listFiles();
            // listFiles gives null when the folder is missing or unreadable; that case, an empty
            // folder and a folder without matching images all end in the same snackbar.
            if (list != null) {
                if (list.length > 0) {
                    List<File> files = new ArrayList<>();
                    for (int i = 0; i < list.length; i++) {
                        String name = list[i].getName();
                        // The extension runs from the last dot and keeps the dot, e.g. "a.b.JPG"
                        // gives ".JPG" and a name without a dot gives "". Only the six exact
                        // spellings below pass, so ".Jpg" is skipped.
                        String extension = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : "";
                        if (extension.equals(".jpg") || extension.equals(".JPG") || extension.equals(".jpeg") || extension.equals(".JPEG") || extension.equals(".png") || extension.equals(".PNG")) {
                            files.add(list[i]);
                        }
                    }
                    // Counts the matching images only, before any sorting.
                    activity.fileNUM = files.size();
                    if (files.size() > 0) {
                        switch (activity.sorting) {
                            case "Date modified":
                                //sort files by date last modified
                                Collections.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File f1, File f2) {
                                        // The long difference is mapped to -1, 0 or 1 rather than
                                        // cast to int, which could overflow. If f1 is newer, dif >
                                        // 0 gives -1, so the newest file comes first.
                                        long dif = f1.lastModified() - f2.lastModified();
                                        if (dif>0) {
                                            return -1;
                                        } else if (dif==0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });
                                break;
                            case "File name":
                                // listFiles has no set order, so the files are sorted by name
                                // first. The reverse then runs the names from Z to A.
                                Collections.sort(files);
                                Collections.reverse(files);
                                break;
                        }
                        for (int i = 0; i < files.size(); i++) {
                            String fName = files.get(i).getName();
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            // Only the header is read: decodeFile fills outWidth and outHeight
                            // without allocating pixels, and they come back as -1 when the file
                            // cannot be decoded.
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(ExternalStorageDirectoryPath+"/"+fName, bmOptions);
                            int h = bmOptions.outHeight;
                            int w = bmOptions.outWidth;
                            // Size in bytes, passed on later to the viewer.
                            long size = files.get(i).length();
                            activity.browseArray.add(new LocalBrowseDataHolder(fName, w, h, size));
                        }
                    } else {
                        activity.snackBarSlowDown.show();
                    }
                } else {
                    activity.snackBarSlowDown.show();
                }
            } else {
                activity.snackBarSlowDown.show();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread, where the views below may be touched.
            LocalBrowseActivity activity = weakReference.get();
            activity.progressBar.setVisibility(View.GONE);
            String ExternalStorageDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/wallhaven";
            // The title shows the folder path that was scanned.
            activity.titleText.setText(ExternalStorageDirectoryPath);
            activity.setFileNUM();
            if (activity.browseArray.size() == 0) {
                // If the toggle was on, this goes through its listener and cancels the alarms; the
                // edit toggle stays hidden.
                activity.AWC_toggle.setChecked(false);
                activity.AWC_toggle.setEnabled(false);
            } else {
                // The edit grid and the adapter's edit mode follow whatever state the edit toggle
                // already has.
                activity.AWC_edit_toggle.setVisibility(View.VISIBLE);
                if (activity.AWC_edit_toggle.isChecked()) {
                    activity.AWC_edit_grid.setVisibility(View.VISIBLE);
                }
                activity.AWC_toggle.setEnabled(true);
                activity.browseAdapter = new LocalBrowseAdapter(activity, activity.browseArray, activity.columnsNum, activity.width, activity.AWC_edit_toggle.isChecked());
                activity.browseAdapter.setHasStableIds(false);
                activity.recyclerView.setAdapter(activity.browseAdapter);
            }
        }
    }

}
