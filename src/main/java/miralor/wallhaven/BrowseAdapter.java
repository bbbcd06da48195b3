/*
 * Binds BrowseDataHolder entries, from the list BrowseActivity fills, to grid cells showing a
 * Fresco thumbnail and an optional resolution label. Each cell's aspect ratio and grey placeholder
 * size come from the thumbnail preference and the screen width divided by the column count, so
 * cells keep their shape before the image arrives. A tap opens PictureViewerActivity with the
 * wallpaper id, and a long press replaces the browse container's contents with a
 * BrowseDetailsFragment for that item. The adapter keeps the list reference it is given, so the
 * activity adds items itself and calls the notify methods.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class BrowseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<BrowseDataHolder> browseDataHolders;
    private FragmentManager fragmentManager;
    private int columnNum;
    private String thumbSP;
    private int width;

    public BrowseAdapter(Context context, ArrayList<BrowseDataHolder> holders, int columnNum, FragmentManager fragmentManager, String thumbSP, int width){
        mContext = context;
        browseDataHolders = holders;
        this.columnNum = columnNum;
        this.fragmentManager = fragmentManager;
        this.width = width;
        this.thumbSP = thumbSP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.browse_item, parent, false);
        return new BrowseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final BrowseDataHolder browseDataHolder = browseDataHolders.get(position);

        // Read on every bind, so a changed preference applies to cells bound afterwards.
        boolean showRes = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("show_resolution", true);
        TextView resText = ((BrowseViewHolder) holder).textView;
        if (showRes) {
            resText.setVisibility(View.VISIBLE);
            resText.setText(browseDataHolder.resolution);
            // The label background shows purity; a value other than these three leaves whatever
            // background the view already had.
            if (browseDataHolder.purity.equals("sfw")){
                resText.setBackgroundColor(mContext.getColor(R.color.pic_sfw));
            } if (browseDataHolder.purity.equals("sketchy")){
                resText.setBackgroundColor(mContext.getColor(R.color.pic_sketcky));
            } if (browseDataHolder.purity.equals("nsfw")){
                resText.setBackgroundColor(mContext.getColor(R.color.pic_nsfw));
            }
        } else {
            resText.setVisibility(View.GONE);
        }

        SimpleDraweeView simpleDraweeView = ((BrowseViewHolder) holder).simpleDraweeView;

        // Example: a 1080 px screen with 2 columns gives 540, and for Small the height is 540 /
        // 1.5 = 360.
        int desiredWidth = (width / columnNum);
        int finalHeight = 0;

        // Placeholder height follows the thumbnail's aspect ratio.
        switch (thumbSP){

            case "Small": {
                finalHeight = (int) (desiredWidth / 1.5);
                simpleDraweeView.setAspectRatio(1.5f);
                break;
            }

            case "Large": {
                // 16:9 ratio; a 540 px cell gets a height of 303.
                finalHeight = (int) (desiredWidth / 1.7777777777777777777777777);
                simpleDraweeView.setAspectRatio(1.7777778f);
                break;
            }

            case "Original": {
                // The ratio string is parsed, e.g. "1.78"; a non-numeric value throws
                // NumberFormatException. Any other thumbSP leaves the height at 0 and the aspect
                // ratio untouched.
                finalHeight = (int) (desiredWidth / Double.parseDouble(browseDataHolder.ratio));
                simpleDraweeView.setAspectRatio(Float.parseFloat( browseDataHolder.ratio));
                break;
            }

        }

        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(mContext.getColor(R.color.GreyButton));
        shape.setSize(desiredWidth, finalHeight);

        Uri uri = Uri.parse(browseDataHolder.thumb);

        // The placeholder holds the cell's size until the image loads, so the grid does not jump.
        simpleDraweeView.getHierarchy().setPlaceholderImage(shape);

        if (uri != null) {
            simpleDraweeView.setImageURI(uri);
        }

        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PictureViewerActivity.class);
                // With CLEAR_TOP, if a PictureViewerActivity is already in the task, the
                // activities above it are closed and that instance receives the intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ID", browseDataHolder.id);
                mContext.startActivity(intent);
            }
        });

        simpleDraweeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BrowseDetailsFragment browseDetailsFragment = new BrowseDetailsFragment(browseDataHolder);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replaces whatever is in BrowseActivity's browse_container; the transaction is
                // not added to the back stack.
                transaction.replace(R.id.browse_container, browseDetailsFragment);
                transaction.commit();
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return browseDataHolders.size();
    }

    /**
     * Caches the two views of one cell so binding does not look them up again.
     */
    public class BrowseViewHolder extends RecyclerView.ViewHolder  {

        TextView textView;
        SimpleDraweeView simpleDraweeView;

        public BrowseViewHolder(View itemView) {
            super(itemView);

            simpleDraweeView = itemView.findViewById(R.id.browse_item_imageview);
            textView = itemView.findViewById(R.id.browse_item_res_text);
        }
    }

}
