/*
 * Binds tag names into a RecyclerView, colours each one by its purity and opens a tag search on
 * tap. The three constructor lists are read at the same index: the item count comes from the names
 * alone, so the ids and purity lists must be at least as long.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PictureViewerTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<String> tagNames;
    private ArrayList<Integer> tagIds;
    private ArrayList<String> tagPurity;

    public PictureViewerTagsAdapter(Context context,
                                    ArrayList<String> names, ArrayList<Integer> ids, ArrayList<String> purity) {
        mContext = context;
        tagNames = names;
        tagIds = ids;
        tagPurity = purity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.picture_viewer_tag_item, parent, false);
        return new TagsViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        TagsViewHolder holder_t = (TagsViewHolder) holder;
        holder_t.tagText.setText(tagNames.get(position));
        // The checks are independent, and a purity other than these three leaves the text colour
        // unchanged.
        if (tagPurity.get(position).equals("sfw")) {
            holder_t.tagText.setTextColor(mContext.getColor((R.color.GreenLight)));
        }
        if (tagPurity.get(position).equals("sketchy")) {
            holder_t.tagText.setTextColor(mContext.getColor((R.color.Yellow)));
        }
        if (tagPurity.get(position).equals("nsfw")) {
            holder_t.tagText.setTextColor(mContext.getColor((R.color.Red)));
        }
        holder_t.tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The %3A is an encoded colon, so the search is for id: plus the tag id;
                // BrowseActivity gets this URL, the title Tags and a description of # plus the tag
                // name.
                String url = "https://wallhaven.cc/api/v1/search?q=id%3A"+tagIds.get(position);
                Intent intent_browse = new Intent(mContext, BrowseActivity.class);
                intent_browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_browse.putExtra("BROWSE_URL", url);
                intent_browse.putExtra("BROWSE_NAME", "Tags");
                intent_browse.putExtra("BROWSE_DESC", "# "+tagNames.get(position));
                mContext.startActivity(intent_browse);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Both paths return the names size, and an empty list gives no items.
        if (tagNames.size()==0){return 0;}
        return tagNames.size();
    }

    public class TagsViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public TagsViewHolder(View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.pv_tag_text);
        }
    }

}
