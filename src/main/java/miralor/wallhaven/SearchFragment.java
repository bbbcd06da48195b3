/*
 * Builds a wallhaven search form from collapsible filter sections for categories, purity,
 * resolution, aspect ratios, color and sorting. onCreateView inflates the layout, binds the
 * widgets, hides every section and the custom-resolution fields, and then attaches listeners.
 * These listeners open and close sections, keep at least one category and one purity toggle
 * checked, show the custom width/height fields or the toplist range only for matching spinner
 * choices, and edit width and height in dialogs. Widget states are read only when the search
 * button is pressed. They are joined into a wallhaven API search URL, which goes with the raw
 * query text to BrowseActivity in an Intent.
 */
package miralor.wallhaven;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

/**
 * Search screen fragment; apart from the context and color list, its filter state lives only in
 * the widgets, so the URL reflects whatever is on screen at the moment of the click.
 */
public class SearchFragment extends Fragment {
    /**
     * Captured once in onCreateView; used for the arrow drawables, the color adapter, the height
     * dialog and for starting BrowseActivity.
     */
    Context mContext;

    /**
     * Arrow icons beside each section header, switched to expand_less while the section is open
     * and expand_more while it is closed.
     */
    ImageView expandCategories;
    ImageView expandPurity;
    ImageView expandResolution;
    ImageView expandAspectRatio;
    ImageView expandColor;
    ImageView expandSorting;
    /**
     * Clickable header rows; each one opens or closes only its own section.
     */
    ConstraintLayout headerCategory;
    ConstraintLayout headerPurity;
    ConstraintLayout headerResolution;
    ConstraintLayout headerAspectRatios;
    ConstraintLayout headerColor;
    ConstraintLayout headerSorting;

    /**
     * Read in the order general, people, anime to form the three digits of the category value.
     */
    ToggleButton general;
    ToggleButton people;
    ToggleButton anime;

    /**
     * Read in the order sfw, sketchy, nsfw to form the three digits of the purity value; nsfw is
     * shown only when the logged_in preference is true.
     */
    ToggleButton sfw;
    ToggleButton sketchy;
    ToggleButton nsfw;

    /**
     * Each checked ratio adds its label to the ratios value in the fixed order the search click
     * reads them, not the order they were tapped.
     */
    ToggleButton ratio16x9, ratio16x10, ratio21x9, ratio32x9, ratio48x9, ratio9x16, ratio10x16, ratio9x18, ratio1x1, ratio3x2, ratio4x3, ratio5x4;

    /**
     * The type spinner chooses the parameter name (atleast or resolutions); the second spinner
     * chooses the value, "Custom" or "No Resolution".
     */
    Spinner resolutionsTypeSpinner;
    Spinner resolutionsSpinner;
    /**
     * Custom width and height text, plus the separator between them, visible only while "Custom"
     * is the selected resolution.
     */
    TextView resWidth, resDivide, resHeight;
    /**
     * Created fresh for every width or height tap as the dialog's input, and kept in a field so
     * the OK callback can read it.
     */
    EditText resWidthEditText, resHeightEditText;

    Spinner colorsSpinner;
    /**
     * Labels from the colors_array resource, shown by SearchColorAdapter; the selected label minus
     * its first character becomes the colors value.
     */
    List<String> colorsList;
    SearchColorAdapter searchColorAdapter;

    /**
     * Sort order; toplistSpinner is visible, and its range is used, only when "Toplist" is
     * selected.
     */
    Spinner sortingSpinner;
    Spinner toplistSpinner;

    EditText searchEditText;
    ImageButton searchButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        // attachToRoot is false because the fragment returns the view and the fragment manager
        // attaches it to the container.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_search, container, false);

        searchButton = view.findViewById(R.id.search_button);
        searchEditText = view.findViewById(R.id.search_edit_text);

        GridLayout categoriesLayout = view.findViewById(R.id.category_layout);
        GridLayout purityLayout = view.findViewById(R.id.purity_layout);
        LinearLayoutCompat resolutionLayout = view.findViewById(R.id.resolutions_layout);
        GridLayout aspectRatioLayout = view.findViewById(R.id.aspect_ratios_layout);
        FrameLayout colorLayout = view.findViewById(R.id.colors_layout);
        LinearLayoutCompat sortingLayout = view.findViewById(R.id.sorting_layout);

        expandCategories = view.findViewById(R.id.expand_categories);
        expandPurity = view.findViewById(R.id.expand_purity);
        expandResolution = view.findViewById(R.id.expand_resolution);
        expandAspectRatio = view.findViewById(R.id.expand_aspect_ratios);
        expandColor = view.findViewById(R.id.expand_color);
        expandSorting = view.findViewById(R.id.expand_sorting);

        headerCategory = view.findViewById(R.id.category_title);
        headerPurity = view.findViewById(R.id.category_purity);
        headerResolution = view.findViewById(R.id.category_resolution);
        headerAspectRatios = view.findViewById(R.id.category_aspect_ration);
        headerColor = view.findViewById(R.id.category_color);
        headerSorting = view.findViewById(R.id.category_sorting);

        //collapse all search sections and let their headers expand or collapse them
        categoriesLayout.setVisibility(View.GONE);
        purityLayout.setVisibility(View.GONE);
        resolutionLayout.setVisibility(View.GONE);
        aspectRatioLayout.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);
        sortingLayout.setVisibility(View.GONE);

        // Each header listener tests for GONE, so a section in any other visibility state closes
        // on the next click; the same pattern repeats for all six headers.
        headerCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(categoriesLayout.getVisibility() == View.GONE) {
                    expandCategories.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    categoriesLayout.setVisibility(View.VISIBLE);
                } else {
                    expandCategories.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    categoriesLayout.setVisibility(View.GONE);
                }
            }
        });
        headerPurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(purityLayout.getVisibility() == View.GONE) {
                    expandPurity.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    purityLayout.setVisibility(View.VISIBLE);
                } else {
                    expandPurity.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    purityLayout.setVisibility(View.GONE);
                }
            }
        });
        headerResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(resolutionLayout.getVisibility() == View.GONE) {
                    expandResolution.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    resolutionLayout.setVisibility(View.VISIBLE);
                } else {
                    expandResolution.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    resolutionLayout.setVisibility(View.GONE);
                }
            }
        });
        headerAspectRatios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(aspectRatioLayout.getVisibility() == View.GONE) {
                    expandAspectRatio.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    aspectRatioLayout.setVisibility(View.VISIBLE);
                } else {
                    expandAspectRatio.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }
        });
        headerColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(colorLayout.getVisibility() == View.GONE) {
                    expandColor.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    colorLayout.setVisibility(View.VISIBLE);
                } else {
                    expandColor.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    colorLayout.setVisibility(View.GONE);
                }
            }
        });
        headerSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortingLayout.getVisibility() == View.GONE) {
                    expandSorting.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_less_24));
                    sortingLayout.setVisibility(View.VISIBLE);
                } else {
                    expandSorting.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_baseline_expand_more_24));
                    sortingLayout.setVisibility(View.GONE);
                }
            }
        });

        // The ratio and resolution widgets below are looked up after the header listeners are
        // attached; nothing reads them until a spinner selection or the search click.
        general = view.findViewById(R.id.category_general);
        people = view.findViewById(R.id.category_people);
        anime = view.findViewById(R.id.category_anime);

        sfw = view.findViewById(R.id.purity_sfw);
        sketchy = view.findViewById(R.id.purity_sketchy);
        nsfw = view.findViewById(R.id.purity_nsfw);

        ratio16x9 = view.findViewById(R.id.ratio_16x9);
        ratio16x10 = view.findViewById(R.id.ratio_16x10);
        ratio21x9 = view.findViewById(R.id.ratio_21x9);
        ratio32x9 = view.findViewById(R.id.ratio_32x9);
        ratio48x9 = view.findViewById(R.id.ratio_48x9);

        ratio9x16 = view.findViewById(R.id.ratio_9x16);
        ratio10x16 = view.findViewById(R.id.ratio_10x16);
        ratio9x18 = view.findViewById(R.id.ratio_9x18);

        ratio1x1 = view.findViewById(R.id.ratio1x1);
        ratio3x2 = view.findViewById(R.id.ratio3x2);
        ratio4x3 = view.findViewById(R.id.ratio4x3);
        ratio5x4 = view.findViewById(R.id.ratio5x4);

        resolutionsTypeSpinner = view.findViewById(R.id.resolutions_spinner_type);
        resolutionsSpinner = view.findViewById(R.id.resolutions_spinner);
        resWidth = view.findViewById(R.id.resolution_width);
        resDivide = view.findViewById(R.id.res_X);
        resHeight = view.findViewById(R.id.resolution_height);

        colorsSpinner = view.findViewById(R.id.wallhaven_colors);

        sortingSpinner = view.findViewById(R.id.sorting_spinner);
        toplistSpinner = view.findViewById(R.id.sorting_spinner_toplist);

        // Read once per view creation, so a change of login state while this view exists does not
        // change nsfw visibility until the view is inflated again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean loggedIn = preferences.getBoolean("logged_in", false);

        // Only visibility changes here; the nsfw checked state is still read when the purity value
        // is built.
        if(loggedIn) {
            nsfw.setVisibility(View.VISIBLE);
        } else {
            nsfw.setVisibility(View.GONE);
        }

        //setting state listeners on buttons to prevent illegal state when no button is activated
        general.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!people.isChecked() && !anime.isChecked()) {
                        people.setChecked(true);
                    }
                }
            }
        });
        // Same rule for people: if it was the last one checked, anime is checked in its place.
        people.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!general.isChecked() && !anime.isChecked()) {
                        anime.setChecked(true);
                    }
                }
            }
        });
        // Same rule for anime: if it was the last one checked, general is checked in its place.
        anime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!general.isChecked() && !people.isChecked()) {
                        general.setChecked(true);
                    }
                }
            }
        });

        // Keeps at least one purity toggle checked: unchecking sfw while sketchy and nsfw are off
        // checks sketchy.
        sfw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!sketchy.isChecked() && !nsfw.isChecked()) {
                        sketchy.setChecked(true);
                    }
                }
            }
        });
        // Unchecking sketchy as the last checked purity toggle checks sfw instead.
        sketchy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!sfw.isChecked() && !nsfw.isChecked()) {
                        sfw.setChecked(true);
                    }
                }
            }
        });
        // Unchecking nsfw as the last checked purity toggle checks sketchy instead.
        nsfw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if(!sfw.isChecked() && !sketchy.isChecked()) {
                        sketchy.setChecked(true);
                    }
                }
            }
        });

        // Arrays.asList returns a fixed-size list backed by the resource array.
        colorsList = Arrays.asList(getResources().getStringArray(R.array.colors_array));
        searchColorAdapter = new SearchColorAdapter(mContext, colorsList);
        colorsSpinner.setAdapter(searchColorAdapter);

        //custom resolution width and height TextViews are hidden until "Custom" is selected
        resWidth.setVisibility(View.GONE);
        resDivide.setVisibility(View.GONE);
        resHeight.setVisibility(View.GONE);

        // Matches on the label text "Custom" rather than on its position, so the label in the
        // resource must match this string exactly.
        resolutionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getItemAtPosition(position).toString().equals("Custom")) {
                    resWidth.setVisibility(View.VISIBLE);
                    resDivide.setVisibility(View.VISIBLE);
                    resHeight.setVisibility(View.VISIBLE);

                    // On API 30 (R) and later the size comes from the current window bounds; older
                    // versions use the default display's metrics. For example, a 1080 by 2400
                    // window fills in "1080" and "2400".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Rect rect = getActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
                        int displayWidth = rect.width();
                        int displayHeight = rect.height();

                        // Each time "Custom" is selected again, these defaults overwrite any width
                        // or height the user entered before.
                        resWidth.setText("" + displayWidth);
                        resHeight.setText("" + displayHeight);

                    } else {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int displayWidth = displayMetrics.widthPixels;
                        int displayHeight = displayMetrics.heightPixels;

                        resWidth.setText("" + displayWidth);
                        resHeight.setText("" + displayHeight);

                    }
                } else {
                    resWidth.setVisibility(View.GONE);
                    resDivide.setVisibility(View.GONE);
                    resHeight.setVisibility(View.GONE);
                }
            }

            // With no selection the custom fields are hidden, as for any label other than
            // "Custom".
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                resWidth.setVisibility(View.GONE);
                resDivide.setVisibility(View.GONE);
                resHeight.setVisibility(View.GONE);
            }
        });

        // Opens a cancelable dialog with a number-only field prefilled with the current width.
        // Only OK copies the text back, so cancelling keeps the old value. Pressing OK on an empty
        // field leaves the width empty, and the resolution value then starts with "x".
        resWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resWidthEditText = new EditText(getContext());
                resWidthEditText.setText(resWidth.getText());
                resWidthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                resWidthEditText.setHint("Width");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Width");
                builder.setView(resWidthEditText);
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resWidth.setText(resWidthEditText.getText());
                    }
                });
                builder.show();
            }
        });
        // Same dialog as for width, applied to the height text, built with mContext instead of the
        // activity.
        resHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resHeightEditText = new EditText(getContext());
                resHeightEditText.setText(resHeight.getText());
                resHeightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                resHeightEditText.setHint("Height");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Height");
                builder.setView(resHeightEditText);
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resHeight.setText(resHeightEditText.getText());
                    }
                });
                builder.show();
            }
        });

        // Shows the toplist range spinner only for the "Toplist" label and hides it for every
        // other choice or no choice.
        sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getItemAtPosition(position).toString().equals("Toplist")) {
                    toplistSpinner.setVisibility(View.VISIBLE);
                } else {
                    toplistSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                toplistSpinner.setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is kept for BROWSE_DESC. For example, "cats & dogs" becomes
                // "q=cats+%26+dogs".
                String query = searchEditText.getText().toString();
                // Spaces are replaced with "+". Every other reserved character of the query, such as
                // "&", "#", "+" or "%", is percent-encoded.
                String searchQuery = "q=" + Uri.encode(query, " ").replace(" ", "+");

                //query for sections
                String categoryQuery = "&category=";
                     // For example, general and anime checked with people off gives
                     // "&category=101".
                     categoryQuery += general.isChecked() ? "1" : "0";
                     categoryQuery += people.isChecked() ? "1" : "0";
                     categoryQuery += anime.isChecked() ? "1" : "0";

                String purityQuery = "&purity=";
                     // For example, only sfw checked gives "&purity=100".
                     purityQuery += sfw.isChecked() ? "1" : "0";
                     purityQuery += sketchy.isChecked() ? "1" : "0";
                     purityQuery += nsfw.isChecked() ? "1" : "0";

                // Stays empty when no ratio is checked, so the ratios parameter is left out of the
                // URL.
                String ratioQuery = "";

                String tempQuery = "";
                // Each checked ratio appends "%2C", a percent-encoded comma, followed by its
                // label.
                tempQuery += ratio16x9.isChecked() ? "%2C16x9" : "";
                tempQuery += ratio16x10.isChecked() ? "%2C16x10" : "";
                tempQuery += ratio21x9.isChecked() ? "%2C21x9" : "";
                tempQuery += ratio32x9.isChecked() ? "%2C32x9" : "";
                tempQuery += ratio48x9.isChecked() ? "%2C48x9" : "";

                tempQuery += ratio9x16.isChecked() ? "%2C9x16" : "";
                tempQuery += ratio10x16.isChecked() ? "%2C10x16" : "";
                tempQuery += ratio9x18.isChecked() ? "%2C9x18" : "";

                tempQuery += ratio1x1.isChecked() ? "%2C1x1" : "";
                tempQuery += ratio3x2.isChecked() ? "%2C3x2" : "";
                tempQuery += ratio4x3.isChecked() ? "%2C4x3" : "";
                tempQuery += ratio5x4.isChecked() ? "%2C5x4" : "";

                // substring(3) removes the "%2C" in front of the first label. For example, 16x9
                // and 4x3 give "%2C16x9%2C4x3" and then "&ratios=16x9%2C4x3".
                if(!tempQuery.equals("")) {
                    ratioQuery = "&ratios=" + tempQuery.substring(3);
                }

                // "No Color" leaves the colors parameter out; any other label is sent without its
                // first character.
                String colorQueryName = colorsSpinner.getSelectedItem().toString();
                String colorQuery = "";
                if(!colorQueryName.equals("No Color")) {
                    colorQuery = "&colors=" + colorQueryName.substring(1);
                }

                // The resolution value is assembled in two steps: the type spinner chooses the
                // parameter name, then the value spinner supplies or cancels the value.
                String resolutionTypeQueryName = resolutionsTypeSpinner.getSelectedItem().toString();
                String resolutionQueryName = resolutionsSpinner.getSelectedItem().toString();
                String resolutionQuery = "";

                // If the type label is neither "At Least" nor "Exactly", the prefix stays empty
                // and the value below is appended with no parameter name.
                if(resolutionTypeQueryName.equals("At Least")) {
                    resolutionQuery = "&atleast=";
                }
                if(resolutionTypeQueryName.equals("Exactly")) {
                    resolutionQuery = "&resolutions=";
                }

                // "No Resolution" discards the prefix as well, so no resolution parameter is sent.
                // "Custom" joins the displayed width and height: 1920 and 1080 with "At Least"
                // give "&atleast=1920x1080". Any other label is appended exactly as written.
                if(resolutionQueryName.equals("No Resolution")) {
                    resolutionQuery = "";
                } else {
                    if (resolutionQueryName.equals("Custom")) {
                        resolutionQuery += resWidth.getText().toString() + "x" + resHeight.getText().toString();
                    } else {
                        resolutionQuery += resolutionQueryName;
                    }
                }

                // The toplist range is read even while its spinner is hidden, but it is used only
                // when the sort label is "Toplist".
                String sortByQueryName = sortingSpinner.getSelectedItem().toString();
                String topRangeQueryName = toplistSpinner.getSelectedItem().toString();

                String sortByQuery = "";
                String topRangeQuery = "";

                // A label matching none of these strings leaves sortByQuery empty, so no sorting
                // parameter is sent.
                if(sortByQueryName.equals("Date Added")) sortByQuery = "&sorting=date_added";
                if(sortByQueryName.equals("Relevance")) sortByQuery = "&sorting=relevance";
                if(sortByQueryName.equals("Views")) sortByQuery = "&sorting=views";
                if(sortByQueryName.equals("Favorites")) sortByQuery = "&sorting=favorites";
                if(sortByQueryName.equals("Random")) sortByQuery = "&sorting=random";
                if(sortByQueryName.equals("Hot")) sortByQuery = "&sorting=hot";

                // Toplist sets sorting=toplist and maps the range label to a short code. For
                // example, "Last Week" adds "&topRange=1w". A range label that matches nothing
                // sends the sorting without a topRange.
                if(sortByQueryName.equals("Toplist")) {
                    if(topRangeQueryName.equals("Last Day")) topRangeQuery = "&topRange=1d";
                    if(topRangeQueryName.equals("Last 3 Days")) topRangeQuery = "&topRange=3d";
                    if(topRangeQueryName.equals("Last Week")) topRangeQuery = "&topRange=1w";
                    if(topRangeQueryName.equals("Last Month")) topRangeQuery = "&topRange=1M";
                    if(topRangeQueryName.equals("Last 3 Months")) topRangeQuery = "&topRange=3M";
                    if(topRangeQueryName.equals("Last 6 Months")) topRangeQuery = "&topRange=6M";
                    if(topRangeQueryName.equals("Last Year")) topRangeQuery = "&topRange=1y";
                    sortByQuery = "&sorting=toplist";
                }

                String url = "https://wallhaven.cc/api/v1/search?" + searchQuery + categoryQuery + purityQuery + topRangeQuery + sortByQuery + resolutionQuery + ratioQuery + colorQuery;

                // BrowseActivity receives the full URL, the fixed title "Search", and the
                // unencoded query text as its description. setFlags replaces any flags already on
                // the Intent with FLAG_ACTIVITY_CLEAR_TASK alone.
                Intent intent = new Intent(getContext(), BrowseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("BROWSE_URL", url);
                intent.putExtra("BROWSE_NAME", "Search");
                intent.putExtra("BROWSE_DESC", query);
                mContext.startActivity(intent);
            }
        });

        // The returned root already has all listeners attached; nothing is read from it until the
        // user interacts.
        return view;
    }
}
