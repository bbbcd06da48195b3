/*
 * Shows the details of one wallpaper, taken from a BrowseDataHolder stored in the fragment
 * arguments: purity in a matching color, file type, resolution, ratio, size in megabytes and a
 * grid of its colors. Any touch on the layout removes the fragment. If a file with the same name
 * as the last segment of the holder's path already sits in the public Pictures/wallhaven folder, a
 * button offers that file to other apps through an attach-data chooser.
 */
package miralor.wallhaven;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class BrowseDetailsFragment extends Fragment {

    /**
     * Set in onCreateView from the arguments rather than in the constructor, so it is also filled
     * after a restore.
     */
    BrowseDataHolder browseDataHolder;
    /**
     * path comes from the holder, and imageName is its last segment, which the button's click
     * handler also uses.
     */
    String path, imageName;

    Button setWallpaperButton;

    /**
     * Used when the system restores the fragment. The holder then comes from the arguments.
     */
    public BrowseDetailsFragment() {
    }

    /**
     * The holder is kept in the fragment arguments, which onCreateView reads, so it is set again
     * when the fragment is restored after the process was killed.
     */
    public BrowseDetailsFragment(BrowseDataHolder browseDataHolder) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("browseDataHolder", browseDataHolder);
        setArguments(arguments);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browse_details, container, false);
        // The fragment must come from the holder constructor, or be restored from one, because the
        // default constructor stores no arguments.
        browseDataHolder = (BrowseDataHolder) getArguments().getSerializable("browseDataHolder");

        final String resolution = browseDataHolder.resolution;
        final String ratio = browseDataHolder.ratio;
        final int file_size = browseDataHolder.file_size;
        final ArrayList<String> colors = browseDataHolder.colors;
        final String file_type = browseDataHolder.file_type;
        final String purity = browseDataHolder.purity;
        path = browseDataHolder.path;

        TextView browseDetailsPurity = rootView.findViewById(R.id.browse_details_purity);
        browseDetailsPurity.setText(purity);
        // Only these three exact values pick a color, and any other purity keeps the layout's text
        // color.
        if (purity.equals("sfw")) browseDetailsPurity.setTextColor(getContext().getColor(R.color.GreenLight));
        if (purity.equals("sketchy")) browseDetailsPurity.setTextColor(getContext().getColor(R.color.Yellow));
        if (purity.equals("nsfw")) browseDetailsPurity.setTextColor(getContext().getColor(R.color.Red));

        TextView browseDetailsFileType = rootView.findViewById(R.id.browse_details_file_type);
        browseDetailsFileType.setText(file_type);

        TextView browseDetailsResolution = rootView.findViewById(R.id.browse_details_resolution);
        browseDetailsResolution.setText(resolution);

        TextView browseDetailsRatio = rootView.findViewById(R.id.browse_details_ratio);
        browseDetailsRatio.setText(ratio);

        TextView browseDetailsFileSize = rootView.findViewById(R.id.browse_details_file_size);
        DecimalFormat df = new DecimalFormat("##.#");
        // Converts bytes to mebibytes with at most one decimal place: 3,000,000 / 1024 / 1024 =
        // 2.86, shown as "2.9 MB".
        String fileDetailsSize = df.format((double) file_size / 1024 / 1024) + " MB";
        browseDetailsFileSize.setText(fileDetailsSize);

        GridView browseDetailsColorGrid = rootView.findViewById(R.id.browse_details_color_grid);
        browseDetailsColorGrid.setAdapter(new BrowseDetailsAdapter(getContext(), colors));

        final ConstraintLayout browseDetailsLayout = rootView.findViewById(R.id.browse_details_layout);
        // Every touch event on the layout runs this, not just a tap, and returning true consumes
        // it. commitAllowingStateLoss lets the removal go through even after the host has saved
        // its state.
        browseDetailsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FragmentManager fragmentManager = getParentFragmentManager();
                fragmentManager.beginTransaction().remove(BrowseDetailsFragment.this).commitAllowingStateLoss();
                return true;
            }
        });

        // Set wallpaper button
        setWallpaperButton = rootView.findViewById(R.id.browse_details_wallpaper_button);
        // Example: ".../full/ab/name.jpg" gives "name.jpg". A path with no slash gives the whole
        // path, since lastIndexOf returns -1 and -1 + 1 is 0.
        imageName = path.substring(path.lastIndexOf("/") + 1);
        // The check runs once, when the view is created. Only this code sets the button's
        // visibility, so a file saved later does not show the button until the view is built
        // again.
        File imageExisting = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/wallhaven/" + imageName);
        if (imageExisting.exists()) {
            setWallpaperButton.setVisibility(View.VISIBLE);
            setWallpaperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/wallhaven/";
                    File imageDir = new File(dirPath);
                    File picture = new File(imageDir + "/" + imageName);
                    // The authority is the package name plus ".provider".
                    // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                    // with that authority covers this path.
                    Uri imageURI = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", picture);
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    // Lets whichever app is picked in the chooser read the content URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    attachIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    attachIntent.setDataAndType(imageURI, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    startActivity(Intent.createChooser(attachIntent, "Set as:"));
                }
            });
        } else {
            setWallpaperButton.setVisibility(View.GONE);
            setWallpaperButton.setOnClickListener(null);
        }

        return rootView;

    }

}
