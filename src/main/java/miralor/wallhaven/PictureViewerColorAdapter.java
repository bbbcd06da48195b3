/*
 * Adapts a list of color strings such as "#663399" into buttons painted in that color. Tapping a
 * button opens BrowseActivity with a wallhaven search filtered by that color.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class PictureViewerColorAdapter extends ArrayAdapter<String> {

    Context mContext;
    ArrayList<String> colorsList;

    public PictureViewerColorAdapter(@NonNull Context context, ArrayList<String> list) {
        super(context, 0, list);
        mContext = context;
        colorsList = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given, and inflates a new one only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.picture_viewer_colors_item, parent, false);
        }
        Button button = convertView.findViewById(R.id.pvd_color_text);
        String currentColor = colorsList.get(position);

        button.setText(currentColor);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without a leading '#'.
        button.setTextColor(Color.parseColor(currentColor));
        button.setBackgroundColor(Color.parseColor(currentColor));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strips through the last '#', so "#663399" becomes "663399"; with no '#',
                // lastIndexOf gives -1 and the whole string is kept.
                String color = currentColor.substring(currentColor.lastIndexOf("#") + 1);

                Intent intent = new Intent(getContext(), BrowseActivity.class);
                // If BrowseActivity is already in the back stack, the activities above it are
                // cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("BROWSE_URL", "https://wallhaven.cc/api/v1/search?&colors=" + color);
                intent.putExtra("BROWSE_NAME", "Color");
                intent.putExtra("BROWSE_DESC", currentColor);
                getContext().startActivity(intent);
            }
        });

        return convertView;
    }
}
