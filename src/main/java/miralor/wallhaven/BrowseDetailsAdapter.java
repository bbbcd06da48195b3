/*
 * Fills a list with one button per colour string, each painted in its own colour. Tapping a button
 * opens a new BrowseActivity that searches for wallpapers of that colour. The adapter keeps the
 * same list it passes to ArrayAdapter, so both read the same data.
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

import java.util.ArrayList;

public class BrowseDetailsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> colorsList;

    public BrowseDetailsAdapter(Context context, ArrayList<String> arrayList){
        super(context, R.layout.browse_details_color_item, arrayList);
        colorsList = arrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; text, colours and listener are set again on
        // every call.
        if (convertView == null) {
            convertView =  LayoutInflater.from(getContext()).inflate(R.layout.browse_details_color_item, parent, false);
        }

        final String color = colorsList.get(position);

        Button button = convertView.findViewById(R.id.browse_details_color_button);
        button.setText(color);
        button.setBackgroundColor(Color.parseColor(color));
        // Text and background use the same colour; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        button.setTextColor(Color.parseColor(color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Drops everything up to the last "#", e.g. "#663399" becomes "663399", the form
                // placed in the colors parameter.
                final String finalSuffix = color.substring(color.lastIndexOf("#")+1);

                Intent intent = new Intent(getContext(), BrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("BROWSE_URL", "https://wallhaven.cc/api/v1/search?&colors="+finalSuffix);
                // BrowseActivity checks for the name "Color" and tints the description with the
                // same colour string passed just below.
                intent.putExtra("BROWSE_NAME", "Color");
                intent.putExtra("BROWSE_DESC", color);

                getContext().startActivity(intent);
            }
        });
        return convertView;
    }

}
