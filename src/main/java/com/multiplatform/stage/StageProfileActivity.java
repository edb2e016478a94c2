/*
 * Shows a user's profile header above a paged list of that user's posts, either for the signed-in
 * user (the my_profile extra, which defaults to true) or for another user named by the user_id
 * extra. onCreate builds the views and listeners, then starts profile_asynctask with index "0".
 * That task posts to the web service off the UI thread and parses the JSON array into header
 * strings and RemixObject rows. On the UI thread it merges the rows into mlist and its draft and
 * publish splits, then calls set_data to fill the header. The shared refreshing flag, set in
 * onPreExecute and cleared in onPostExecute, keeps a second load from starting while one runs. The
 * filter popup chooses which list the adapter shows, and like_profile_asynctask toggles the liked
 * state of another user's profile.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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

public class StageProfileActivity extends AppCompatActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    View loading;
    /**
     * True from a profile load's onPreExecute until its onPostExecute. The filter button, error
     * retry, swipe refresh and onResume all check it, so they never start a load or swap lists
     * while one is running.
     */
    boolean refreshing = false;
    ListView listview;
    /**
     * mlist holds every loaded post in server order, and mlist_draft and mlist_publish split those
     * same RemixObject instances by post_status. adapter.mList points at one of the three.
     */
    LinkedList<RemixObject> mlist ,mlist_draft,mlist_publish;

    TextView error_msg;
    StageRemixAdapter adapter;

    SwipyRefreshLayout refresh_layout ;

    /**
     * Sent as the num field of every profile load. The bottom-swipe handler pages by the last post
     * id when this is "14", otherwise by the current row count.
     */
    String num = "7";
    public StageOrginalMPPlayer3 player;

    public TextView user_name,like_count,point_tv,status;

    public ImageView user_image,level_iv,like;

    /**
     * The server's flag for whether the signed-in user likes this profile; "1" shows the filled
     * icon. This field and the strings below are written by profile_asynctask and read by
     * set_data.
     */
    String liked = "0";
    String name_str = "";
    String likers_str = "";
    String status_str = "";
    String image_str = "";
    String level_str = "0";

    /**
     * Progress view that takes the like icon's place while a like request runs.
     */
    View like_loading;

    public Tracker mTracker ;

    /**
     * Static and shared by every instance of this screen; each onCreate reassigns the options and
     * config and calls init on the shared loader again.
     */
    static DisplayImageOptions imgDisplayOptions;
    static ImageLoader imageLoader;
    static ImageLoaderConfiguration config ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_profile_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        // The application object supplies the analytics tracker; onResume uses it to send a screen
        // view.
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        ctx = this;

        // The "init" preferences hold the signed-in user's id, name, image and level, plus the
        // change_profile flag that onResume checks.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        webservice = getString(R.string.webservice);
        listview = (ListView)findViewById(R.id.listview);

        mlist = new LinkedList<>();
        mlist_draft = new LinkedList<>();
        mlist_publish= new LinkedList<>();

        // player is still null at this point. It is assigned to adapter.player once the player has
        // been built further down.
        adapter = new StageRemixAdapter(mlist,player,ctx,"profile"){

        };

        loading = findViewById(R.id.loading);
        error_msg = (TextView)findViewById(R.id.error_msg);

        refresh_layout = (SwipyRefreshLayout)findViewById(R.id.swipyrefreshlayout);

        // Because the extra defaults to true, an intent without my_profile shows the signed-in
        // user's own profile. Only the own profile keeps the filter button.
        if (getIntent().getBooleanExtra("my_profile",true)) {
            ((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.profile)+" : "+getString(R.string.timeliane_all));
        }else{
            findViewById(R.id.filter_btn).setVisibility(View.GONE);
        }



        // Profile pictures show def_profile while loading, on failure and for an empty URI, and
        // are cached in memory and on disc.
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(41943040) // 40 MB
                .discCacheSize(104857600) // 100 MB
                .threadPoolSize(10)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


        LayoutInflater inflater = getLayoutInflater();
        // The header is added as a non-selectable row, so it sits at list position 0 and every
        // adapter row is shifted down by one.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.row_stage_timeline, listview, false);
        listview.addHeaderView(header, null, false);

        listview.setAdapter(adapter);

        // The player drives the seek bar, and onPause stops it.
        player = new StageOrginalMPPlayer3((CircularSeekBar) findViewById(R.id.seek_bar), this);
        adapter.player = player;


        user_name = (TextView)header.findViewById(R.id.user_name);
        status = (TextView)header.findViewById(R.id.status);
        point_tv = (TextView)header.findViewById(R.id.point_tv);
        like_count = (TextView)header.findViewById(R.id.like_count);
        user_image = (ImageView)header.findViewById(R.id.user_image);
        level_iv = (ImageView)header.findViewById(R.id.level);
        like = (ImageView)header.findViewById(R.id.like);
        like_loading = header.findViewById(R.id.like_loading);

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        user_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own profile opens the cached preference image, while another user's profile
                // opens image_str from the last load. A null or empty link does nothing.
                String link;

                if (getIntent().getBooleanExtra("my_profile",true)) {
                    link= sp.getString("image","");
                }else{
                    link= image_str;
                }

                if(link!=null && !link.equals(""))
                    goto_image(link);
            }
        });

        // On the own profile the header is filled at once from cached preferences, and set_data
        // replaces these values when the network load ends.
        if (getIntent().getBooleanExtra("my_profile",true)) {

            // level_iv is shown only when MultiPlatformHelper.get_level returns true for the
            // cached level string, which defaults to "0".
            if (MultiPlatformHelper.get_level(sp.getString("level","0"))) {
                level_iv.setVisibility(View.VISIBLE);
            } else {
                level_iv.setVisibility(View.GONE);
            }

            user_name.setText(sp.getString("view_name",""));

            imageLoader.displayImage(sp.getString("image",""), user_image, imgDisplayOptions);

        }

        header.findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, ProfileActivity.class);
                startActivity(i);
            }
        });

        header.findViewById(R.id.chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat opens with the viewed profile's user_id extra passed on unchanged.
                Intent i = new Intent(ctx, ChatActivity.class).putExtra("user_id", getIntent().getStringExtra("user_id"));
                startActivity(i);
            }
        });


        // On another user's profile the settings button gives way to the chat button.
        if (!getIntent().getBooleanExtra("my_profile",true)) {
            header.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            header.findViewById(R.id.chat_btn).setVisibility(View.VISIBLE);
        }


        // The popup is not offered during a load, so the lists can't be swapped while
        // onPostExecute is rebuilding them.
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    show_dialog_filter();
                }
            }
        });


        // On the own profile this opens the like list for the own id with post_id "0". On another
        // user's profile it sends a like request: 1002 when liked contains "1", otherwise 1001.
        // The icon flips only after the request succeeds.
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getIntent().getBooleanExtra("my_profile",true)) {
                    Intent i = new Intent(ctx, LikeListActivity.class).putExtra("num", 800);
                    i.putExtra("post_id", "0");
                    i.putExtra("user_id", sp.getString("user_id", "0"));
                    startActivity(i);
                }else{

                    if (liked.trim().contains("1")) {
                        new like_profile_asynctask(1002).execute();
                    } else {
                        new like_profile_asynctask(1001).execute();
                    }

                }

            }
        });

        // Both branches open the same like list and differ only in the user id: the signed-in id
        // from preferences, or the viewed user's id from the extra.
        like_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (getIntent().getBooleanExtra("my_profile",true)) {

                    Intent i = new Intent(ctx, LikeListActivity.class).putExtra("num", 800);
                    i.putExtra("post_id", "0");
                    i.putExtra("user_id", sp.getString("user_id", "0"));
                    startActivity(i);

                }else{

                    Intent i = new Intent(ctx, LikeListActivity.class).putExtra("num", 800);
                    i.putExtra("post_id", "0");
                    i.putExtra("user_id", getIntent().getStringExtra("user_id"));
                    startActivity(i);
                }

            }
        });

        // The error view starts hidden and doubles as a retry button that reloads from the first
        // page.
        error_msg.setVisibility(View.GONE);
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new profile_asynctask("0").execute();
                }
            }
        });


        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // Pulling down from the top reloads from index "0", which clears the rows
                    // first.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new profile_asynctask("0").execute();
                    } else {
                        // Pulling up requests the next page. With num "7" and 20 rows loaded, the
                        // request sends "20". With num "14" it sends the last post's id. An empty
                        // list sends "0" in both cases, which the task treats as a fresh load.
                        String temp = "0";
                        if (num.equals("14")) {
                            if(mlist.size()-1>=0){
                                temp = mlist.get(mlist.size()-1).id;
                            }
                        } else {
                            temp = "" + mlist.size();
                        }
                        new profile_asynctask(temp).execute();
                    }
                }
            }
        });


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Subtracts the header row and ignores any position outside the shown list.
                if (position - 1 >= 0 && (position - 1) < adapter.mList.size()) {
                    // The index is into adapter.mList, which may be the draft or publish list
                    // rather than mlist.
                    animateIntent(position - 1, view);
                }
            }
        });


        // First load, starting from the top.
        new profile_asynctask("0").execute();
    }



    /**
     * Opens ShowImageActivity with the link as the pic extra, using a scene transition that pairs
     * user_image with the transition name "image_tag".
     */
    public void goto_image(String link){
        Intent intent = new Intent(ctx, ShowImageActivity.class).putExtra("pic",link);
        String image_tag = "image_tag";
        View image_view =  user_image;
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,Pair.create(image_view, image_tag));
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }


    /**
     * Serializes the chosen RemixObject to JSON with Gson for the data extra. The row's image_cnt
     * and action_cnt2 views are animated into the player screen as shared elements.
     */
    public void animateIntent(int position,View row_view) {

        Gson gson = new Gson();
        Intent intent = new Intent(ctx, StageRemixPlayerActivity.class).putExtra("data", gson.toJson(adapter.mList.get(position)));
        String action_tag = "action_tag";
        String image_tag = "image_tag";

        View image_view =  row_view.findViewById(R.id.image_cnt);
        View action_view = row_view.findViewById(R.id.action_cnt2);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,Pair.create(image_view, image_tag), Pair.create(action_view, action_tag));
        ActivityCompat.startActivity(this, intent, options.toBundle());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocking POST used by the like task, so it must run off the UI thread. It sends num, the
     * viewed user_id extra and the signed-in id as user_id_cr. It returns the body after
     * convertStandardJSONString, or null on any exception; the caller treats null as error 1.
     */
    public String jsonPostRequest(String num) {

        RequestBody formBody;
        FormBody.Builder fb = new FormBody.Builder();

        fb.add("num",num);
        fb.add("user_id", getIntent().getStringExtra("user_id"));
        fb.add("user_id_cr", "" + sp.getString("user_id", "0"));
        formBody = fb.build();

        String s;
        try {
            // A new client is built for each call.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();

            s = response.body().string();

            if (s != null) {
                s = convertStandardJSONString(s);
            }
        } catch (Exception e) {
            s = null;
        }

        return s;
    }


    /**
     * Copies the strings from the last profile load into the header. The like icon is set only on
     * another user's profile, since the own profile's like button opens a list instead. For
     * example, level_str "120" shows as "120 " followed by the point label.
     */
    public void set_data(){


        if(!getIntent().getBooleanExtra("my_profile",true)){
            if(liked.equals("1")){
                like.setImageResource(R.drawable.like_icon_on);
            }else{
                like.setImageResource(R.drawable.like_icon);
            }
        }


        status.setText(status_str);
        user_name.setText(name_str);
        like_count.setText(likers_str +" "+getString(R.string.person));
        imageLoader.displayImage(image_str, user_image, imgDisplayOptions);



        if(MultiPlatformHelper.get_level(level_str)){
            level_iv.setVisibility(View.VISIBLE);
        } else {
            level_iv.setVisibility(View.GONE);
        }

        point_tv.setText(level_str +" "+getString(R.string.point));


    }

    /**
     * The same blocking POST as jsonPostRequest, with id also sent twice, as id_num and post_id.
     * profile_asynctask passes its page index here: "0", a row count or a post id.
     */
    public String postRequest(String num,String id) {


        RequestBody formBody;
        FormBody.Builder fb = new FormBody.Builder();


        fb.add("num",num);
        fb.add("user_id", getIntent().getStringExtra("user_id"));
        fb.add("user_id_cr", sp.getString("user_id","0"));
        fb.add("id_num", id);
        fb.add("post_id", id);

        formBody = fb.build();

        String s = null;

        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            s = response.body().string();

            if (s != null) {
                s = convertStandardJSONString(s);
            }

        } catch (Exception e) {
            s = null;
        }


        return s;


    }

    /**
     * Unwraps JSON objects that arrive quoted as strings, e.g. "{"a":1}", becomes {"a":1}, so the
     * result parses as one nested array. Other escapes are left to the parser.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }


    /**
     * Shows the centred error view, which is used when the list is empty and which also retries
     * the load when tapped.
     */
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    /**
     * Sets the error view's text without making it visible and shows a long Snackbar on the
     * toolbar. Only "red" and "green" change its background; any other value keeps the default.
     */
    public void show_msg(String msg, String color) {

        error_msg.setText(msg);

        Snackbar msg_snack = Snackbar.make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG).setAction("Action", null);

        if (color.equals("red")) {
            msg_snack.getView().setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.color_error));
        }

        if (color.equals("green")) {
            msg_snack.getView().setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.color_green));
        }
        msg_snack.show();
    }

    /**
     * Hides any earlier error so it does not show together with the spinner.
     */
    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    public void dismiss_loading() {
        loading.setVisibility(View.GONE);
    }


    /**
     * Each item points adapter.mList at one of the three lists and puts the item's title in the
     * heading. Nothing is copied, because the lists share the same objects. An unmatched item only
     * triggers a redraw.
     */
    public void show_dialog_filter() {

        ContextThemeWrapper ctw = new ContextThemeWrapper(ctx,
                R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(ctw, findViewById(R.id.filter_btn));

        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.all) {
                    try {
                        adapter.mList = mlist;
                        ((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.profile)+" : "+item.getTitle());
                    } catch (Exception e) {
                    }
                }else if (item.getItemId() == R.id.draft) {
                    try {
                        adapter.mList = mlist_draft;
                        ((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.profile)+" : "+item.getTitle());
                    } catch (Exception e) {
                    }
                }else if (item.getItemId() == R.id.publish) {
                    try {
                        adapter.mList = mlist_publish;
                        ((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.profile)+" : "+item.getTitle());
                    } catch (Exception e) {
                    }
                }

                adapter.notifyDataSetChanged();
                return true;
            }
        };

        popupMenu.setOnMenuItemClickListener(listener);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.profile_actionbar, popupMenu.getMenu());
        popupMenu.show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A change_profile flag left in preferences forces a reload from the top. The flag is then
        // cleared with a synchronous commit, so the reload happens once.
        if (!refreshing && sp!=null && sp.getBoolean("change_profile", false)) {
            new profile_asynctask("0").execute();
            spe.putBoolean("change_profile", false).commit();
        }

        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }


    @Override
    protected void onPause() {

        super.onPause();

        // Stops playback whenever the screen leaves the foreground.
        if (player != null) {
            player.stop();
        }

    }



    /**
     * Sends the like or unlike request built from num (1001 or 1002 from the like click). error
     * becomes 1 for a null or blank response, 2 when any element reports result "false", and 4 for
     * unparseable JSON. onPostExecute only looks at the returned boolean.
     */
    public class like_profile_asynctask extends AsyncTask<Boolean,Boolean,Boolean>{

        int error = 0;

        int num;



        public like_profile_asynctask(int num){
            this.num = num;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {



            String temp = jsonPostRequest(""+num);

            if(temp==null){


                error = 1;
                return false;
            }     else {

                if (temp != null && !temp.trim().equals("")) {

                    try {

                        JSONArray jArray = new JSONArray(temp);

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject json_obj = jArray.getJSONObject(i);

                            // Every element is checked, and the first "false" ends the task as a
                            // failure.
                            if (json_obj.getString("result").trim().equals("false")) {
                                error = 2;
                                return false;
                            }

                        }


                    } catch (JSONException e) {
                        error = 4;


                        return false;
                    }


                } else {
                    error = 1;
                    return false;
                }

            }


            // A response whose elements never report "false" counts as success, and so does an
            // empty array "[]".
            return true;



        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner replaces the icon until the request ends.
            like_loading.setVisibility(View.VISIBLE);
            like.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            like_loading.setVisibility(View.GONE);
            like.setVisibility(View.VISIBLE);

            // On success liked flips between "1" and "0" and the icon follows it. On failure the
            // icon keeps its old state and no message is shown.
            if(result){

                if(liked.trim().contains("1")){
                    liked = "0";
                }else{
                    liked = "1";
                }

                if(liked.equals("1")){
                    like.setImageResource(R.drawable.like_icon_on);
                }else{
                    like.setImageResource(R.drawable.like_icon);
                }
            }



        }
    }




    /**
     * Loads one page of the profile. index is "0" for a fresh load, otherwise a row count or the
     * last post id. Rows are parsed into temp_array off the UI thread and merged into the shared
     * lists only in onPostExecute. error becomes 1 for a null or blank response, 2 for result
     * "false" or a missing singer array, and 3 for unparseable JSON.
     */
    public class profile_asynctask extends AsyncTask<Boolean,Boolean,Boolean>{

        String index = "0";
        LinkedList<RemixObject> temp_array;
        int error = 0;

        public profile_asynctask(String id){
            index = id;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {



            // Uses the activity's num field together with this task's index.
            String temp = postRequest(num,index);

            if(temp==null){

                error = 1;
                return false;
            }

            else {


                temp_array = new LinkedList<>();


                if (temp != null && !temp.trim().equals("")) {

                    try {

                        JSONArray jArray = new JSONArray(temp);

                        // Each element overwrites the header strings, so the last element's values
                        // win.
                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject json_obj = jArray.getJSONObject(i);

                            String temp_result = json_obj.getString("result");

                            if (temp_result.trim().equals("false")) {
                                error = 2;

                                return false;
                            }


                            // The keys are read in order. If a later key is missing, the earlier
                            // fields keep their new values and the rest keep their old ones.
                            try{
                                likers_str = json_obj.getString("profile_like_app");
                                level_str = json_obj.getString("music_type_price");
                                status_str = json_obj.getString("status_app");
                                name_str = json_obj.getString("view_name_app");
                                image_str = json_obj.getString("image_user_app");
                            }catch (Exception e){}

                            try{
                                liked = json_obj.getString("user_liked_profile");

                            }catch (Exception e){}

                            // A missing music_type_price key here reaches the outer catch and ends
                            // the load as error 3.
                            spe.putString("level",json_obj.getString("music_type_price")).commit();

                            try{
                                // Only the own profile caches these values for the next onCreate.
                                // Each commit is synchronous on this background thread, and a
                                // missing key skips the keys after it.
                                if (getIntent().getBooleanExtra("my_profile",true)) {

                                    spe.putString("view_name", json_obj.getString("view_name_app").trim()).commit();
                                    spe.putString("status", json_obj.getString("status_app").trim()).commit();
                                    spe.putString("birthday", json_obj.getString("birthday_app").trim()).commit();
                                    spe.putString("gender", json_obj.getString("gender_app").trim()).commit();
                                    spe.putString("first_name", json_obj.getString("first_name_app").trim()).commit();
                                    spe.putString("image", json_obj.getString("image_user_app").trim()).commit();

                                }
                            }catch (Exception e){}


                            JSONArray jArray2 = null;

                            try{
                                jArray2 = json_obj.getJSONArray("singer");
                            }catch (Exception e){}

                            // A response without a post array counts as "no posts" (error 2).
                            // onPostExecute empties the lists, on the UI thread, for a first page.
                            if(jArray2==null){

                                error = 2;
                                return false;
                            }

                            // A post missing any key is dropped by the inner catch, while the
                            // other posts still load.
                            for (int j = 0; j < jArray2.length(); j++) {

                                try {

                                    RemixObject obj = new RemixObject();

                                    JSONObject oneObject = jArray2.getJSONObject(j);

                                    obj.id = oneObject.getString("post_id");
                                    obj.title = oneObject.getString("title");
                                    // A line break or tab left escaped as "\\n", "\\r" or "\\t"
                                    // becomes the character itself.
                                    obj.content = oneObject.getString("content").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
                                    obj.post_status = oneObject.getString("post_status");
                                    obj.comments_count = oneObject.getString("comments_count");
                                    obj.music_download_counter = oneObject.getString("music_download_counter");
                                    obj.music_like_counter = oneObject.getString("music_like_counter");
                                    obj.date_upload = oneObject.getString("date_upload");

                                    obj.user_music_link = oneObject.getString("user_music_link");
                                    obj.image1 = oneObject.getString("image1");
                                    obj.image2 = oneObject.getString("image2");
                                    // The row's user_id comes from the screen's own profile
                                    // choice, not from the response.
                                    if (getIntent().getBooleanExtra("my_profile",true)) {
                                        obj.user_id = sp.getString("user_id", "0");
                                    }else{
                                        obj.user_id = getIntent().getStringExtra("user_id");
                                    }

                                    obj.level = oneObject.getString("music_type_price");
                                    obj.user_name = oneObject.getString("user_name");
                                    obj.music_orginal_name = oneObject.getString("music_orginal_name");
                                    obj.thumbnail = oneObject.getString("thumbnail");
                                    obj.liked = oneObject.getString("user_liked");

                                    temp_array.add(obj);

                                } catch (Exception e) {
                                }

                            }
                        }


                    } catch (JSONException e) {
                        // The header fields already parsed before the error are kept, but no rows
                        // are merged.
                        error = 3;


                        return false;
                    }


                } else {
                    // A blank body is treated like a failed connection.
                    error = 1;
                    return false;
                }

            }


            return true;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set first, so the listeners that check it refuse a second load from now on.
            refreshing = true;

            // Index "0" means a fresh load from the top. The rows are cleared before the request
            // so stale posts are not shown while it runs. The draft and publish lists are only
            // cleared once the load ends.
            if(index.equals("0")){
                mlist.clear();
                adapter.mList = mlist;
                adapter.notifyDataSetChanged();
            }

            // The full-screen spinner appears only when no rows are shown; paging relies on the
            // swipe indicator instead.
            if(mlist.size()==0){
                show_loading();
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the busy state and both progress indicators whatever the outcome.
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);

            if(error==1){

                // With rows already shown they stay visible and the error goes to a red Snackbar;
                // on an empty list the tappable error view is shown.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                } else {
                    show_msg(getString(R.string.connection_error), "red");
                }

            }else if(error==3){

                // A parse error is only reported when nothing is on screen.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }


            }else if(error==2){

                // On a first page this clears all three lists and still fills the header from the
                // profile fields parsed before the singer array was found missing. On a later page
                // nothing changes, so paging simply stops adding rows.
                if(index.equals("0")) {
                    if (getIntent().getBooleanExtra("my_profile",true)) {
                        show_msg(getString(R.string.my_timeline_no_post));
                    }else{
                        show_msg(getString(R.string.time_line_no_data));
                    }
                    mlist.clear();
                    mlist_draft.clear();
                    mlist_publish.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                    set_data();
                }

            }else if(error==0){

                // A fresh load empties the lists again here, because the draft and publish lists
                // were left untouched in onPreExecute.
                if(index.equals("0")) {
                    mlist.clear();
                    mlist_publish.clear();
                    mlist_draft.clear();
                }

                for (int i = 0; i < temp_array.size(); i++) {
                    mlist.add(temp_array.get(i));
                    // A status containing "draft" goes to the draft list; a null or any other
                    // status goes to publish. For example, 7 posts with 2 drafts give mlist 7,
                    // draft 2, publish 5.
                    if(temp_array.get(i).post_status!=null && temp_array.get(i).post_status.contains("draft")){
                        mlist_draft.add(temp_array.get(i));
                    }else{
                        mlist_publish.add(temp_array.get(i));
                    }
                }


                    // After any successful load the adapter shows the full list again, whatever
                    // filter was chosen.
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                    if (mlist.size() == 0) {

                        if (getIntent().getBooleanExtra("my_profile",true)) {
                            show_msg(getString(R.string.my_timeline_no_post));
                        }else{
                            show_msg(getString(R.string.time_line_no_data));
                        }

                    }


                    set_data();
            }

            // Redraws once more for the error branches, which may not have notified the adapter
            // themselves.
            adapter.notifyDataSetChanged();




        }
    }



}
