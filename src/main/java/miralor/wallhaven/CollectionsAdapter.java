/*
 * Renders each CollectionsDataHolder as a row with its label, view count, visibility and image
 * count. Tapping a row opens BrowseActivity for that collection, passing its API URL, built from
 * the user name given at construction and the collection id, together with the name and label as
 * extras.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public class CollectionsAdapter extends ArrayAdapter<CollectionsDataHolder> {

    Context mContext;
    ArrayList<CollectionsDataHolder> collectionsDataHolder;
    String userName;

    public CollectionsAdapter(Context context, ArrayList<CollectionsDataHolder> collectionsDataHolder, String userName) {
        // Resource id 0 goes unused because getView inflates collections_item itself.
        super(context, 0, collectionsDataHolder);
        this.mContext = context;
        this.collectionsDataHolder = collectionsDataHolder;
        this.userName = userName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one. Every field is set below, so no old
        // values remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.collections_item, parent, false);
        }

        final String id = collectionsDataHolder.get(position).getId();
        final String label = collectionsDataHolder.get(position).getLabel();
        int views = collectionsDataHolder.get(position).getViews();
        int isPublic = collectionsDataHolder.get(position).getIsPublic();
        int count = collectionsDataHolder.get(position).getCount();

        TextView collectionsItemLabel = convertView.findViewById(R.id.collections_item_label);
        TextView collectionsItemViews = convertView.findViewById(R.id.collections_item_views);
        TextView collectionsItemPublic = convertView.findViewById(R.id.collections_item_public);
        TextView collectionsItemCount = convertView.findViewById(R.id.collections_item_count);
        ConstraintLayout collectionsItemLayout = convertView.findViewById(R.id.collections_item_layout);


        collectionsItemLabel.setText(label);
        collectionsItemViews.setText("Views: " + views);
        // 1 gives "public", 0 gives "private", and any other value leaves the text ending in "is
        // ".
        collectionsItemPublic.setText("Collection is " + (isPublic == 1 ? "public" : (isPublic == 0 ? "private" : "")));
        collectionsItemCount.setText("Images: " + count);

        // A new listener is set on every bind, so a recycled row opens the collection it now
        // shows.
        collectionsItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BrowseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // For user name u and id 42 this gives .../api/v1/collections/u/42.
                intent.putExtra("BROWSE_URL", "https://wallhaven.cc/api/v1/collections/" + userName + "/" + id);

                intent.putExtra("BROWSE_NAME", userName);
                intent.putExtra("BROWSE_DESC", label);
                intent.putExtra("COLLECTION", "COLLECTION");

                getContext().startActivity(intent);
            }
        });

        return convertView;
    }
}
