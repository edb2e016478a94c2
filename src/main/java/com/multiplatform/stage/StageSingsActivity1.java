/*
 * Shows a list of songs fetched from a web service, under a header that holds a player, a cover
 * carousel and an optional banner. Every load runs through remix_asynctask. It posts the current
 * mode (num), a paging cursor and the search text through postRequest and parses the JSON reply
 * off the main thread. On the main thread it then merges the rows into mlist, swaps in the cover
 * list and shows or hides the header parts. The triggers (scroll end, pull to refresh, filter
 * menu, search, error retry) check refreshing before they start a load, and no_more stops
 * scroll-driven paging. A cursor of "0" reloads from scratch; any other cursor appends.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.multiplatform.adapters.CoverAdapter;
import com.multiplatform.adapters.FakeAdapter;
import com.multiplatform.adapters.StageSingAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.SearchHandler;
import com.multiplatform.helper.StageSingsPlayer;
import com.multiplatform.models.MusicObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pixelcan.inkpageindicator.InkPageIndicator;

import java.util.LinkedList;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageSingsActivity1 extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public StageSingsPlayer player;
    /**
     * Rows shown by the list adapter; after each change the same instance is assigned to
     * adapter.mList again, and its size or last id becomes the next paging cursor.
     */
    LinkedList<MusicObject> mlist;
    /**
     * Items for the cover carousel and for the indicator's page count; onPostExecute replaces this
     * reference only when a reply carries a non-empty slider, so an empty slider keeps the
     * previous covers.
     */
    LinkedList<MusicObject> cover_mlist;
    /**
     * URL that every postRequest posts to, read from string resources in onCreate.
     */
    String webservice="";

    //data
    View loading;
    /**
     * Inline message used for errors and for "no data"; while it is visible, scroll-end paging
     * does nothing, and tapping it retries a full reload.
     */
    TextView error_msg;
    StageSingAdapter adapter;
    ListView listview;
    CoverAdapter header_adapter;
    FakeAdapter fake_adapter;
    /**
     * True from onPreExecute until onPostExecute of a load; each load trigger checks it so that no
     * second request starts while one is running.
     */
    boolean refreshing=false;
    /**
     * Request mode sent as the "num" form field and set by the filter menu and by search; only in
     * mode "19" is the next page requested by the last row's id, in every other mode by the row
     * count.
     */
    String num="19";
    /**
     * Title text sent with every request; empty means no search, and close_search reloads only
     * when it was non-empty.
     */
    String search_str="";
    /**
     * Footer spinner, shown only while an append (cursor other than "0") runs.
     */
    View load_more_loading;

    //search
    SearchHandler search_handler;
    /**
     * Pager created in code and not added to any layout in this class; the indicator reads its
     * page count from fake_adapter, which wraps the cover list.
     */
    ViewPager pager;
    //header
    View header_player,header_cover,header_banner;
    InkPageIndicator mIndicator;
    /**
     * "1" when the last parsed reply object had flag "2"; the header then shows the banner instead
     * of the cover carousel.
     */
    String show_banner="0";
    /**
     * Banner image URL from the last reply object that had one; a missing field keeps the previous
     * value.
     */
    String banner_image="";
    /**
     * Target opened when the banner is tapped; if it is empty the banner is hidden even in banner
     * mode.
     */
    String banner_link="";
    /**
     * Set when a page returns no rows or a load fails; blocks scroll-end paging until the filter
     * menu, search_title or close_search resets it to false.
     */
    boolean no_more=false;
    SwipyRefreshLayout refresh_layout;

    /**
     * Wires views, listeners, header parts, player and image loader, then starts the first load
     * with cursor "0". The header and footer must exist before the adapter is set, and the player
     * must exist before it is handed to the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_sings_layout1);
        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //no title in activity
        getSupportActionBar().setTitle("");
        //log google analytics
        AppDef application = (AppDef) getApplication();
        // Tracker used by onResume to send screen views; the session timeout is given in seconds.
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        ctx=this;
        // The "init" preferences supply the user_id sent with every request (default "0") and
        // receive the "level" value that replies carry.
        sp= getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        webservice=getString(R.string.webservice);
        listview= (ListView) findViewById(R.id.listview);

        loading=findViewById(R.id.loading);

        error_msg= (TextView) findViewById(R.id.error_msg);
        refresh_layout= (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        search_handler=new SearchHandler(ctx);

        mlist=new LinkedList<MusicObject>();
        // The player field is still null here because it is built further down; the adapter gets
        // it through adapter.player once the player exists.
        adapter=new StageSingAdapter(mlist,player,ctx) {};

        error_msg.setVisibility(View.GONE);
        // The retry always restarts from cursor "0" and leaves no_more as it is.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing){
                    new remix_asynctask("0").execute();
                }
            }
        });

        //home btn
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 onBackPressed();
            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the header and footer views. With a header, 19 rows and
                // a footer there are 21 items, so a first visible position of 12 plus 9 visible
                // views gives 21 and triggers paging. The zero check skips a list with no items at
                // all.
                if((firstVisibleItem + visibleItemCount == totalItemCount)&&totalItemCount!=0)
                {
                    if (!refreshing&&!no_more){
                        // Only the inline message sets this view visible; a snackbar error leaves
                        // it hidden, so in that case paging is held back by no_more alone.
                        if (error_msg.getVisibility()==View.GONE){
                            //get data
                            String temp="0";
                            // Cursor example: in mode "19" with 20 rows whose last id is "812",
                            // "812" is sent; in any other mode with 20 rows, "20" is sent. An
                            // empty list in mode "19" keeps "0", which onPreExecute treats as a
                            // fresh load.
                            if (num.equals("19")){
                                if (mlist.size()-1>=0){
                                    temp=mlist.get(mlist.size()-1).id;
                                }
                            }
                            else {
                                temp=""+mlist.size();
                            }

                            new remix_asynctask(temp).execute();
                        }
                    }
                }
            }
        });
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing){
                    // A pull from the top always reloads from scratch. A pull from the bottom
                    // builds the same cursor as scroll-end paging but ignores no_more and the
                    // inline message.
                    if (direction==SwipyRefreshLayoutDirection.TOP){
                        new remix_asynctask("0").execute();
                    }
                    else {
                        //get data
                        String temp="0";
                        if (num.equals("19")){
                            if (mlist.size()-1>=0){
                                temp=mlist.get(mlist.size()-1).id;
                            }
                        }
                        else {
                            temp=""+mlist.size();
                        }
                        new remix_asynctask(temp).execute();
                    }
                }
            }
        });

        //filter btn
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing){
                    show_dialog_filter();
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header view occupies list position 0, so one is subtracted. The range check
                // also drops the footer, whose shifted position equals mlist.size().
                position=position-1;
                if (position>=0&&position<mlist.size()){
                    animateIntent(position,view);
                }

            }
        });

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.row_loading, listview, false);
        // Passing false marks the footer and header as not selectable. Both are added before
        // setAdapter, which older platform versions require for header views.
        listview.addFooterView(footer, null, false);
        load_more_loading=footer.findViewById(R.id.loading);
        //header
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.row_header_cover, listview, false);
        header_banner=header.findViewById(R.id.banner_cnt);
        header_cover=header.findViewById(R.id.cover_cnt);
        header_player=header.findViewById(R.id.player_cnt);
        listview.addHeaderView(header, null, false);
        listview.setAdapter(adapter);
        // All three header parts start hidden; the first successful reply decides which ones to
        // show.
        header_player.setVisibility(View.GONE);
        header_cover.setVisibility(View.GONE);
        header_banner.setVisibility(View.GONE);

        //player header
        player=new StageSingsPlayer((CircularSeekBar) findViewById(R.id.seek_bar),
                (ImageView) header_player.findViewById(R.id.play_btn),
                (ImageView) header_player.findViewById(R.id.pause_btn),
                (ImageView) header_player.findViewById(R.id.stop_btn),
                (ImageView) header_player.findViewById(R.id.prv_btn),
                (ImageView) header_player.findViewById(R.id.next_btn),this);
        // The adapter was built before the player existed, so the player is attached here.
        adapter.player=player;
        //header cover
        mIndicator = (InkPageIndicator) header_cover.findViewById(R.id.indicator);
        // Each time the centred carousel item changes, the ink indicator moves to that index;
        // exceptions from the indicator are swallowed.
        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        final RecyclerView recyclerView = (RecyclerView) header_cover.findViewById(R.id.list_vertical);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        cover_mlist=new LinkedList<>();
        header_adapter=new CoverAdapter(cover_mlist,ctx);
        recyclerView.setAdapter(header_adapter);
        recyclerView.addOnScrollListener(new CenterScrollListener());
        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(int adapterPosition) {
                try{
                    mIndicator.onPageSelected(adapterPosition);
                }catch (Exception e){}
            }
        });

        // isViewFromObject always returns false, so no page view is ever matched; the pager only
        // supplies a count to the indicator.
        pager=new ViewPager(ctx);
        fake_adapter=new FakeAdapter(cover_mlist,ctx) {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return false;
            }
        };
        pager.setAdapter(fake_adapter);
        try{
            mIndicator.setViewPager(pager);
        }catch (Exception e){}

        // The config, options and loader are static, so every new instance of this activity
        // rebuilds them and calls init on the shared loader again.
        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(41943040)//40mb
                .discCacheSize(104857600)//100mb
                .threadPoolSize(10)
                .build();
        imgDisplayOptions2 = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.non)
                .showImageOnLoading(R.drawable.non)
                .showImageForEmptyUri(R.drawable.non).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // First load. It runs without the refreshing check because no load has started yet.
        new remix_asynctask("0").execute();

    }

    /**
     * One network load whose cursor is given to the constructor. error ends as 0 on success, 1
     * when there is no response or an empty body, 2 when the server reports result "false" or
     * sends no posts array, and 3 when the JSON is malformed. Parsed rows and covers stay in task
     * fields until onPostExecute merges them on the main thread.
     */
    public class remix_asynctask extends AsyncTask<Boolean,Boolean,Boolean> {
        LinkedList<MusicObject> temp_array;
        String index="0";
        LinkedList<MusicObject> cover_temp;
        int error=0;
        public remix_asynctask(String id){
            index=id;
        }
        /**
         * Runs on a worker thread, yet it writes the activity fields banner_image, banner_link and
         * show_banner and commits preferences directly; onPostExecute reads those fields
         * afterwards.
         */
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // postRequest returns null on any exception, and that counts as a connection error.
            String temp = postRequest(num, index);
            if (temp==null){
                error=1;
                return false;
            }


            temp_array=new LinkedList<MusicObject>();
            cover_temp=new LinkedList<MusicObject>();

            // An empty or blank body is also treated as a connection error (error 1).
            if (temp!=null&&!temp.trim().equals("")){
                try{

                    JSONArray jArray = new JSONArray(temp);
                    // The reply is a JSON array of objects, processed in order. Banner, flag and
                    // level values from later objects overwrite earlier ones, and posts from every
                    // object are appended. A "result" of "false" in any object ends the load with
                    // error 2 and drops the rows parsed so far.
                    for (int x=0;x<jArray.length();x++){
                        JSONObject json_obj=jArray.getJSONObject(x);
                        // A missing "result" field throws JSONException, which ends the load with
                        // error 3.
                        String temp_result=json_obj.getString("result");
                        if(temp_result.trim().equals("false")){
                            error=2;
                                return false;
                        }
                        //for banner ad
                        try{
                            banner_image=json_obj.getString("banner");
                            banner_link=json_obj.getString("banner_url");
                        }catch (Exception e){}
                        //for level
                        try {
                            String music_type_price=json_obj.getString("music_type_price");
                            // The level is stored only when it is non-empty; commit writes
                            // synchronously, which is acceptable on this worker thread.
                            if (music_type_price.trim().length()!=0){
                                spe.putString("level", music_type_price).commit();
                            }
                        }catch (Exception e){}

                        try {
                            //for showing banner
                            String flag=json_obj.getString("flag");
                            // If flag is missing, the exception skips both branches and
                            // show_banner keeps its previous value.
                            if (flag.trim().equals("2")){
                                show_banner="1";
                            }
                            else {
                                show_banner="0";
                            }
                        }catch (Exception e){}

                        JSONArray jArray2=null;
                        try {
                            jArray2 = json_obj.getJSONArray("posts");
                        }catch (Exception e){}
                        // A reply object without a posts array is treated the same as result
                        // "false".
                        if (jArray2==null){
                            error=2;
                             return false;
                        }
                        for (int x2=0;x2<jArray2.length();x2++) {
                            // Each post is parsed in its own try block. A post that lacks any
                            // required field (post_id, title, links, counters, images, user_liked
                            // and so on) is skipped without failing the page. point and active are
                            // optional and keep the object's defaults when missing.
                            try {
                                MusicObject obj=new MusicObject();
                                JSONObject oneObject = jArray2.getJSONObject(x2);
                                obj.id=oneObject.getString("post_id");
                                try {
                                    obj.point=oneObject.getString("music_point");
                                    // Example: music_point of "null", "NULL" or "  " becomes "0",
                                    // while "15" stays "15".
                                    if (obj.point==null||obj.point.trim().toLowerCase().equals("null")||obj.point.trim().equals("")){
                                        obj.point="0";
                                    }
                                }catch (Exception e){}
                                try {
                                    obj.active=oneObject.getString("music_purchased");
                                    if (obj.active==null||obj.active.trim().toLowerCase().equals("null")||obj.active.trim().equals("")){
                                        obj.active="0";
                                    }
                                }catch (Exception e){}
                                obj.title=oneObject.getString("title");
                                obj.content=oneObject.getString("content");
                                obj.singer_name=oneObject.getString("singer_name");
                                obj.music_high_link=oneObject.getString("music_high_link");
                                obj.music_low_link=oneObject.getString("music_low_link");
                                obj.music_text_link=oneObject.getString("music_text_link");
                                obj.music_type_price=oneObject.getString("music_type_price");
                                obj.music_download_counter=oneObject.getString("music_download_counter");
                                obj.music_like_counter=oneObject.getString("music_like_counter");
                                obj.category_name=oneObject.getString("category_name");
                                obj.comments_count=oneObject.getString("comments_count");
                                obj.image1=oneObject.getString("image1");
                                obj.image2=oneObject.getString("image2");
                                obj.thumbnail=oneObject.getString("thumbnail");
                                obj.liked=oneObject.getString("user_liked");
                                //add to array
                                temp_array.add(obj);
                            }catch (Exception e){}
                        }

                        //cover
                        try {
                            // The slider fills cover_temp the same way posts fill temp_array. A
                            // missing slider is ignored, which leaves cover_temp empty and keeps
                            // the current covers.
                            jArray2 = json_obj.getJSONArray("slider");
                            for (int x2 = 0; x2 < jArray2.length(); x2++) {
                                try {
                                    MusicObject obj=new MusicObject();
                                    JSONObject oneObject = jArray2.getJSONObject(x2);
                                    obj.id=oneObject.getString("post_id");
                                    try {
                                        obj.point=oneObject.getString("music_point");
                                        if (obj.point==null||obj.point.trim().toLowerCase().equals("null")||obj.point.trim().equals("")){
                                            obj.point="0";
                                        }
                                    }catch (Exception e){}
                                    try {
                                        obj.active=oneObject.getString("music_purchased");
                                        if (obj.active==null||obj.active.trim().toLowerCase().equals("null")||obj.active.trim().equals("")){
                                            obj.active="0";
                                        }
                                    }catch (Exception e){}
                                    obj.title=oneObject.getString("title");
                                    obj.content=oneObject.getString("content");
                                    obj.singer_name=oneObject.getString("singer_name");
                                    obj.music_high_link=oneObject.getString("music_high_link");
                                    obj.music_low_link=oneObject.getString("music_low_link");
                                    obj.music_text_link=oneObject.getString("music_text_link");
                                    obj.music_type_price=oneObject.getString("music_type_price");
                                    obj.music_download_counter=oneObject.getString("music_download_counter");
                                    obj.music_like_counter=oneObject.getString("music_like_counter");
                                    obj.category_name=oneObject.getString("category_name");
                                    obj.comments_count=oneObject.getString("comments_count");
                                    obj.image1=oneObject.getString("image1");
                                    obj.image2=oneObject.getString("image2");
                                    obj.thumbnail=oneObject.getString("thumbnail");
                                    obj.liked=oneObject.getString("user_liked");

                                    cover_temp.add(obj);


                                }catch (Exception e){}
                            }
                        }catch (Exception e){}

                    }

                }catch (JSONException e){
                    // Raised when the outer array or a "result" field can't be read; nested posts
                    // and slider failures are caught inside and never reach this point.
                    error=3;
                    return false;}
                return true;
            }
            else {
                error=1;
                return false;}
        }

        /**
         * Runs on the main thread before the request. A fresh load clears the rows at once, so old
         * rows vanish while loading; an append shows the footer spinner instead. The full-screen
         * loader appears only when the list is empty, which after a fresh load is always the case.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing=true;
            if (index.equals("0")){
                mlist.clear();
                adapter.mList=mlist;
                adapter.notifyDataSetChanged();
            }
            else {
                load_more_loading.setVisibility(View.VISIBLE);
            }
            if( mlist.size()==0){
                show_loading();
            }

        }

        /**
         * Clears every loading indicator before branching, so no spinner stays visible whatever
         * the outcome.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing=false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            load_more_loading.setVisibility(View.GONE);

            // With no rows the error shows inline; with rows it shows as a red snackbar, and
            // scrolling stops loading more until a pull from the bottom retries.
            if (error==1){
                if (mlist.size()==0){
                    show_msg(getString(R.string.connection_error));
                }
                else {
                    show_msg(getString(R.string.connection_error), "red");
                    no_more=true;
                }
            }
            else if (error==3){
                if (mlist.size()==0){
                    // A parse error with rows already shown leaves the list and no_more untouched
                    // and shows nothing.
                    show_msg(getString(R.string.programm_error));
                }
            }
            else if (error==2){
                // No data stops scroll paging. On a fresh load this branch also shows the "no
                // data" message and hides the player header; on an append it just ends paging
                // silently.
                no_more=true;
                if (index.equals("0")){
                    show_msg(getString(R.string.no_data));
                    mlist.clear();
                    adapter.mList=mlist;
                    adapter.notifyDataSetChanged();
                    header_player.setVisibility(View.GONE);
                }
            }
            else if (error==0){
                //cover
                if (cover_temp.size()>0){
                    // The task's list replaces the cover list only when non-empty; header_adapter
                    // is pointed at the same instance.
                    cover_mlist=cover_temp;
                    header_adapter.items=cover_mlist;
                    header_adapter.notifyDataSetChanged();
                }
                //player
                header_player.setVisibility(View.VISIBLE);
                //fake
                try {
                    // fake_adapter gets the new covers and the indicator is bound again so it
                    // reads the new page count.
                    fake_adapter.mList=cover_mlist;
                    mIndicator.setViewPager(pager);
                }catch (Exception e){}

                //banner
                if (show_banner.equals("1")){
                    // Banner mode hides the carousel; if the link is empty, the else branch hides
                    // the banner too, so neither appears.
                    header_banner.setVisibility(View.VISIBLE);
                    header_cover.setVisibility(View.GONE);


                    if (banner_link.length()!=0){
                        //banner image
                        imageLoader.displayImage(banner_image, (ImageView) header_banner.findViewById(R.id.banner), imgDisplayOptions2);
                        // Opens the link through ACTION_VIEW; any failure, such as no app able to
                        // handle it, is swallowed.
                        header_banner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(banner_link));
                                    ctx.startActivity(i);
                                }catch (Exception e){
                                }

                            }
                        });
                    } else {
                        //hide banner
                        header_banner.setVisibility(View.GONE);
                    }


                }
                else {
                    header_banner.setVisibility(View.GONE);
                    header_cover.setVisibility(View.VISIBLE);
                }
                //data
                if (index.equals("0")){
                    // For cursor "0" the list is cleared again before appending, so only this
                    // reply's rows remain.
                    mlist.clear();
                }
                for (int i=0;i<temp_array.size();i++){
                    mlist.add(temp_array.get(i));
                }
                adapter.mList=mlist;
                adapter.notifyDataSetChanged();
                if (mlist.size()==0){
                    // An empty list after merging shows "no data" inline and hides the player
                    // header.
                    show_msg(getString(R.string.no_data));
                    header_player.setVisibility(View.GONE);
                }
                // A page with zero rows marks the end, so scroll-end paging stops.
                if (temp_array.size()==0){
                    no_more=true;
                }

            }

            // Both adapters are notified after every outcome, including errors.
            adapter.notifyDataSetChanged();
            fake_adapter.notifyDataSetChanged();
        }
    }

    //animate intent
    public void animateIntent2(int pos,View view) {
        // Opens the detail screen for the cover at pos in cover_mlist, with the player header and
        // the tapped view as shared elements under the tag names given here.
        Gson gson =new Gson();
        // The item travels as Gson JSON in the "data" extra.
        Intent intent = new Intent(ctx, StageDownloadActivity.class).putExtra("data",gson.toJson(cover_mlist.get(pos)));
        String player_tag="player_tag";
        String image_tag="image_tag";
        // header_player itself has the id player_cnt, and a view's findViewById returns the view
        // itself when the id matches, so this is the player header.
        View player_view=header_player.findViewById(R.id.player_cnt);

        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this,
                        Pair.create(player_view, player_tag),
                        Pair.create(view, image_tag));
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }
    //animate intent
    public void animateIntent(int pos,View view) {
        // pos is an index into mlist that the click handler has already shifted past the header.
        // The player header and the row's image and action containers become shared elements.
        Gson gson =new Gson();
        Intent intent = new Intent(ctx, StageDownloadActivity.class).putExtra("data",gson.toJson(mlist.get(pos)));
        String player_tag="player_tag";
        String action_tag="action_tag";
        String image_tag="image_tag";

        View player_view=header_player.findViewById(R.id.player_cnt);
        View image_view=view.findViewById(R.id.image_cnt);
        View action_view=view.findViewById(R.id.action_cnt2);

        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this,
                        Pair.create(player_view, player_tag),
                        Pair.create(image_view, image_tag),
                        Pair.create(action_view, action_tag));
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // onBackPressed closes an open search before leaving the screen.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a form with num, the stored user_id (default "0"), the cursor sent twice as id_num
     * and post_id, and the search title. The call is synchronous, so it must run off the main
     * thread. Returns the adjusted body, or null on any exception; a new client is made for each
     * call.
     */
    public String postRequest(String num,String id) {
        RequestBody formBody = null;
        FormBody.Builder fb=new FormBody.Builder();
        fb.add("num",num);
        fb.add("user_id", sp.getString("user_id", "0"));
        fb.add("id_num",id);
        fb.add("post_id",id);
        fb.add("title",search_str);

        formBody =fb.build();
        String responseData="";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is read whatever the HTTP status code is.
            responseData=response.body().string();

            //adjust json
            if (responseData!=null){
                responseData=convertStandardJSONString(responseData);
            }
        }catch (Exception e){
            responseData=null;

        }

        return responseData;
    }
    /**
     * Unwraps objects that arrive as quoted strings, e.g. "p":"{"k":1}" becomes "p":{"k":1}. Other
     * escape sequences are left to the parser.
     */
    public String convertStandardJSONString(String data_json) {
        // Each replacement applies to every occurrence in the whole text, including text inside
        // string values.
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    //loading
    public void show_msg(String msg){
        // Shows msg in the inline view; this version is used when the list has no rows.
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    /**
     * Sets the inline text without making it visible and shows a long snackbar anchored to the
     * toolbar. "red" and "green" tint its background; any other colour leaves the default.
     */
    public void show_msg(String msg,String color){
        error_msg.setText(msg);

        Snackbar msg_snack = Snackbar
                .make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        if (color.equals("red")){
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_error));
        }
        if (color.equals("green")){
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_green));
        }
        msg_snack.show();

    }
    /**
     * Hides the inline message so the loader and an old error never show together.
     */
    public void show_loading(){
        error_msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    /**
     * Hides only the full-screen loader; the footer spinner and pull indicator are reset in
     * onPostExecute.
     */
    public void dismiss_loading(){
        loading.setVisibility(View.GONE);
    }

    //search funcs
    public void search_title(String title){
        // The text is stored even while a load runs, so the next request of any trigger carries
        // it. The mode switches to "22" and a reload starts only when no load is running.
        search_str=title;
        if (!refreshing){
            num="22";
            no_more=false;
            new remix_asynctask("0").execute();
        }
    }
    /**
     * Restores the mode that matches the current title text, which the filter menu set. It reloads
     * only when a search text was active, then clears it. If the title matches none of the four
     * strings, nothing changes and search_str stays.
     */
    public void close_search(){
        if ( (((TextView)findViewById(R.id.title_tv)).getText()).equals(getString(R.string.menu_all_sings))){
            if (!refreshing){
                num="19";
                if (!search_str.equals("")){
                    search_str="";
                    no_more=false;
                    new remix_asynctask("0").execute();
                }
            }
        }
        else if ( (((TextView)findViewById(R.id.title_tv)).getText()).equals(getString(R.string.page4_menu1))){
            if (!refreshing){
                num="26";
                if (!search_str.equals("")){
                    search_str="";
                    no_more=false;
                    new remix_asynctask("0").execute();
                }
            }
        }
        else if ( (((TextView)findViewById(R.id.title_tv)).getText()).equals(getString(R.string.page4_menu2))){
            if (!refreshing){
                num="25";
                if (!search_str.equals("")){
                    search_str="";
                    no_more=false;
                    new remix_asynctask("0").execute();
                }
            }
        }
        else if ( (((TextView)findViewById(R.id.title_tv)).getText()).equals(getString(R.string.page4_menu4))){
            if (!refreshing){
                num="27";
                if (!search_str.equals("")){
                    search_str="";
                    no_more=false;
                    new remix_asynctask("0").execute();
                }
            }
        }
    }

    //show dialog for filter
    public void show_dialog_filter(){
        // Each menu item sets the title text that close_search later reads, picks a mode (all
        // "19", menu1 "26", menu2 "25", menu4 "27"), clears no_more and reloads from scratch.
        // Items picked while a load runs are ignored.
        ContextThemeWrapper ctw = new ContextThemeWrapper( ctx, R.style.CustomPopupTheme );
        PopupMenu popupMenu = new PopupMenu(ctw, findViewById(R.id.filter_btn));
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if( item.getItemId() == R.id.action_all){
                    if (!refreshing){
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception e){}

                        num="19";
                        no_more=false;
                        new remix_asynctask("0").execute();
                    }
                }
                else if( item.getItemId() == R.id.page4_menu1){
                    if (!refreshing){
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception e){}

                        num="26";
                        no_more=false;
                        new remix_asynctask("0").execute();
                    }
                }
                else if( item.getItemId() == R.id.page4_menu2){
                    if (!refreshing){
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception e){}

                        num="25";
                        no_more=false;
                        new remix_asynctask("0").execute();
                    }
                }
                else if( item.getItemId() == R.id.page4_menu4){
                    if (!refreshing){
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception e){}

                        num="27";
                        no_more=false;
                        new remix_asynctask("0").execute();
                    }
                }

                // Returns true for every item, including ignored ones, so the click is always
                // consumed.
                return true;
            }
        };
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.inflate(R.menu.stage_sings_menu);
        popupMenu.show();
    }


    //player
    @Override
    protected void onPause() {
        // Stops playback whenever the screen leaves the foreground.
        super.onPause();
        if (player!=null){
            player.stop();
        }
    }
    /**
     * An open search is closed first; only when no search is open does back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (search_handler.is_search_open){
            search_handler.close();
        }
        else {
            super.onBackPressed();
        }
    }
    //log google analytics
    public Tracker mTracker;
    /**
     * Sends a screen view named after this class each time the screen resumes, if the tracker was
     * set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    /**
     * Static, so they are shared by all instances of this activity and reassigned in every
     * onCreate.
     */
    static ImageLoaderConfiguration config ;
    static DisplayImageOptions imgDisplayOptions2;
    static ImageLoader imageLoader;
}
