/*
 * Shows one local image full screen with pan and zoom, taking its path, resolution, name and byte
 * size from the launching intent's extras. onCreate may first pass control to the application's
 * adsManager. It then hides the system bars, lets the window draw into the display cutout, and
 * loads the image. A long press opens a popup with the file details and a button that offers the
 * image to other apps through a content URI and an ACTION_ATTACH_DATA chooser. The latest popup is
 * kept in a field so that onPause can dismiss it.
 */
package miralor.wallhaven;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.text.DecimalFormat;

public class LocalPictureViewerActivity extends AppCompatActivity {
    /**
     * Holds only the most recently opened details popup. Each long press replaces it, and onPause
     * dismisses whatever it holds at that moment.
     */
    PopupWindow popupWindow;
    SubsamplingScaleImageView subsamplingScaleImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad check runs only when this boolean preference is false, which is its default when
        // unset, and only if the application object has an adsManager.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean premiumStatus = preferences.getBoolean("高级功能", false);
        if (!premiumStatus) {
            AdsManager adsManager = ((Application) getApplicationContext()).adsManager;
            if (adsManager != null) {
                adsManager.checkTime(this, this);
            }
        }

        // A swipe from the edge shows the hidden bars briefly before they hide again. The
        // controller can be null, and the window flags below are added in either case.
        WindowInsetsControllerCompat windowInsetsControllerCompat = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsControllerCompat != null) {
            windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The cutout mode field exists from API 28 (P). Short edges lets the image draw under a
        // cutout on the short sides of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        setContentView(R.layout.activity_local_picture_viewer);
        subsamplingScaleImageView = findViewById(R.id.local_pic_viewer_ssiv);
        // The same path is wrapped in a File later, when the share button is pressed, so the file
        // must still exist at that point and lie under a path the FileProvider covers.
        String filePath = getIntent().getStringExtra("FILE_PATH");

        String resolution = getIntent().getStringExtra("FILE_RESOLUTION");
        String fileName = getIntent().getStringExtra("FILE_NAME");
        // When the extra is missing the size defaults to 0 bytes, which formats as "0 MB".
        long size = getIntent().getLongExtra("FILE_SIZE", 0);

        // Bytes are divided by 1024 twice: 1,572,864 gives 1.5 and 1,500,000 gives about 1.43. The
        // pattern keeps at most one decimal and drops a zero fraction, so these show as "1.5 MB"
        // and "1.4 MB", and 5,242,880 bytes shows as "5 MB".
        double sizeInMB = size / 1024d / 1024d;
        DecimalFormat decimalFormat = new DecimalFormat("##.#");
        String sizeInMBWithUnit = decimalFormat.format(sizeInMB) + " MB";

        // The view decodes the file itself, in tiles sampled to the screen, so a large image does
        // not need one full-size bitmap. A file that cannot be decoded leaves the view empty.
        subsamplingScaleImageView.setImage(ImageSource.uri(filePath));


        // The three detail strings are computed once in onCreate, but every long press inflates
        // and fills a new popup from them.
        subsamplingScaleImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popUpView = layoutInflater.inflate(R.layout.local_browse_details_pop_up, null);
                // The last argument makes the popup focusable, so it takes input focus while it is
                // shown.
                popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                TextView textResolution = popUpView.findViewById(R.id.local_pic_details_resolution);
                TextView textFileName = popUpView.findViewById(R.id.local_pic_details_file_name);
                TextView textFileSize = popUpView.findViewById(R.id.local_pic_details_file_size);
                textResolution.setText(resolution);
                textFileName.setText(fileName);
                textFileSize.setText(sizeInMBWithUnit);
                Button button = popUpView.findViewById(R.id.set_as_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(filePath);
                        // getUriForFile needs a provider declared with the authority
                        // "<package>.provider" and a path configuration that covers this file.
                        // Otherwise it throws IllegalArgumentException.
                        Uri path = FileProvider.getUriForFile(LocalPictureViewerActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        // The read grant lets the app picked in the chooser open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(path, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        startActivity(Intent.createChooser(intent, "Set as:"));
                    }
                });

                // The image view supplies only the window token. With Gravity.CENTER and zero
                // offsets the popup is centred in the window.
                popupWindow.showAtLocation((View) findViewById(R.id.local_pic_viewer_ssiv), Gravity.CENTER,0,0);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers the case where no long press has happened yet. Only the last popup
        // created is dismissed.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
