package miralor.wallhaven;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Scrapes the wallhaven.cc start page with Jsoup for featured pictures, popular tags and site
 * statistics.
 */
public class HomeFragment extends Fragment {

    private String url = "https://wallhaven.cc/";

    private HomePicturesAdapterPortrait picturesAdapterPortrait;
    private HomePicturesAdapterLandscape picturesAdapterLandscape; // sends Data to the RecyclerView.
    private ArrayList<HomePicturesDataHolder> picturesDataHolders; // ArrayList holding all the Data to be put into the Layout.

    private HomeTagsAdapter tagsAdapter; // sends Data to the RecyclerView.
    private ArrayList<HomeTagsDataHolder> tagsDataHolders; // ArrayList holding all the Data to be put into the Layout.
    private List<String> linksList;
    private List<String> thumbsList;
    private List<String> tagNameList;
    private List<String> statsList;
    private ReadHomePage readHomePage;

    private ProgressBar progressBar;

    private TextView statsText;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        // Must be assigned before execute(), because onPreExecute runs synchronously inside
        // execute() and shows this bar.
        progressBar = rootView.findViewById(R.id.home_progress);
        progressBar.setVisibility(View.GONE);

        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;

        // Get the RecyclerView for home page
        RecyclerView picturesRecyclerView = rootView.findViewById(R.id.home_pic_rv);
        picturesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Initialize the ArrayList that will contain the data
        picturesDataHolders = new ArrayList<>();

        // Get the RecyclerView for home page
        RecyclerView tagsRecyclerView = rootView.findViewById(R.id.home_tags_rv);
        // Initialize the ArrayList that will contain the data
        tagsDataHolders = new ArrayList<>();

        int orientation = getResources().getConfiguration().orientation;
        // The tag grid scrolls horizontally, so the span count is the number of rows: 5 in
        // portrait, 3 in landscape.
        int columns = 5;
        // Only the adapter for the current orientation is created; the other stays null. The task
        // receives the same orientation so it notifies the one that exists.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Set the Adapter to the RecycleView
            picturesAdapterPortrait = new HomePicturesAdapterPortrait(getContext(), picturesDataHolders, width);
            picturesRecyclerView.setAdapter(picturesAdapterPortrait);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 3;
            // Set the Adapter to the RecycleView
            picturesAdapterLandscape = new HomePicturesAdapterLandscape(getContext(), picturesDataHolders, width);
            picturesRecyclerView.setAdapter(picturesAdapterLandscape);
        }
        tagsAdapter = new HomeTagsAdapter(getContext(), tagsDataHolders);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL);
        // Lets items move between spans to close gaps as tags of different widths arrive.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        tagsRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        tagsRecyclerView.setAdapter(tagsAdapter);

        // Get data from wallhaven.cc in a new thread (and put it in ArrayList)
        readHomePage = new ReadHomePage(this, orientation);
        readHomePage.execute();

        // Looked up after execute(). This works because the text is only touched in onPostExecute,
        // which runs after this method returns.
        statsText = rootView.findViewById(R.id.home_stats_text);
        statsText.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) interrupts the background work and suppresses onPostExecute, so a destroyed
        // view is not updated.
        if (readHomePage != null) readHomePage.cancel(true);
    }

    // Loads pictures, tags and stats from the home page
    private static class ReadHomePage extends AsyncTask<Void, Void, Void> {
        WeakReference<HomeFragment> homeFragmentWeakReference;
        int orientation;
        ArrayList<HomePicturesDataHolder> picturesDataHolders = new ArrayList<>();
        ArrayList<HomeTagsDataHolder> tagsDataHolders = new ArrayList<>();
        private ReadHomePage(HomeFragment context, int orientation) {
            this.homeFragmentWeakReference = new WeakReference<HomeFragment>(context);
            this.orientation = orientation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HomeFragment homeFragment = homeFragmentWeakReference.get();
            homeFragment.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The background thread fills the task's own lists. onPostExecute adds them to the
            // lists the adapters hold and notifies the adapters, both on the main thread.
            HomeFragment homeFragment = this.homeFragmentWeakReference.get();
            Document document;
            // creating connection with URL using JSoup
            try {
                // get Document from website
                document = Jsoup.connect(homeFragment.url).get();

                //     IMAGES AND PREVIEWS     //
                // using Jsoup to get the feat-row div element in html doc and the relevant data
                Elements featrow = document
                        .select("div.feat-row");

                // get the div's child elements
                Elements featrowLink = featrow.select("a"); // returns links <a></a>
                Elements featrowThumb = featrow.select("img"); // returns preview <img></img>

                // fill the lists with the data and complete urls
                homeFragment.linksList = featrowLink
                        .eachAttr("abs:href");
                homeFragment.thumbsList = featrowThumb
                        .eachAttr("src");

                // Links and thumbnails are paired by index. There must be at least as many
                // thumbnails as links, or get(i) throws an exception that the IOException catch
                // does not handle.
                if (homeFragment.linksList != null && !homeFragment.linksList.isEmpty()) {
                    for (int i = 0; i < homeFragment.linksList.size(); i++) {
                        picturesDataHolders.add(new HomePicturesDataHolder(homeFragment.linksList.get(i), homeFragment.thumbsList.get(i)));
                    }
                }

                //     TAGS     //
                // using Jsoup to get the pop-tags div element in html doc and the relevant data
                Elements poptags = document
                        .select("div.pop-tags");

                // get the div's child elements
                Elements poptagsLinksAndNames = poptags.select("a"); // returns links

                // fill the lists with the data and complete urls
                List<String> poptagsLinks = poptagsLinksAndNames
                        .eachAttr("abs:href");
                homeFragment.tagNameList = poptagsLinksAndNames
                        .eachText();

                String t;
                String tagid;
                // Stops one short, so the last tag link is never added.
                for (int i = 0; i < (poptagsLinks.size() - 1); i++){
                    t = poptagsLinks.get(i);
                    // The tag id is the text between the last ':' and the first '&'. For example,
                    // "q=id:37&x=1" gives "37". A link without '&' throws
                    // StringIndexOutOfBoundsException.
                    tagid = t.substring(t.lastIndexOf(":") + 1, t.indexOf("&"));
                    tagsDataHolders.add(new HomeTagsDataHolder(tagid, homeFragment.tagNameList.get(i)));
                }

                //     STATS     //
                Elements stats = document
                        .select("div.startpage-box").get(1).select("p").select("strong");

                // fill the lists with the data
                homeFragment.statsList = stats
                        .eachText();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            HomeFragment homeFragment = homeFragmentWeakReference.get();
            homeFragment.progressBar.setVisibility(View.GONE);
            homeFragment.picturesDataHolders.addAll(picturesDataHolders);
            homeFragment.tagsDataHolders.addAll(tagsDataHolders);

            // updating recycler view after applying background thread to make net connection
            if (homeFragment.linksList != null && homeFragment.linksList.size() != 0) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    homeFragment.picturesAdapterPortrait.notifyDataSetChanged();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                    homeFragment.picturesAdapterLandscape.notifyDataSetChanged();
                }
            }
            if (homeFragment.tagNameList != null && homeFragment.tagNameList.size() != 0) {
                homeFragment.tagsAdapter.notifyDataSetChanged();
            }
            if (homeFragment.statsList != null && homeFragment.statsList.size() != 0) {
                homeFragment.statsText.setVisibility(View.VISIBLE);
                // Uses the first two <strong> values, wrapped in fixed label text. A single value
                // would throw at get(1).
                String statsStringBuilder = "wallhaven.cc 是 " + homeFragment.statsList.get(0) + " 人查看高品质壁纸" + homeFragment.statsList.get(1) + " 次!";
                homeFragment.statsText.setText(statsStringBuilder);
            }
        }
    }

}
