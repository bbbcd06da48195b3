/*
 * Binds each LocalBrowseDataHolder to a grid cell showing the image from the wallhaven folder, its
 * resolution, a selection check box and a delete button that stays hidden until the cell is
 * long-pressed. The constructor copies the selection table from AWC_DBHelper into two lists once.
 * Each check box click then updates both fileNameList and the table and reports the new count
 * through LocalBrowseActivity.setSelectedFileNum. Deleting removes the file from disk, the entry
 * from the list shared with the activity and, when checked, its table row. mContext must be a
 * LocalBrowseActivity, since the click handlers cast it to one.
 */
package miralor.wallhaven;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public class LocalBrowseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context mContext;
    /**
     * Same list object as the activity's browseArray, so removals here shrink it too.
     */
    private ArrayList<LocalBrowseDataHolder> browseDataHolders;
    private int columnNum;
    private int width;
    /**
     * Fixed for this adapter's lifetime; BrowseViewHolder reads it once per created holder.
     */
    private boolean editMode;
    private AWC_DBHelper awc_dbHelper;
    /**
     * Column 0 of the table goes to indexList and column 1 to fileNameList, which binding compares
     * against file names.
     */
    ArrayList<String> indexList = new ArrayList<>();
    ArrayList<String> fileNameList = new ArrayList<>();

    public LocalBrowseAdapter(Context context, ArrayList<LocalBrowseDataHolder> data, int num, int screenWidth, boolean isAWC_edit) {
        mContext = context;
        browseDataHolders = data;
        columnNum = num;
        width = screenWidth;
        editMode = isAWC_edit;
        awc_dbHelper = new AWC_DBHelper(mContext);
        Cursor cursor = awc_dbHelper.getAllData();
        // With an empty table the loop body never runs and both lists stay empty.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            indexList.add(cursor.getString(0));
            fileNameList.add(cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.browse_item_local, parent, false);
        return new BrowseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LocalBrowseDataHolder browseDataHolder = browseDataHolders.get(position);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The resolution label is shown unless the preference is switched off.
        boolean showResolution = SP.getBoolean("show_resolution", true);
        BrowseViewHolder viewHolder = (BrowseViewHolder) holder;
        TextView textView = viewHolder.textView;
        if (showResolution) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(browseDataHolder.width+"x"+browseDataHolder.height);
        } else {
            textView.setVisibility(View.GONE);
        }
        SimpleDraweeView simpleDraweeView = viewHolder.simpleDraweeView;
        // Each column's share of the width, e.g. 1080 / 2 = 540 px, used only for the placeholder
        // size.
        int iW = width/columnNum;
        // When header decoding failed, both values are -1 and the ratio is 1.
        float aspectRatio = (float) browseDataHolder.width / browseDataHolder.height;
        // The view derives its height from its width by this ratio, so cells keep the image's
        // shape before it loads.
        simpleDraweeView.setAspectRatio(aspectRatio);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(mContext.getColor(R.color.GreyButton));
        // Placeholder height, e.g. 540 / (1920 / 1080 ≈ 1.78) ≈ 303.
        int iH = (int)((double) iW / aspectRatio);
        gradientDrawable.setSize(iW, iH);
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/wallhaven/" + browseDataHolder.file_name;
        Uri uri = Uri.fromFile(new File(path));
        // A grey rectangle of iW by iH fills the cell until the image arrives.
        simpleDraweeView.getHierarchy().setPlaceholderImage(gradientDrawable);
        ToggleButton checkBox = viewHolder.checkBox;
        // The check state comes from the in-memory list, not from a fresh table query.
        boolean isChecked = fileNameList.contains(browseDataHolder.file_name);
        checkBox.setChecked(isChecked);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its state before the click listener runs, so checked here
                // means the user has just selected the file.
                if (checkBox.isChecked()) {
                    fileNameList.add(browseDataHolder.file_name);
                    awc_dbHelper.insertData(browseDataHolder.file_name);
                    ((LocalBrowseActivity)mContext).setSelectedFileNum();
                } else {
                    // remove(Object) drops the first matching name only.
                    fileNameList.remove(browseDataHolder.file_name);
                    awc_dbHelper.deleteData(browseDataHolder.file_name);
                    ((LocalBrowseActivity)mContext).setSelectedFileNum();
                }
            }
        });

        if (uri != null) {
            simpleDraweeView.setImageURI(uri);
        }
        ImageView deleteButton = viewHolder.deleteButton;
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Delete");
                builder.setMessage(browseDataHolder.file_name);
                builder.setCancelable(true);

                builder.setPositiveButton(
                        mContext.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the path built when this cell was bound.
                                File deleteFile = new File(path);
                                if (deleteFile.delete()) {
                                    ((LocalBrowseActivity)mContext).subtractFileNUM();
                                    // The deleted path is handed to the media scanner; its
                                    // completion callback does nothing.
                                    String[] paths = {deleteFile.getAbsolutePath()};
                                    MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            //file deleted
                                        }
                                    });
                                    // Removing from the shared list also removes the entry from
                                    // the activity's browseArray.
                                    browseDataHolders.remove(position);
                                    // The table row is removed only when the cell shows as
                                    // checked.
                                    if (checkBox.isChecked()) {
                                        awc_dbHelper.deleteData(browseDataHolder.file_name);
                                    }
                                    // When the last image is deleted, the activity closes instead
                                    // of showing an empty grid.
                                    if (getItemCount() == 0) {
                                        ((Activity) mContext).finish();
                                    } else {
                                        notifyItemRemoved(position);
                                        // Cells after the removed one are rebound, so their
                                        // listeners pick up their new positions.
                                        notifyItemRangeChanged(position, getItemCount());
                                        Toast.makeText(mContext, browseDataHolder.file_name + " deleted", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Cannot delete", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                builder.setNegativeButton(
                        mContext.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
        // Hidden on every bind, so a recycled cell never arrives with the button showing; a long
        // press toggles it.
        deleteButton.setVisibility(View.GONE);
        simpleDraweeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (deleteButton.getVisibility() == View.GONE) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                // Returning true consumes the long press, so the click that opens the viewer does
                // not also fire.
                return true;
            }
        });
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/wallhaven/" + browseDataHolder.file_name;
                Intent intent = new Intent(mContext, LocalPictureViewerActivity.class);
                intent.putExtra("FILE_PATH", path);
                // Spaced "W x H" form for the viewer, unlike the "WxH" label in the cell; the size
                // is passed as a long in bytes.
                String resolution = browseDataHolder.width + " x " + browseDataHolder.height;
                intent.putExtra("FILE_RESOLUTION", resolution);
                intent.putExtra("FILE_NAME", browseDataHolder.file_name);
                intent.putExtra("FILE_SIZE", browseDataHolder.file_size);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return browseDataHolders.size();
    }

    /**
     * Looks the views up once per holder; the check-box frame's visibility is set from editMode
     * here, so all cells of one adapter share one mode.
     */
    public class BrowseViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView simpleDraweeView;
        TextView textView;
        ToggleButton checkBox;
        FrameLayout frameLayout;
        ImageView deleteButton;
        public BrowseViewHolder(@NonNull View itemView) {
            super(itemView);
            simpleDraweeView = itemView.findViewById(R.id.browse_item_imageview);
            textView = itemView.findViewById(R.id.browse_item_res_text);
            checkBox = itemView.findViewById(R.id.browse_item_check_box);
            frameLayout = itemView.findViewById(R.id.browse_item_check_box_frame);
            if (editMode) {
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                frameLayout.setVisibility(View.GONE);
            }
            deleteButton = itemView.findViewById(R.id.browse_item_delete_button);
        }
    }
}
