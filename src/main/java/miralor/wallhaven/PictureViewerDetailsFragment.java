/*
 * Shows the metadata of one wallpaper passed in the fragment arguments and lets the user save the
 * image and hand it to a set-as chooser. onCreateView reads the argument bundle, fills text views,
 * a three-column tag list and a colour grid, and turns the upload timestamp into a relative age.
 * The save and set-as buttons both use one file name, the last path segment, under
 * Pictures/wallhaven in public external storage, and whether that file exists when the view is
 * created decides the buttons' starting state. Saving copies the cached image that getBitmap finds
 * into that folder, and the set-as button is shown only once that file exists or has just been
 * saved.
 */
package miralor.wallhaven;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PictureViewerDetailsFragment extends Fragment {

    /**
     * Held as fields so that saveImage can switch the save button to its saved look and reveal the
     * wallpaper button after a copy succeeds.
     */
    private Button saveButton;
    private Button wallpaperButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_picture_viewer_details, container, false);

        // Every value comes from the arguments bundle, so the string keys must match the ones the
        // caller put in; path, purity, file_type, avatar and created_at are dereferenced below and
        // must be present.
        final Bundle bundle = getArguments();
        final String path = bundle.getString("path");
        final int dimension_x = bundle.getInt("dimension_x");
        final int dimension_y = bundle.getInt("dimension_y");
        final int file_size = bundle.getInt("file_size");
        final String ratio = bundle.getString("ratio");
        final String category = bundle.getString("category");
        final String purity = bundle.getString("purity");
        final String views = bundle.getString("views");
        final String favorites = bundle.getString("favorites");
        final String file_type = bundle.getString("file_type");
        final String created_at = bundle.getString("created_at");
        final String username = bundle.getString("username");
        final String group = bundle.getString("group");
        final String avatar = bundle.getString("avatar");

        // The three tag lists are read together by index in the tag adapter, so they must share
        // order and length; colors feeds the colour grid.
        ArrayList<Integer> tagIds = bundle.getIntegerArrayList("tagIds");
        ArrayList<String> tagNames = bundle.getStringArrayList("tagNames");
        ArrayList<String> tagPurity = bundle.getStringArrayList("tagPurity");
        ArrayList<String> colors = bundle.getStringArrayList("colors");

        RecyclerView tagsView = root.findViewById(R.id.pvd_tags_list);

        PictureViewerTagsAdapter adapter =
                new PictureViewerTagsAdapter(getContext(), tagNames, tagIds, tagPurity);

        // Three vertical columns; GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS lets the manager move
        // items between columns to close gaps that open when items of different sizes are laid
        // out.
        final StaggeredGridLayoutManager layoutManager
                = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        tagsView.setLayoutManager(layoutManager);
        tagsView.setAdapter(adapter);

        PictureViewerColorAdapter colorAdapter =
                new PictureViewerColorAdapter(getContext(), colors);

        GridView colorsGrid = root.findViewById(R.id.pvd_colors);
        colorsGrid.setAdapter(colorAdapter);


        TextView purityText = root.findViewById(R.id.pvd_purity);
        purityText.setText(purity);
        // The checks are independent, and a purity other than these three keeps the text colour
        // set in the layout.
        if (purity.equals("sfw")) {
            purityText.setTextColor(getContext().getColor((R.color.GreenLight)));
        }
        if (purity.equals("sketchy")) {
            purityText.setTextColor(getContext().getColor((R.color.Yellow)));
        }
        if (purity.equals("nsfw")) {
            purityText.setTextColor(getContext().getColor((R.color.Red)));
        }

        TextView uploaderText = root.findViewById(R.id.pvd_uploader);
        uploaderText.setText(username);
        uploaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens CollectionsActivity for the uploader, passing the username under
                // COLLECTION_USER.
                Intent colIntent = new Intent(getContext(), CollectionsActivity.class);
                colIntent.putExtra("COLLECTION_USER", username);
                getContext().startActivity(colIntent);
            }
        });

        TextView categoryText = root.findViewById(R.id.pvd_category);
        categoryText.setText(category);

        TextView fileTypeText = root.findViewById(R.id.pvd_file_type);
        // Keeps the part after the last slash, so image/jpeg shows as jpeg; a value with no slash
        // is shown whole, because lastIndexOf returns -1 and the substring starts at 0.
        fileTypeText.setText(file_type.substring(file_type.lastIndexOf("/") + 1));

        TextView resolutionText = root.findViewById(R.id.pvd_resolution);
        resolutionText.setText(dimension_x +" x "+ dimension_y);

        TextView ratioText = root.findViewById(R.id.pvd_ratio);
        ratioText.setText(ratio);

        TextView fileSizeText = root.findViewById(R.id.pvd_file_size);
        // file_size is in bytes and is divided by 1024 twice, and the pattern keeps at most one
        // decimal, so 2621440 bytes shows as 2.5 MB and 1048576 bytes as 1 MB.
        DecimalFormat df = new DecimalFormat("##.#");
        fileSizeText.setText(df.format(file_size/1024.0/1024.0) + " MB");

        TextView viewsText = root.findViewById(R.id.pvd_views);
        viewsText.setText(views);

        TextView favoritesText = root.findViewById(R.id.pvd_favorites);
        favoritesText.setText(favorites);

        TextView groupText = root.findViewById(R.id.pvd_group);
        groupText.setText(group);

        SimpleDraweeView avatarImage = root.findViewById(R.id.pvd_avatar);
        avatarImage.setImageURI(Uri.parse(avatar));

        TextView createdText = root.findViewById(R.id.pvd_created);
        // The timestamp is parsed with this pattern in the device's default time zone; a string
        // that does not match raises ParseException, and the created text then stays as the layout
        // set it.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            long currentTime = System.currentTimeMillis();
            Date currentDate = new Date(currentTime);
            Date date = dateFormat.parse(created_at);
            // Every unit below comes from this one difference, and the first coarse unit that is
            // non-zero picks the label: years are whole days over 365, months whole days over 30,
            // weeks whole days over 7. For 45 days years is 0 and months is 1, so the month label
            // is used; for 10 days months is 0 and weeks is 1.
            long TimeDiff = currentDate.getTime() - date.getTime();
            long days = TimeUnit.MILLISECONDS.toDays(TimeDiff);
            long years = days/365;
            String uploadText;
            if (years == 0) {

                long months = TimeUnit.MILLISECONDS.toDays(TimeDiff)/30;
                if (months == 0) {

                    long weeks = TimeUnit.MILLISECONDS.toDays(TimeDiff)/7;
                    if (weeks == 0) {

                        // Reached only when fewer than 7 whole days have passed, so the remainder
                        // by 365 equals the day count itself, 0 to 6.
                        long day = TimeUnit.MILLISECONDS.toDays(TimeDiff) % 365;
                        if (day == 0) {

                            // With no whole day passed, hours, then minutes modulo 60, then total
                            // seconds are tried in turn; 5 h 20 min gives hours 5, and 40 s gives
                            // minutes 0 and so the seconds label.
                            long hours = TimeUnit.MILLISECONDS.toHours(TimeDiff) % 24;
                            if (hours == 0) {
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(TimeDiff) % 60;
                                if (minutes == 0) {
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(TimeDiff);
                                    uploadText = seconds + " 秒前";
                                } else {
                                    // At each level a count of exactly 1 takes a different label
                                    // from larger counts.
                                    if (minutes == 1 ){uploadText = minutes + " 分钟前";} else {
                                    uploadText = minutes + " minutes ago";}
                                }
                            } else {
                                if (hours == 1 ){uploadText = hours + " 小时前";} else {
                                uploadText = hours + " hours ago";}
                            }
                        } else {
                            if (day == 1 ){uploadText = day + "一天前";} else {
                            uploadText = day + " 天前";}
                        }
                    } else {
                        if (weeks == 1 ){uploadText = weeks + " 一周前";} else {
                        uploadText = weeks + " 周前";}
                    }
                } else {
                    if (months == 1 ){uploadText = months + " 一月前";} else {
                    uploadText = months + " 月前";}
                }
            } else {
                if (years == 1 ){uploadText = years + " 一年前";} else {
                uploadText = years + " 年前";}
            }

            createdText.setText(uploadText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        wallpaperButton = root.findViewById(R.id.pvd_wallpaper);
        saveButton = root.findViewById(R.id.pvd_save);

        // The last path segment names the local copy, so dir/abc.jpg gives abc.jpg; saveImage
        // derives the same name from path in the same way.
        final String imageName = path.substring(path.lastIndexOf("/") + 1);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/wallhaven/" + imageName);
        // An existing local copy means the image was saved before, so the save button gets its
        // done look with no click listener and the wallpaper button is shown.
        if (file.exists()) {
            wallpaperButton.setVisibility(View.VISIBLE);
            saveButton.setText("Saved");
            saveButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_check_circle_24),
                    null, null, null);
            saveButton.setBackgroundColor(Color.parseColor("#00000000"));
            saveButton.setTextColor(getContext().getColor((R.color.GreyLightIconBack)));
        } else {
            wallpaperButton.setVisibility(View.GONE);
            saveButton.setText("Save");
            saveButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_file_download_24),
                    null, null, null);
            saveButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_enabled));

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without write permission a tap only asks for it, and the copy runs on a
                    // later tap once permission is granted.
                    if (checkPermissions()) {
                        saveImage(path);
                    } else {
                        requestPermissions();
                    }
                }
            });
        }

        wallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the same Pictures/wallhaven path the save writes to, and the button is
                // visible only when that file exists or was just saved.
                File pictureFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
                        "wallhaven/");
                File wallpaperFile = new File(pictureFile + "/" + imageName);

                // FileProvider turns the file into a content URI; the authority, package name plus
                // .provider, must match a provider declared in the manifest, and the file must lie
                // under a path that provider shares, or getUriForFile throws
                // IllegalArgumentException.
                Uri imgUri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider",
                        wallpaperFile);

                // ACTION_ATTACH_DATA asks another app to use the image, for example as wallpaper;
                // the read grant lets the chosen app open the content URI, and the chooser lets
                // the user pick that app.
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(imgUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                startActivity(Intent.createChooser(intent, "Set as:"));
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // Request code 255 identifies this request in the activity's permission result callback.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 255);
    }

    /**
     * Copies the cached image for path into Pictures/wallhaven under its last path segment and, on
     * success, switches the buttons to the saved state.
     */
    private void saveImage(String path) {

        String imageName = path.substring(path.lastIndexOf("/") + 1);

        // The source is the copy already in the Picasso disk cache. getBitmap returns null when no
        // cached entry matches the path, and then nothing is saved.
        String cachedImage = getBitmap(getContext(), path);
        if (cachedImage == null) {
            Toast.makeText(getContext(), imageName + " is not saved!", Toast.LENGTH_SHORT).show();
            return;
        }
        File image = new File(cachedImage);
        File pictureFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
                "wallhaven/");
        // mkdir creates only the last level, so this relies on the public Pictures directory
        // already existing.
        if (!pictureFile.exists()){pictureFile.mkdir();}
        // FileOutputStream creates this file, or truncates an existing file of the same name.
        File file = new File(pictureFile + "/" + imageName);
        // Both streams are closed on leaving the block, also when the copy fails.
        try (FileInputStream inputStream = new FileInputStream(image);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            // Copies the cached file's whole length, from offset 0, into the new file.
            src.transferTo(0, src.size(), dst);

            // These UI changes run only when the copy returns without an exception; clearing the
            // listener stops a second save.
            saveButton.setText("Saved");
            saveButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_check_circle_24),
                    null, null, null);
            saveButton.setBackgroundColor(Color.parseColor("#00000000"));
            saveButton.setTextColor(getContext().getColor((R.color.GreyLightIconBack)));
            saveButton.setOnClickListener(null);
            wallpaperButton.setVisibility(View.VISIBLE);

            String[] saveFilePath = new String[] { file.getAbsolutePath() };

            // Asks the media scanner to index the new file so that gallery apps can list it; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(getContext(), saveFilePath, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            Toast.makeText(getContext(), imageName + " saved", Toast.LENGTH_SHORT).show();

            // When the awc_auto_add preference is on (it defaults to off), the saved file name is
            // also passed to AWC_DBHelper.insertData.
            boolean auto = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("awc_auto_add", false);
            if (auto) {
                new AWC_DBHelper(getContext()).insertData(imageName);
            }

        } catch (IOException e) {
            e.printStackTrace();

            Toast.makeText(getContext(), imageName + " is not saved!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Searches the app cache's picasso-cache folder for the file cached for url. Files ending in
     * .0 are read as keys: when a key file's first line equals url and the file with the same stem
     * ending in .1 exists, that .1 path is returned. A read error on one file is printed and the
     * search moves on, and null comes back when nothing matches.
     */
    public static String getBitmap(Context context, String url) {
        final String dirPath = context.getCacheDir().getAbsolutePath()
                + "/picasso-cache/";
        File file = new File(dirPath);
        for (final File f : file.listFiles()) {
            String fname = f.getName();
            // Only names whose last extension is exactly .0 are read: abc.0 qualifies, while
            // abc.01 and abc do not.
            if (fname.contains(".")
                    && fname.substring(fname.lastIndexOf(".")).equals(".0")) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(f));
                    String line = br.readLine();
                    br.close();
                    if (line.equals(url)) {
                        String projectedImagePath = dirPath
                                + fname.replace(".0", ".1");
                        File exists = new File(projectedImagePath);
                        if (exists.exists()) {
                            return projectedImagePath;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }
}
