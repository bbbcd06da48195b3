/*
 * Builds the home screen's portrait picture grid as seven fixed RecyclerView rows of 2, 2, 3, 4,
 * 5, 6 and 6 thumbnails, all filled from one shared list of HomePicturesDataHolder entries.
 * getItemViewType returns the position itself. onCreateViewHolder therefore inflates a layout per
 * row, and onBindViewHolder uses the same position to choose a holder class, a slice of the list
 * and a cell size. Rows read consecutive slices starting at entries 0, 2, 4, 7, 11, 16 and 22, so
 * a non-empty list must hold at least 28 entries. Tapping a thumbnail opens PictureViewerActivity
 * with the text after the last slash of that entry's link as the "ID" extra.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are indexed by adapter position, not by list entry. The list index for a cell is the row's
 * starting offset plus the cell's index within the row.
 */
public class HomePicturesAdapterPortrait extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate the row layouts and to start PictureViewerActivity from the click
     * listeners.
     */
    private Context mContext;
    /**
     * Every row reads this list directly. Click handlers look their entry up again when tapped, so
     * replacing entries changes what an existing cell opens.
     */
    private ArrayList<HomePicturesDataHolder> homePicturesDataHolders;
    /**
     * Total pixel width shared by the cells of a row. Each row's cell width is this value divided
     * by the row's cell count using integer division, so any remainder pixels are left unused.
     */
    int width;

    /**
     * Stores the list reference as passed, so later changes to that list show up at the next bind.
     */
    public HomePicturesAdapterPortrait(Context context, ArrayList<HomePicturesDataHolder> holders, int width) {
        this.mContext = context;
        this.homePicturesDataHolders = holders;
        this.width = width;
    }

    /**
     * Because getItemViewType returns the position, viewType here is the row number from 0 to 6.
     * Rows 0 and 1 share the two-item layout, and rows 5 and 6 share the six-item layout. Their
     * distinct type numbers still keep RecyclerView from handing one row's holder to the other.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder class made in each branch must match the cast that onBindViewHolder performs
        // for the same position, or binding fails with a ClassCastException.
        if(viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_2items, parent, false);  //2 items row
            return new PicturesViewHolder2(view);
        }
        else if(viewType == 1) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_2items, parent, false);  //2 items row
            return new PicturesViewHolder2(view);
        }
        else if(viewType == 2) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_3items, parent, false);  //3 items row
            return new PicturesViewHolder3(view);
        }
        else if(viewType == 3) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_4items, parent, false);  //4 items row
            return new PicturesViewHolder4(view);
        }
        else if(viewType == 4) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_5items, parent, false);  //5 items row
            return new PicturesViewHolder5(view);
        }
        else if(viewType == 5) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_6items, parent, false);  //6 items row
            return new PicturesViewHolder6(view);
        }
        else if(viewType == 6) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_portrait_6items, parent, false);  //6 items row
            return new PicturesViewHolder6(view);
        }
        return null;
    }

    /**
     * Each branch casts the holder to its row's class and collects the row's image views into a
     * list so one loop can fill them. For cell i it loads entry offset + i. It gives every view
     * the same size params, an aspect ratio of matching proportion and the thumbnail URI, then
     * attaches a listener that opens the viewer for that entry.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Row 0 starts at entry 0, so cell i reads entry i directly.
        if(position == 0) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder2 picturesViewHolder2 = (PicturesViewHolder2)holder;
            imageViews.add(picturesViewHolder2.imageView2_1);
            imageViews.add(picturesViewHolder2.imageView2_2);
            String imgUrl;
            // Two cells split the width in 16:9 proportion. For example, width 1080 gives cells
            // 540 wide and (int)(540 / 1.7778) = 303 tall. The same params object is assigned to
            // both views.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/2, (int) ((width/2)/1.777777777777778));
            for(int i=0; i <= 1; i++) {
                // j is a final copy of the loop index so the anonymous listener can capture it.
                // The listener recomputes the entry index from j at tap time.
                final int j = i;
                imgUrl = homePicturesDataHolders.get(i).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri = Uri.parse(imgUrl);
                // The Fresco view also gets the 16:9 ratio, which matches the explicit height set
                // just above.
                imageViews.get(i).setAspectRatio(1.7777778f);
                // Fresco loads the parsed thumbnail URI into the view asynchronously, and each
                // rebind replaces the previous image.
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j).getLink();
                        // The id is everything after the last '/'. A link ending in "/abc123"
                        // yields "abc123", and a link with no '/' yields the whole string because
                        // lastIndexOf returns -1 and -1 + 1 is 0.
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 1) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder2 picturesViewHolder2 = (PicturesViewHolder2)holder;
            imageViews.add(picturesViewHolder2.imageView2_1);
            imageViews.add(picturesViewHolder2.imageView2_2);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/2, (int) ((width/2)/1.777777777777778));
            for(int i=0; i <= 1; i++) {
                final int j = i;
                // Row 1 continues where row 0 stopped, so its cells read entries 2 and 3. The
                // click handler adds the same offset of 2 to j.
                int x = i + 2;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.7777778f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j + 2).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 2) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder3 picturesViewHolder3 = (PicturesViewHolder3)holder;
            imageViews.add(picturesViewHolder3.imageView3_1);
            imageViews.add(picturesViewHolder3.imageView3_2);
            imageViews.add(picturesViewHolder3.imageView3_3);
            // Three cells in 3:2 proportion; width 1080 gives 360 by 240.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/3, (int) ((width/3)/1.5));
            for(int i=0; i <= 2; i++) {
                final int j = i;
                // Row 2 covers entries 4 to 6, right after the four entries used by rows 0 and 1.
                int x = i + 4;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.5f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener must add the same offset as the loading code so that a tap
                        // opens the picture that is shown.
                        String url = homePicturesDataHolders.get(j + 4).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 3) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder4 picturesViewHolder4 = (PicturesViewHolder4)holder;
            imageViews.add(picturesViewHolder4.imageView4_1);
            imageViews.add(picturesViewHolder4.imageView4_2);
            imageViews.add(picturesViewHolder4.imageView4_3);
            imageViews.add(picturesViewHolder4.imageView4_4);
            // Four cells in 3:2; width 1080 gives 270 by 180.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/4, (int) ((width/4)/1.5));
            for(int i=0; i <= 3; i++) {
                final int j = i;
                // Row 3 covers entries 7 to 10.
                int x =  i + 7;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.5f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j + 7).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 4) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder5 picturesViewHolder5 = (PicturesViewHolder5)holder;
            imageViews.add(picturesViewHolder5.imageView5_1);
            imageViews.add(picturesViewHolder5.imageView5_2);
            imageViews.add(picturesViewHolder5.imageView5_3);
            imageViews.add(picturesViewHolder5.imageView5_4);
            imageViews.add(picturesViewHolder5.imageView5_5);
            // Five cells in 3:2; width 1080 gives 216 by 144.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/5, (int) ((width/5)/1.5));
            for(int i=0; i <= 4; i++) {
                final int j = i;
                // Row 4 covers entries 11 to 15.
                int x = i + 11;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.5f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j + 11).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 5) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder6 picturesViewHolder6 = (PicturesViewHolder6)holder;
            imageViews.add(picturesViewHolder6.imageView6_1);
            imageViews.add(picturesViewHolder6.imageView6_2);
            imageViews.add(picturesViewHolder6.imageView6_3);
            imageViews.add(picturesViewHolder6.imageView6_4);
            imageViews.add(picturesViewHolder6.imageView6_5);
            imageViews.add(picturesViewHolder6.imageView6_6);
            // Six cells in 3:2; width 1080 gives 180 by 120.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/6, (int) ((width/6)/1.5));
            for(int i=0; i <= 5; i++) {
                final int j = i;
                // Row 5 covers entries 16 to 21.
                int x = i + 16;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.5f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j + 16).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        else if(position == 6) {
            List<SimpleDraweeView> imageViews = new ArrayList<>();
            final PicturesViewHolder6 picturesViewHolder6 = (PicturesViewHolder6)holder;
            imageViews.add(picturesViewHolder6.imageView6_1);
            imageViews.add(picturesViewHolder6.imageView6_2);
            imageViews.add(picturesViewHolder6.imageView6_3);
            imageViews.add(picturesViewHolder6.imageView6_4);
            imageViews.add(picturesViewHolder6.imageView6_5);
            imageViews.add(picturesViewHolder6.imageView6_6);
            // Same six-cell sizing as row 5, because both rows use the six-item layout.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width/6, (int) ((width/6)/1.5));
            for(int i=0; i <= 5; i++) {
                final int j = i;
                // Row 6 covers entries 22 to 27, the 28th and last entry the grid reads. A shorter
                // list makes ArrayList.get throw IndexOutOfBoundsException in whichever row first
                // runs past its end.
                int x = i + 22;
                String imgUrl = homePicturesDataHolders.get(x).getThumb();
                imageViews.get(i).setLayoutParams(param);
                Uri uri  = Uri.parse(imgUrl);
                imageViews.get(i).setAspectRatio(1.5f);
                imageViews.get(i).setImageURI(uri);
                imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = homePicturesDataHolders.get(j + 22).getLink();
                        String id = url.substring(url.lastIndexOf("/") + 1);
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", id);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * The row count depends on the list only through emptiness. An empty list shows no rows, and
     * any other list shows all seven.
     */
    @Override
    public int getItemCount() {
        if(homePicturesDataHolders.size() == 0) return 0;
        else return 7;  //7 rows of images - 2-2-3-4-5-6-6 items
    }

    /**
     * Returning the position makes each row its own view type, which is how onCreateViewHolder
     * picks the layout and holder class.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the two image views of the two-item row layout, looked up once at creation so binding
     * need not search the view tree again.
     */
    public class PicturesViewHolder2 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView2_1, imageView2_2;

        public PicturesViewHolder2(View itemView) {
            super(itemView);
            imageView2_1 = itemView.findViewById(R.id.home_item_imageview_p2_1);
            imageView2_2 = itemView.findViewById(R.id.home_item_imageview_p2_2);
        }
    }

    /**
     * Holds the three image views of the three-item layout. Their order sets which cell gets which
     * entry when binding.
     */
    public class PicturesViewHolder3 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView3_1, imageView3_2, imageView3_3;

        public PicturesViewHolder3(View itemView) {
            super(itemView);
            imageView3_1 = itemView.findViewById(R.id.home_item_imageview_p3_1);
            imageView3_2 = itemView.findViewById(R.id.home_item_imageview_p3_2);
            imageView3_3 = itemView.findViewById(R.id.home_item_imageview_p3_3);
        }
    }

    /**
     * Holds the four image views of the four-item layout, in cell order.
     */
    public class PicturesViewHolder4 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView4_1, imageView4_2, imageView4_3, imageView4_4;

        public PicturesViewHolder4(View itemView) {
            super(itemView);
            imageView4_1 = itemView.findViewById(R.id.home_item_imageview_p4_1);
            imageView4_2 = itemView.findViewById(R.id.home_item_imageview_p4_2);
            imageView4_3 = itemView.findViewById(R.id.home_item_imageview_p4_3);
            imageView4_4 = itemView.findViewById(R.id.home_item_imageview_p4_4);
        }
    }

    /**
     * Holds the five image views of the five-item layout, in cell order.
     */
    public class PicturesViewHolder5 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView5_1, imageView5_2, imageView5_3, imageView5_4, imageView5_5;

        public PicturesViewHolder5(View itemView) {
            super(itemView);
            imageView5_1 = itemView.findViewById(R.id.home_item_imageview_p5_1);
            imageView5_2 = itemView.findViewById(R.id.home_item_imageview_p5_2);
            imageView5_3 = itemView.findViewById(R.id.home_item_imageview_p5_3);
            imageView5_4 = itemView.findViewById(R.id.home_item_imageview_p5_4);
            imageView5_5 = itemView.findViewById(R.id.home_item_imageview_p5_5);
        }
    }

    /**
     * Holds the six image views of the six-item layout, shared by rows 5 and 6.
     */
    public class PicturesViewHolder6 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView6_1, imageView6_2, imageView6_3, imageView6_4, imageView6_5, imageView6_6;

        public PicturesViewHolder6(View itemView) {
            super(itemView);
            imageView6_1 = itemView.findViewById(R.id.home_item_imageview_p6_1);
            imageView6_2 = itemView.findViewById(R.id.home_item_imageview_p6_2);
            imageView6_3 = itemView.findViewById(R.id.home_item_imageview_p6_3);
            imageView6_4 = itemView.findViewById(R.id.home_item_imageview_p6_4);
            imageView6_5 = itemView.findViewById(R.id.home_item_imageview_p6_5);
            imageView6_6 = itemView.findViewById(R.id.home_item_imageview_p6_6);
        }
    }
}
