/*
 * Shows each tag name as a tappable text item. A tap builds a wallhaven search URL for that tag's
 * id and opens BrowseActivity with that URL, the title "Tags" and the tag name as description.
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

public class HomeTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<HomeTagsDataHolder> tagsDataHolders;

    /**
     * Keeps the list reference as passed; one item is shown per entry.
     */
    public HomeTagsAdapter(Context context, ArrayList<HomeTagsDataHolder> holders) {
        this.mContext = context;
        this.tagsDataHolders = holders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.home_tag_item, parent, false);
        return new TagsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        TagsViewHolder tagsViewHolder = (TagsViewHolder)holder;
        tagsViewHolder.tagText.setText(tagsDataHolders.get(pos).getTagName());
        tagsViewHolder.tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "%3A" is the URL-encoded colon, so the query reads id:<tagId>; for example, tag
                // id 5 gives q=id%3A5.
                String url = "https://wallhaven.cc/api/v1/search?q=id%3A" + tagsDataHolders.get(pos).getTagId();
                Intent intent = new Intent(mContext, BrowseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("BROWSE_URL", url);
                intent.putExtra("BROWSE_NAME", "Tags");
                intent.putExtra("BROWSE_DESC", "# " + tagsDataHolders.get(pos).getTagName());
            mContext.startActivity(intent);
            }
        });
    }

    /**
     * Both branches return the list size, so an empty list gives zero items.
     */
    @Override
    public int getItemCount() {
        if(tagsDataHolders.size() == 0) return 0;
        else return tagsDataHolders.size();
    }

    public class TagsViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;
        public TagsViewHolder(View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.home_tag_text);
        }
    }
}
