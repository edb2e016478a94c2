/*
 * Shows one remix post passed in as JSON, plays its audio and lets the user like it, open its
 * comments, its like list, a chat with the poster or the poster's picture full size. onCreate
 * decodes the post into data, binds the views, loads both images, wires the listeners, sends a
 * view-count request in the background and starts the player. A like is shown at once: the click
 * changes the count, like_asynctask posts the action through jsonPostRequest, and onPostExecute
 * either undoes the count or flips the liked flag and icon. The data object holds the counts and
 * liked flag that these UI-thread callbacks read and change, while the background work reads only
 * its id.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.ChangeBounds;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.RemixObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class StageRemixPlayerActivity extends AppCompatActivity {

    Context ctx;
    /**
     * The "init" preferences supply the current user_id, read with default "0" for every request
     * and for the like list.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    //========================================================
    static ImageLoader imageLoader;
    static ImageLoaderConfiguration config;
    /**
     * Artwork options; like the profile options below, they cache in memory and on disc and show a
     * default drawable while loading, on failure and for an empty URI.
     */
    static DisplayImageOptions imgDisplayOptions;
    static DisplayImageOptions imgDisplayOptions_profile;
    //================================
    RemixObject data;
    //================================
    public StageOrginalMPPlayer3 player;
    public  ImageView like;
    public  TextView like_count;
    public  CircularProgressView like_loading;
    public ImageView download;
    public TextView download_count;

    public ImageView comment;
    public TextView comment_count;

    public TextView user_name;
    public TextView music_name;
    public TextView desc;
    //======================================
    public ImageView  level_iv;

    public ImageView  user_image;
    public ImageView music_image;



    /**
     * Filled from R.string.webservice in onCreate; every request posts to this one URL, and the
     * num field picks the action.
     */
    String webservice="";


    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stage_remix_player_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");


            AppDef application = (AppDef) getApplication();
            mTracker = application.getDefaultTracker();
            // setSessionTimeout takes seconds, so a session ends after 300 seconds in the
            // background.
            mTracker.setSessionTimeout(300);
            mTracker.enableAutoActivityTracking(true);


        // Shared-element transitions exist only from Lollipop on; the bounds animate over 600 ms,
        // and any exception is dropped so the screen still opens without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ChangeBounds changeBounds = new ChangeBounds();
                changeBounds.setDuration(600);
                getWindow().setSharedElementEnterTransition(changeBounds);
            }
            catch (Exception ee)
            {

            }
        }

        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        Gson gson = new Gson();
        // The caller must put the post, serialized as JSON, under "data"; every later step reads
        // its fields from the decoded object.
        final String strObj = getIntent().getStringExtra("data");
        data = gson.fromJson(strObj, RemixObject.class);

        // The player is bound to the circular seek bar here but only started at the end of
        // onCreate, after the views and listeners are ready.
        player = new StageOrginalMPPlayer3((CircularSeekBar) findViewById(R.id.seek_bar), this);


        webservice = getString(R.string.webservice);

        user_name= (TextView)findViewById(R.id.user_name);
        music_name= (TextView)findViewById(R.id.music_name);
        desc= (TextView) findViewById(R.id.desc) ;
        level_iv=(ImageView)findViewById(R.id.level);

        user_image= (ImageView) findViewById(R.id.user_image) ;
        music_image= (ImageView) findViewById(R.id.music_image);


        download_count=(TextView)findViewById(R.id.download_count);
        download = (ImageView) findViewById(R.id.download);

        comment_count=(TextView)findViewById(R.id.comment_count);
        comment = (ImageView) findViewById(R.id.comment);

        like_count=(TextView)findViewById(R.id.like_count);
        like = (ImageView) findViewById(R.id.like);
        like_loading = (CircularProgressView)findViewById(R.id.like_loading);


        // comments_count is shown as sent, while the like and download counts go through get_k.
        comment_count.setText(data.comments_count );
        like_count.setText(MultiPlatformHelper.get_k(data.music_like_counter ));
        download_count.setText(MultiPlatformHelper.get_k(data.music_download_counter));



        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            Intent i = new Intent(ctx ,ChatActivity.class)
                    .putExtra("user_id", data.user_id);
            startActivity(i);
            }
        });


        // The first icon needs liked to be exactly "1", while the click and result handlers test
        // liked.trim().contains("1").
        if(data.liked.equals("1"))
        {
            like.setImageResource(R.drawable.like_icon_on);
        }
        else
        {
            like.setImageResource(R.drawable.like_icon);
        }



        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnFail(R.drawable.def_music1)
                .showImageOnLoading(R.drawable.def_music1)
                .showImageForEmptyUri(R.drawable.def_music1)
                .build();
        //=========================
        imgDisplayOptions_profile = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .build();
        //====================================
        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(41943040)
                .discCacheSize(104857600)
                .threadPoolSize(10)
                .build();



        // ImageLoader is a process-wide singleton, and it is initialized here with the config
        // built above each time this activity is created.
        imageLoader= ImageLoader.getInstance();
        imageLoader.init(config);

        // image2 fills the user picture with the profile defaults, and image1 fills the music
        // picture with the artwork defaults.
        imageLoader.displayImage( data.image2, user_image, imgDisplayOptions_profile);
        imageLoader.displayImage( data.image1, music_image, imgDisplayOptions);


        user_name.setText(data.user_name);
        music_name.setText(data.music_orginal_name);
        desc.setText(data.content);
        findViewById(R.id.image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Any exception from starting the image screen is dropped, so a tap never
                    // crashes this screen.
                    goto_image(data.image2 );
                }
                catch (Exception e)
                {

                }
            }
        });

        // get_level decides whether the level badge is shown or removed from the layout.
        if(MultiPlatformHelper.get_level(data.level ))
        {
            level_iv.setVisibility(View.VISIBLE);
        }
        else
        {
            level_iv.setVisibility(View.GONE);
        }
        //=================================
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // post_id is sent as a string, and the whole post is also sent as JSON under
                // "object"; if serializing fails, the comments screen still opens without it.
                Intent i=new Intent(ctx ,CommentListActivity.class)
                        .putExtra("post_id",""+data.id);
                try
                {
                    Gson gson = new Gson();
                    String temp_data = gson.toJson(data);
                    i.putExtra("object",temp_data );
                }
                catch (Exception e)
                {

                }
                ctx.startActivity(i);
            }
        });

        like.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v)
            {
                // The count changes before the server answers. The count falls back to 0 if it
                // won't parse. With liked "1" and count "5", num is 40 and 4 is shown; with liked
                // "0" and count "5", num is 12 and 6 is shown. The count never goes below 0. liked
                // itself is only flipped once the request succeeds.
                int temp = 0;
                try
                {
                    temp = Integer.valueOf(data.music_like_counter.trim());
                }
                catch (Exception e)
                {

                }
                int num= 0;
                if(data.liked.trim().contains("1"))
                {
                    num = 40;
                    --temp;
                    if(temp<0)
                    {
                        temp = 0;
                    }
                }
                else
                {
                    num = 12;
                    ++temp;
                }
                like_count.setText(MultiPlatformHelper.get_k( "" + temp));
                new like_asynctask(like_count, num).execute();
                // Stored after the task starts, but onPostExecute runs later on this same thread,
                // so it sees this new count when it has to undo it.
                data.music_like_counter = "" + temp;
            }

            @Override
            public void onDoubleClick(View v)
            {
                // A double tap opens the list of likers for this post, with the current user's id.
                Intent i = new Intent(ctx, LikeListActivity.class);
                i.putExtra("post_id", data.id);
                i.putExtra("user_id", sp.getString("user_id", "0"));
                ctx.startActivity(i);
            }
        });
        // View-count request with num 13; nothing is done with its answer.
        new download_counter_asynctask().execute();


        player.start(data.id, data.user_music_link, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item acts like back; the event is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //===========================================
    public void show_msg(String msg ,String color)
    {
        Snackbar msg_snack= Snackbar
                .make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);

        // Only "red" and "green" change the background; any other color keeps the default Snackbar
        // look.
        if(color.equals("red"))
        {
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx,R.color.color_error));
        }

        if(color.equals("green"))
        {
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx,R.color.color_green));
        }
        msg_snack.show();

    }

    //=====================================================
    //goto_image
    //==========================================
    public void goto_image(String link)
    {
        // The transition always starts from user_image under the name "image_tag", whatever link
        // is shown.
        Intent intent=new Intent(ctx,ShowImageActivity.class)
                .putExtra("pic", link);
        String image_tag="image_tag";
        View image_view=user_image;

            ActivityOptionsCompat options= ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create( image_view,image_tag));

            ActivityCompat.startActivity(this,intent, options.toBundle());
    }


    /**
     * Blocks until the server answers, so it must run off the main thread, as both AsyncTasks here
     * do. It posts num, post_id and user_id as a form and returns the cleaned body, or null on any
     * exception, including network errors.
     */
    public String jsonPostRequest(String num ,String id) {




        RequestBody formBody = null;

        // num: 12=like, 40=unlike, 13=update view
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", num);

        fb.add("post_id", id );

        fb.add("user_id", "" + sp.getString("user_id", "0"));


        formBody = fb.build();

        String s;
        try {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(webservice).post(formBody).build();
            Response response = client.newCall(request).execute();

            // Reads the whole body into one string before the quoted objects are rewritten.
            s = response.body().string();
            if(s != null )
            {
                s = convertStandardJSONString(s);
            }
        }
        catch (Exception e2) {

            s = null;
        }
        return  s;
    }

    /**
     * Rewrites the raw response before JSON parsing. Objects sent as quoted strings are unwrapped,
     * so "{...}", becomes {...}, and a closing }" becomes }.
     */
    public String convertStandardJSONString(String data_json) {
        // The helper runs first; the three replacements then remove any quote left next to a
        // brace. For example, "x":"{"b":1}" becomes "x":{"b":1}.
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }
    //=========================================================

    // background : like
    public class like_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 1 means no or empty response, 2 means the server sent result "false", and 4 means the
         * body wasn't valid JSON in the expected shape.
         */
        int error = 0;
        TextView tv;
        int num;

        public like_asynctask(TextView tv, int num) {

            this.tv = tv;
            this.num = num;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Success needs the body to be a JSON array in which no element has result "false"; an
            // empty array counts as success. An element with no "result" key throws JSONException,
            // so it ends as error 4.
            String temp = jsonPostRequest( "" + num , data.id);
            boolean alldata_inserted = false;
            if (temp == null) {
                error = 1;
                alldata_inserted = false;
            } else if (temp != null && !temp.trim().equals("")) {

                try {
                    alldata_inserted = true;
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {

                        if (jArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            alldata_inserted = false;
                            error = 2;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    alldata_inserted = false;
                    error = 4;
                }
            } else {

                error = 1;
                alldata_inserted = false;
            }
            return alldata_inserted;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The like icon is hidden while the request runs, so it can't be tapped again until
            // the result comes in.
            like_loading.setVisibility(View.VISIBLE);
            like.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            like_loading.setVisibility(View.GONE);
            like.setVisibility(View.VISIBLE);

            // On failure, the earlier change is undone from the stored count: an unlike (40) adds
            // one back and a like (12) takes one off, never below 0. A like that showed 6 shows 5
            // again.
            if (!result) {
                int temp = 0;
                try {
                    temp = Integer.valueOf(data.music_like_counter.trim());
                } catch (Exception e) {

                }
                if (num == 40) ++temp;
                if (num == 12) {--temp;if(temp<0){temp = 0;}}
                tv.setText(MultiPlatformHelper.get_k("" + temp));
                data.music_like_counter =  "" + temp;

            } else {
                // On success, only the liked flag and icon change; the count was already set by
                // the click.
                if (data.liked.trim().contains("1")) {
                    data.liked="0";
                } else {
                    data.liked="1";
                }
                if(data.liked.equals("1"))
                {
                    like.setImageResource(R.drawable.like_icon_on);
                }
                else
                {
                    like.setImageResource(R.drawable.like_icon);
                }
            }


        }
    }

    // background Asynctask: view counter update
    public class download_counter_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // The response is ignored, and the task always reports true.
            jsonPostRequest("13" ,data.id);
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }


    //=========================================================
    @Override
    protected void onPause() {
        // Playback stops whenever the activity leaves the foreground; onResume does not start it
        // again.
        super.onPause();
        if (player != null) {
            player.stop();
        }
    }

    //====================================================
    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker != null) {
            // The screen view is reported under the simple class name each time the activity
            // resumes.
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    //========================================================

}
