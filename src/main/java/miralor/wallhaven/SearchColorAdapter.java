/*
 * Lists colour strings for a spinner, drawing each entry in its own colour. The closed view and
 * the dropdown rows both come from one private builder, which reuses convertView when one is
 * given.
 */
package miralor.wallhaven;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SearchColorAdapter extends ArrayAdapter<String> {
    List<String> colorsList;
    Context mContext;

    public SearchColorAdapter(@NonNull Context context, List<String> list) {
        // Resource id 0 is passed because both view methods are overridden and inflate their own
        // layout.
        super(context, 0, list);
        mContext = context;
        colorsList = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return view(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return view(position, convertView, parent);
    }

    private View view(int position, @Nullable View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.search_colors_dropdown, parent, false);
        }

        TextView colorText = convertView.findViewById(R.id.drop_text);
        String currentColor = colorsList.get(position);
        // If the layout has no drop_text view, the row is returned without text.
        if (colorText != null) {
            // No Color is shown as white text on a transparent background. Any other entry goes
            // through Color.parseColor for both text and background, so it shows as a solid swatch
            // and must be a format parseColor accepts, such as #rrggbb, or it throws
            // IllegalArgumentException.
            if (currentColor.equals("No Color")) {
                colorText.setText(currentColor);
                colorText.setTextColor(Color.parseColor("#ffffff"));
                colorText.setBackgroundColor(Color.parseColor("#00000000"));
            } else {
                colorText.setText(currentColor);
                colorText.setTextColor(Color.parseColor(currentColor));
                colorText.setBackgroundColor(Color.parseColor(currentColor));
            }
        }
        return convertView;
    }

}
