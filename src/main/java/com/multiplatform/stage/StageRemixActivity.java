/*
 * Shows a paged list of remix posts fetched from the web service, and lets the user switch feeds,
 * load more posts and open a post in the player screen. Every load goes through remix_asynctask.
 * postRequest sends a form POST off the main thread, doInBackground turns the JSON reply into
 * RemixObject items, and onPostExecute merges them into mlist, which the adapter shares. Apart
 * from the first load in onCreate, every path that starts a load checks refreshing first. no_more
 * stops scroll-triggered paging, and num picks both the feed sent to the server and how the
 * next-page cursor is built.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.multiplatform.adapters.StageRemixAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.RemixObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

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

public class StageRemixActivity extends AppCompatActivity {

    /**
     * Holds the same list object as mlist; after each change the task reassigns mList and calls
     * notifyDataSetChanged.
     */
    StageRemixAdapter adapter;
    Context ctx;
    public StageOrginalMPPlayer3 player;
    View load_more_loading,loading;
    SwipyRefreshLayout refresh_layout;
    ListView listview;
    TextView error_msg;
    /**
     * Posts currently listed, in the order the server sent them; cleared as soon as a load with
     * index "0" starts.
     */
    LinkedList<RemixObject> mlist;
    /**
     * Endpoint URL read from a string resource in onCreate; every request posts to it.
     */
    String webservice = "";
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public TextView user_name,music_name;
    public ImageView level_iv;
    public Tracker mTracker;
    /**
     * True from onPreExecute until onPostExecute of a load. Both run on the main thread, so the UI
     * handlers that check it see a consistent value.
     */
    boolean refreshing = false;
    /**
     * Feed id sent as the form field "num". With "14" the next page is requested by the last
     * post's id; with any other value it is requested by the number of posts already loaded.
     * "222001" can come from the intent, and 34, 35 and 36 come from the filter menu.
     */
    String num = "14";
    /**
     * Set when a page comes back empty, or on some errors; it blocks scroll paging and is cleared
     * only when a filter is picked.
     */
    boolean no_more = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_remix_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Obtain the shared Tracker instance.
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        try{
            // getIntExtra falls back to 14 when the extra is absent, so num stays "14" unless the
            // caller passes another feed; "222001" also hides the filter button.
            num = ""+getIntent().getIntExtra("num",14);
            if(num.equals("222001")){
                findViewById(R.id.filter_btn).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.top_music_title));
            }
        }catch (Exception er){}

        // The same player is handed to the adapter and is stopped in onPause.
        player = new StageOrginalMPPlayer3((CircularSeekBar) findViewById(R.id.seek_bar),this);
        webservice = getString(R.string.webservice);
        listview = (ListView) findViewById(R.id.listview);
        loading = findViewById(R.id.loading);
        error_msg = (TextView) findViewById(R.id.error_msg);
        refresh_layout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        user_name = (TextView) findViewById(R.id.user_name);
        music_name = (TextView) findViewById(R.id.music_name);
        level_iv = (ImageView) findViewById(R.id.level);
        LayoutInflater inflater = getLayoutInflater();
        // Footer row with its own spinner, added as not selectable so row clicks never reach it;
        // load_more_loading is that spinner, shown only during append loads.
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.row_loading, listview, false);
        listview.addFooterView(footer, null, false);
        load_more_loading = footer.findViewById(R.id.loading);

        mlist = new LinkedList<>();
        adapter = new StageRemixAdapter(mlist,player,ctx,"remix") {

        };
        error_msg.setVisibility(View.GONE);

        listview.setAdapter(adapter);
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!refreshing) {
                    // Retrying from the error text always restarts from the first page.
                    new remix_asynctask("0").execute();
                }
            }
        });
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

            // Paging also waits while error_msg is visible, which only the one-argument show_msg
            // causes, until show_loading hides it again.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // What is the bottom item that is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && !refreshing  && !no_more && error_msg.getVisibility() == View.GONE) {
                    // Cursor example: with num "14" and a last post id of "532", the request sends
                    // "532"; on another feed with 10 posts loaded it sends "10". An empty list
                    // under "14" leaves "0", which reloads rather than appends.
                    String temp = "0";
                    if(num.equals("14")) {
                        if(mlist.size() - 1 >= 0) {
                            temp = mlist.get(mlist.size() - 1).id;
                        }
                    }else{
                        temp = ""+mlist.size();
                    }
                    new remix_asynctask(temp).execute();
                }
            }
        });
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if(!refreshing){
                    // A pull from the top reloads from the first page. A pull from the bottom
                    // builds the same cursor as scrolling but ignores no_more and error_msg, so it
                    // can retry after paging stopped.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new remix_asynctask("0").execute();
                    }else {
                        String temp = "0";
                        if (num.equals("14")) {
                            if (mlist.size() - 1 >= 0) {
                                temp = mlist.get(mlist.size() - 1).id;
                            }
                        } else {
                            temp = "" + mlist.size();
                        }
                        new remix_asynctask(temp).execute();
                    }
                }
            }
        });
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!refreshing)
                    show_dialog_filter();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is not clickable, so position always indexes a post in mlist.
                animateIntent(position,view);
            }
        });


        // The first load is not guarded by refreshing because nothing else can be running yet.
        new remix_asynctask("0").execute();
    }
    /**
     * Serializes the tapped post with Gson into the extra "data" and opens the player screen with
     * a shared-element transition. The three tag strings are transition names, so the target
     * screen must give its views the same names for them to animate across. The player view comes
     * from this screen; the image and action views come from the tapped row.
     */
    public void animateIntent(int position, View row_view) {
        Gson gson = new Gson();
        Intent intent = new Intent(ctx,StageRemixPlayerActivity.class).putExtra("data",gson.toJson(mlist.get(position)));
        String player_tag = "player_tag";
        String action_tag = "action_tag";
        String image_tag = "image_tag";
        View player_view = findViewById(R.id.player_cnt);
        View image_view = row_view.findViewById(R.id.image_cnt);
        View action_view = row_view.findViewById(R.id.action_cnt2);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this,
                        Pair.create(player_view, player_tag),
                        Pair.create(image_view,image_tag),
                        Pair.create(action_view,action_tag));
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Back is triggered for the home button, but super still runs, so the return value is the
        // base class's.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Blocking call, used only from doInBackground, because OkHttp's execute does network I/O on
     * the calling thread. The same id goes out as both id_num and post_id, and user_id comes from
     * the "init" preferences, with "0" when none is stored. Any exception returns null, which the
     * task reports as a connection error.
     */
    public String postRequest(String num, String id){
        String s = null;
        FormBody.Builder fb= new FormBody.Builder();
        fb.add("num", num);
        fb.add("user_id", sp.getString("user_id","0"));
        fb.add("id_num", id);
        fb.add("post_id", id);
        RequestBody formBody = fb.build();
        try{
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice).post(formBody).build();
            Response response = client.newCall(request).execute();
            s = response.body().string();
            if(s != null){
                s = convertStandardJSONString(s);
            }
        }catch (Exception er){
            s = null;
        }
        return s;
    }
    /**
     * Unwraps objects that the server sends as quoted strings, so "{...}" inside a value becomes a
     * real nested object. Other escapes, such as an escaped newline, are left to the parser.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        // Example: "x":"{1}", becomes "x":{1}, and a quoted object ending its parent, "x":"{1}"},
        // becomes "x":{1}}.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }
    /**
     * In-place message that replaces the list; tapping it reloads the first page.
     */
    public void show_msg(String msg){
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    /**
     * Sets the text but not its visibility, so the list stays on screen and the message appears in
     * a snackbar anchored to the toolbar. Only "red" and "green" change the background; any other
     * value keeps the default.
     */
    public void show_msg(String msg,String color){
        error_msg.setText(msg);
        Snackbar msg_snack = Snackbar
                .make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        if(color.equals("red")){
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_error));
        }
        if(color.equals("green")){
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_green));
        }
        msg_snack.show();
    }
    /**
     * Hiding the error text here also lifts the block it puts on scroll paging.
     */
    public void show_loading(){
        error_msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    public void dismiss_loading(){
        loading.setVisibility(View.GONE);
    }
    /**
     * An index of "0" means the first page; any other value is the cursor built by the caller. The
     * error codes are 0 for success, 1 for a null reply or blank body, 2 when the server answers
     * false or omits posts, and 3 for text that is not valid JSON. onPostExecute reads the code on
     * the main thread.
     */
    public class remix_asynctask extends AsyncTask<Boolean,Boolean,Boolean>{
        LinkedList<RemixObject> temp_array;
        int error = 0;
        String index = "0";
        public remix_asynctask(String id){
            index = id;
        }
        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp = postRequest(num,index);
            if(temp == null){
                error = 1;
                return false;
            }else{
                temp_array = new LinkedList<>();
                if(temp != null && !temp.trim().equals("")){

                    try {
                        // The reply is an array of objects, each with "result" and "posts", and
                        // posts from all of them are joined. A missing "result" or an element that
                        // is not an object throws JSONException and gives error 3.
                        JSONArray jArray = new JSONArray(temp);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_obj = jArray.getJSONObject(i);
                            String temp_result =  json_obj.getString("result");
                            // A "false" result in any element fails the whole load, dropping posts
                            // already parsed from earlier elements.
                            if(temp_result.trim().equals("false")){
                                error = 2;
                                return false;
                            }
                            JSONArray jArray2 = null;
                            try {
                                jArray2 = json_obj.getJSONArray("posts");
                            } catch (Exception e) {
                            }
                            if (jArray2 == null) {
                                error = 2;
                                return false;
                            }
                            for (int j = 0 ; j < jArray2.length(); j++){
                                try {
                                    // A post missing any of these keys throws inside this try and
                                    // is skipped on its own; the rest of the page still loads.
                                    RemixObject obj = new RemixObject();
                                    JSONObject oneObject = jArray2.getJSONObject(j);
                                    obj.id = oneObject.getString("post_id");
                                    obj.post_type = oneObject.getString("post_type");
                                    obj.title = oneObject.getString("title");
                                    // A line break or tab left escaped, e.g. "a\\nb", becomes the
                                    // character itself: "a", newline, "b".
                                    obj.content = oneObject.getString("content").replace("\\n","\n").replace("\\r","\r").replace("\\t","\t");
                                    obj.user_name = oneObject.getString("user_name");
                                    obj.music_orginal_name = oneObject.getString("music_orginal_name");
                                    obj.music_download_counter = oneObject.getString("music_download_counter");
                                    obj.music_like_counter = oneObject.getString("music_like_counter");
                                    obj.user_id = oneObject.getString("user_id");
                                    obj.date_upload = oneObject.getString("date_upload");
                                    obj.user_music_link = oneObject.getString("user_music_link");
                                    obj.category_name = oneObject.getString("category_name");
                                    obj.comments_count = oneObject.getString("comments_count");
                                    obj.image1 = oneObject.getString("image1");
                                    obj.image2 = oneObject.getString("image2");
                                    obj.thumbnail = oneObject.getString("thumbnail");
                                    obj.liked = oneObject.getString("user_liked");
                                    obj.level = oneObject.getString("music_type_price");
                                    temp_array.add(obj);
                                }catch (Exception e){}
                            }
                        }
                    } catch (JSONException er) {
                        error = 3;
                        return false;
                    }
                    return true;
                }else{
                    error = 1;
                    return false;
                }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // Clearing before the request empties a reload at once, and because the list is then
            // empty the full-screen spinner shows instead of the footer one.
            if(index.equals("0")){
                mlist.clear();
                adapter.mList = mlist;
                adapter.notifyDataSetChanged();
            }else
                load_more_loading.setVisibility(View.VISIBLE);
            if(mlist.size() == 0)
                show_loading();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            // Both spinners and the pull indicator are reset before branching, whatever the
            // outcome.
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            load_more_loading.setVisibility(View.GONE);
            // With nothing on screen the error replaces the list; otherwise it goes to a snackbar,
            // and scrolling stops loading more until a pull from the bottom retries.
            if(error == 1) {
                if(mlist.size() == 0)
                    show_msg(getString(R.string.connection_error));
                else {
                    show_msg(getString(R.string.connection_error), "red");
                    no_more = true;
                }
            }else if(error == 3) {
                if (mlist.size() == 0)
                    show_msg(getString(R.string.programm_error));
            }else if(error == 2) {
                // Error 2 ends paging; on the first page it also shows the no-data message.
                no_more = true;
                if(index.equals("0")){
                    show_msg(getString(R.string.no_data_remix));
                    mlist.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                }
            } else if(error == 0) {
                // Example: cursor "532" with 10 posts listed and 10 returned leaves 20; index "0"
                // replaces the list with the page instead.
                if(index.equals("0"))
                    mlist.clear();
                for (int i = 0; i < temp_array.size(); i++) {
                    mlist.add(temp_array.get(i));
                }
                adapter.mList = mlist;
                adapter.notifyDataSetChanged();
                if(mlist.size() == 0)
                    show_msg(getString(R.string.no_data_remix));
                // An empty page means the feed has ended, so scrolling stops requesting more.
                if(temp_array.size() == 0)
                    no_more = true;
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Each menu item sets num to its feed, shows the item's title, clears no_more and reloads from
     * "0"; a pick made while a load is running is ignored.
     */
    public void show_dialog_filter(){
        // The themed context makes the popup use CustomPopupTheme.
        Context ctw = new ContextThemeWrapper(ctx, R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(ctw, findViewById(R.id.filter_btn));
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_all) {
                    if(!refreshing) {
                        num = "14";
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception er){}
                        no_more = false;
                        new remix_asynctask("0").execute();
                    }
                } else if (item.getItemId() == R.id.page1_menu1) {
                    if(!refreshing) {
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception er){}
                        num = "34";
                        no_more = false;
                        new remix_asynctask("0").execute();
                    }
                } else if (item.getItemId() == R.id.page1_menu2) {
                    if(!refreshing) {
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception er){}
                        num = "35";
                        no_more = false;
                        new remix_asynctask("0").execute();
                    }
                } else if (item.getItemId() == R.id.page1_menu3) {
                    if(!refreshing) {
                        try{
                            ((TextView)findViewById(R.id.title_tv)).setText(item.getTitle());
                        }catch (Exception er){}
                        num = "36";
                        no_more = false;
                        new remix_asynctask("0").execute();
                    }
                }
                return true;
            }


        };
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.inflate(R.menu.stage_remix_menu);
        popupMenu.show();
    }
    @Override
    protected void onPause() {
        // Stops playback whenever the screen leaves the foreground, including when a row opens the
        // player screen.
        super.onPause();
        if(player != null)
            player.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view named after this class on every resume.
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
