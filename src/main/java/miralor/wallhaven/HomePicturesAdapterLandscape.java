/*
 * Lays out a landscape home grid of wallpaper thumbnails as five fixed rows, each row a single
 * RecyclerView item holding 4, 5, 5, 6 or 8 image tiles. getItemViewType returns the position, so
 * onCreateViewHolder inflates the layout for that row and onBindViewHolder casts the holder to the
 * matching type. Each row fills its tiles from one shared flat list, starting at offsets 0, 4, 9,
 * 14 and 20. Tile width is the stored width divided by the row's tile count, and the height
 * follows from a fixed aspect ratio. Tapping a tile opens PictureViewerActivity with the last path
 * segment of that entry's link as "ID".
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

public class HomePicturesAdapterLandscape extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so binds and clicks read whatever the caller's list holds at
     * that moment; once non-empty it needs at least 28 entries (indices 0 to 27) for all five
     * rows.
     */
    private ArrayList<HomePicturesDataHolder> homePicturesDataHolders;
    private Context mContext;
    /**
     * Total width that each row splits evenly among its tiles; it goes straight into
     * FrameLayout.LayoutParams, so it is in pixels.
     */
    int width;

    //    Constructor
    public HomePicturesAdapterLandscape(Context context, ArrayList<HomePicturesDataHolder> homePicturesDataHolders, int widthOfTheScreen) {
        this.mContext = context;
        this.homePicturesDataHolders = homePicturesDataHolders;
        // Read only at bind time, so tile sizes follow this value until a new adapter is built
        // with another width.
        this.width = widthOfTheScreen;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always the row position (see getItemViewType), so each branch serves exactly
        // one row; rows 1 and 2 share the five-tile layout and holder class but remain separate
        // types.
        if (viewType == 0) {
            View viewCard = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_landscape_4items, parent, false);
            return new PicturesViewHolder4(viewCard);
        } else if (viewType == 1) {
            View viewCard = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_landscape_5items, parent, false);
            return new PicturesViewHolder5(viewCard);
        } else if (viewType == 2) {
            View viewCard = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_landscape_5items, parent, false);
            return new PicturesViewHolder5(viewCard);
        } else if (viewType == 3) {
            View viewCard = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_landscape_6items, parent, false);
            return new PicturesViewHolder6(viewCard);
        } else if (viewType == 4) {
            View viewCard = LayoutInflater.from(mContext).inflate(R.layout.home_picture_item_landscape_8items, parent, false);
            return new PicturesViewHolder8(viewCard);
        }
        // Only reached for a type outside 0 to 4, which getItemCount never produces since it
        // reports at most five rows.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on position rather than on the holder's class; each cast is valid only because
        // the view type equals the position.
        if (position == 0) {
            final List<SimpleDraweeView> mSimpleDraweeView4List = new ArrayList<>();
            final PicturesViewHolder4 picturesViewHolder4 = (PicturesViewHolder4) holder;
            mSimpleDraweeView4List.add(picturesViewHolder4.imageView4_1);
            mSimpleDraweeView4List.add(picturesViewHolder4.imageView4_2);
            mSimpleDraweeView4List.add(picturesViewHolder4.imageView4_3);
            mSimpleDraweeView4List.add(picturesViewHolder4.imageView4_4);
            // Row 0 splits the width into four tiles at 16:9, so a width of 1920 gives 480 x 270.
            // The height is derived from the tile width.
            int calculatedWidth = width / 4;
            double aspectRatio = 16.0 / 9.0;
            // One LayoutParams instance is shared by all four tiles, which is fine because every
            // tile in the row gets the same size.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calculatedWidth, (int) (calculatedWidth / aspectRatio));
            for (int i = 0; i <= 3; i++) {
                // Row 0 draws list entries 0 to 3.
                String url = homePicturesDataHolders.get(i).getThumb();
                mSimpleDraweeView4List.get(i).setLayoutParams(params);
                // The anonymous listener can capture only an effectively final local, so each pass
                // copies i to give its listener its own index.
                final int finalI1 = i;
                Uri uri = Uri.parse(url);
                // Gives the drawee the same 16:9 ratio as the layout params, so the view keeps
                // that shape.
                mSimpleDraweeView4List.get(i).setAspectRatio((float) 16 / 9);
                mSimpleDraweeView4List.get(i).setImageURI(uri);
                mSimpleDraweeView4List.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is looked up when the tap happens, not when the row was bound,
                        // so it reflects the list's current content at that index.
                        String link = homePicturesDataHolders.get(finalI1).getLink();
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        // Keeps the text after the last slash: "w/k7q2" yields "k7q2"; a link with
                        // no slash gives lastIndexOf -1, so substring(0) passes the whole link.
                        intent.putExtra("ID", link.substring(link.lastIndexOf("/") + 1));
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (position == 1) {
            final List<SimpleDraweeView> mSimpleDraweeView5List = new ArrayList<>();
            final PicturesViewHolder5 picturesViewHolder5 = (PicturesViewHolder5) holder;
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_1);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_2);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_3);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_4);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_5);
            // Five tiles at 3:2, so a width of 1920 gives 384 x 256.
            int calculatedWidth = width / 5;
            double aspectRatio = 1.5;
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calculatedWidth, (int) (calculatedWidth / aspectRatio));
            for (int i = 0; i <= 4; i++) {
                // Row 1 draws entries 4 to 8, right after row 0's four.
                String url = homePicturesDataHolders.get(i + 4).getThumb();
                mSimpleDraweeView5List.get(i).setLayoutParams(params);
                final int finalI = i;
                Uri uri = Uri.parse(url);
                mSimpleDraweeView5List.get(i).setAspectRatio(1.5f);
                mSimpleDraweeView5List.get(i).setImageURI(uri);
                mSimpleDraweeView5List.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same +4 offset as the thumbnail lookup, so the tap opens the picture
                        // the tile shows.
                        String link = homePicturesDataHolders.get(finalI + 4).getLink();
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", link.substring(link.lastIndexOf("/") + 1));
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (position == 2) {
            final List<SimpleDraweeView> mSimpleDraweeView5List = new ArrayList<>();
            final PicturesViewHolder5 picturesViewHolder5 = (PicturesViewHolder5) holder;
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_1);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_2);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_3);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_4);
            mSimpleDraweeView5List.add(picturesViewHolder5.imageView5_5);
            // Same five-tile 3:2 sizing as row 1.
            int calculatedWidth = width / 5;
            double aspectRatio = 1.5;
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calculatedWidth, (int) (calculatedWidth / aspectRatio));
            for (int i = 0; i <= 4; i++) {
                // Row 2 draws entries 9 to 13.
                String url = homePicturesDataHolders.get(i + 9).getThumb();
                mSimpleDraweeView5List.get(i).setLayoutParams(params);
                final int finalI2 = i;
                Uri uri = Uri.parse(url);
                mSimpleDraweeView5List.get(i).setAspectRatio(1.5f);
                mSimpleDraweeView5List.get(i).setImageURI(uri);
                mSimpleDraweeView5List.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The +9 offset must match the thumbnail lookup above or taps open a
                        // different picture than shown.
                        String link = homePicturesDataHolders.get(finalI2 + 9).getLink();
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", link.substring(link.lastIndexOf("/") + 1));
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (position == 3) {
            final List<SimpleDraweeView> mSimpleDraweeView6List = new ArrayList<>();
            final PicturesViewHolder6 picturesViewHolder6 = (PicturesViewHolder6) holder;
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_1);
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_2);
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_3);
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_4);
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_5);
            mSimpleDraweeView6List.add(picturesViewHolder6.imageView6_6);
            // Six tiles at 3:2: a width of 1920 gives 320 wide and 320 / 1.5 = 213.33, truncated
            // to 213 by the int cast.
            int calculatedWidth = width / 6;
            double aspectRatio = 1.5;
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calculatedWidth, (int) (calculatedWidth / aspectRatio));
            for (int i = 0; i <= 5; i++) {
                // Row 3 draws entries 14 to 19.
                String url = homePicturesDataHolders.get(i + 14).getThumb();
                mSimpleDraweeView6List.get(i).setLayoutParams(params);
                final int finalI3 = i;
                Uri uri = Uri.parse(url);
                mSimpleDraweeView6List.get(i).setAspectRatio(1.5f);
                mSimpleDraweeView6List.get(i).setImageURI(uri);
                mSimpleDraweeView6List.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The +14 offset pairs this click with the thumbnail at the same tile.
                        String link = homePicturesDataHolders.get(finalI3 + 14).getLink();
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", link.substring(link.lastIndexOf("/") + 1));
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (position == 4) {
            final List<SimpleDraweeView> mSimpleDraweeView8List = new ArrayList<>();
            final PicturesViewHolder8 picturesViewHolder8 = (PicturesViewHolder8) holder;
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_1);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_2);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_3);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_4);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_5);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_6);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_7);
            mSimpleDraweeView8List.add(picturesViewHolder8.imageView8_8);
            // Eight tiles at 3:2, so a width of 1920 gives 240 x 160.
            int calculatedWidth = width / 8;
            double aspectRatio = 1.5;
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calculatedWidth, (int) (calculatedWidth / aspectRatio));
            for (int i = 0; i <= 7; i++) {
                // Row 4 draws entries 20 to 27, the last eight of the 28 the grid uses; a shorter
                // list makes get throw here.
                String url = homePicturesDataHolders.get(i + 20).getThumb();
                mSimpleDraweeView8List.get(i).setLayoutParams(params);
                final int finalI3 = i;
                Uri uri = Uri.parse(url);
                mSimpleDraweeView8List.get(i).setAspectRatio(1.5f);
                mSimpleDraweeView8List.get(i).setImageURI(uri);
                mSimpleDraweeView8List.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The +20 offset matches this row's thumbnail lookup.
                        String link = homePicturesDataHolders.get(finalI3 + 20).getLink();
                        Intent intent = new Intent(mContext, PictureViewerActivity.class);
                        intent.putExtra("ID", link.substring(link.lastIndexOf("/") + 1));
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list hides the grid entirely; any non-empty list reports all five rows
        // regardless of its size.
        if (homePicturesDataHolders.size() == 0) {
            return 0;
        } else {
            return 5;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the position as the view type, so each row gets its own layout and holder class and
        // rows are never recycled into one another's holders.
        return position;
    }

    /**
     * Holder for row 4; finds its eight tiles by id once at creation so binding can reach them
     * directly.
     */
    public class PicturesViewHolder8 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView8_1;
        SimpleDraweeView imageView8_2;
        SimpleDraweeView imageView8_3;
        SimpleDraweeView imageView8_4;
        SimpleDraweeView imageView8_5;
        SimpleDraweeView imageView8_6;
        SimpleDraweeView imageView8_7;
        SimpleDraweeView imageView8_8;

        public PicturesViewHolder8(View itemView) {
            super(itemView);
            imageView8_1 = itemView.findViewById(R.id.home_item_imageview8_1);
            imageView8_2 = itemView.findViewById(R.id.home_item_imageview8_2);
            imageView8_3 = itemView.findViewById(R.id.home_item_imageview8_3);
            imageView8_4 = itemView.findViewById(R.id.home_item_imageview8_4);
            imageView8_5 = itemView.findViewById(R.id.home_item_imageview8_5);
            imageView8_6 = itemView.findViewById(R.id.home_item_imageview8_6);
            imageView8_7 = itemView.findViewById(R.id.home_item_imageview8_7);
            imageView8_8 = itemView.findViewById(R.id.home_item_imageview8_8);
        }
    }

    /**
     * Holder for row 3, caching its six tiles.
     */
    public class PicturesViewHolder6 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView6_1;
        SimpleDraweeView imageView6_2;
        SimpleDraweeView imageView6_3;
        SimpleDraweeView imageView6_4;
        SimpleDraweeView imageView6_5;
        SimpleDraweeView imageView6_6;

        public PicturesViewHolder6(View itemView) {
            super(itemView);
            imageView6_1 = itemView.findViewById(R.id.home_item_imageview6_1);
            imageView6_2 = itemView.findViewById(R.id.home_item_imageview6_2);
            imageView6_3 = itemView.findViewById(R.id.home_item_imageview6_3);
            imageView6_4 = itemView.findViewById(R.id.home_item_imageview6_4);
            imageView6_5 = itemView.findViewById(R.id.home_item_imageview6_5);
            imageView6_6 = itemView.findViewById(R.id.home_item_imageview6_6);
        }
    }

    /**
     * Holder shared by rows 1 and 2, caching five tiles.
     */
    public class PicturesViewHolder5 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView5_1;
        SimpleDraweeView imageView5_2;
        SimpleDraweeView imageView5_3;
        SimpleDraweeView imageView5_4;
        SimpleDraweeView imageView5_5;

        public PicturesViewHolder5(View itemView) {
            super(itemView);
            imageView5_1 = itemView.findViewById(R.id.home_item_imageview5_1);
            imageView5_2 = itemView.findViewById(R.id.home_item_imageview5_2);
            imageView5_3 = itemView.findViewById(R.id.home_item_imageview5_3);
            imageView5_4 = itemView.findViewById(R.id.home_item_imageview5_4);
            imageView5_5 = itemView.findViewById(R.id.home_item_imageview5_5);
        }
    }

    /**
     * Holder for row 0, caching its four tiles.
     */
    public class PicturesViewHolder4 extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView4_1;
        SimpleDraweeView imageView4_2;
        SimpleDraweeView imageView4_3;
        SimpleDraweeView imageView4_4;

        public PicturesViewHolder4(View itemView) {
            super(itemView);
            imageView4_1 = itemView.findViewById(R.id.home_item_imageview4_1);
            imageView4_2 = itemView.findViewById(R.id.home_item_imageview4_2);
            imageView4_3 = itemView.findViewById(R.id.home_item_imageview4_3);
            imageView4_4 = itemView.findViewById(R.id.home_item_imageview4_4);
        }
    }
}
