/*
 * Shows one track passed as JSON in the "data" intent extra and hands its low-quality link to the
 * player. When the mic button is pressed, it posts to the webservice to ask whether the user may
 * record the track. If the answer is "true", it downloads the lyrics and then the mp3 into a
 * "Stage" folder under the app's external files directory. Both downloads share one listener,
 * which tells them apart by task tag and starts the mp3 once the lyrics finish. When the mp3 is
 * done, the start button opens RecordSettingActivity, and pausing the activity stops the player
 * and pauses all downloads.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.ChangeBounds;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.MusicObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FilenameFilter;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageDownloadActivity extends AppCompatActivity {

    Context ctx;
    /**
     * Filled from a string resource in onCreate; jsonPostRequest posts every request to this URL.
     */
    String webservice="";
    SharedPreferences.Editor spe;
    SharedPreferences sp;
    public StageOrginalMPPlayer3 player;
    public TextView cat_name,music_name,special_text,progress_tv;
    public ImageView music_image;
    ProgressBar progress;
    MusicObject data;
    View download_cnt,mic_cnt,start_btn,cancel_btn,mic_btn;

    //download
    String lyric_path="",lyric_link="",music_link="",music_path="",directory="";
    /**
     * One listener serves both downloads: the lyrics task is tagged data.id+"*l" and the mp3 task
     * is tagged data.id, so every callback branches on the tag.
     */
    FileDownloadLargeFileListener listener;
    /**
     * Set only when the mp3 task reports progress; completed() applies the licence once and resets
     * it, so an mp3 task that completes without reporting progress here never gets set_licence.
     */
    boolean set_mp3_licence=false;

    public Tracker mTracker;
    /**
     * These are static, so each onCreate rebuilds the options and configuration and calls init on
     * the shared ImageLoader again.
     */
    static DisplayImageOptions imgDisplayOptions;
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_download_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // The shared-element transition exists only from API 21; any exception while setting it is
        // ignored and the activity opens without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                ChangeBounds ts=new ChangeBounds();
                ts.setDuration(600);
                getWindow().setSharedElementEnterTransition(ts);
            }catch (Exception e){


            }
        }
        AppDef application=(AppDef) getApplication();
        mTracker=application.getDefaultTracker();
        // The session timeout is given in seconds: 5*60 = 300.
        mTracker.setSessionTimeout(5*60);//5 min
        mTracker.enableAutoActivityTracking(true);
        ctx=this;
        sp=getSharedPreferences("init", MODE_PRIVATE);
        spe=sp.edit();

        // The rest of onCreate dereferences data and its fields without checks, so the extra must
        // hold a complete MusicObject.
        Gson gson = new Gson();
        String strObj = getIntent().getStringExtra("data");
        data = gson.fromJson(strObj, MusicObject.class);


        player=new StageOrginalMPPlayer3((CircularSeekBar)findViewById(R.id.seek_bar),StageDownloadActivity.this);
        webservice=getString(R.string.webservice);
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });

        cat_name=(TextView)findViewById(R.id.cat_name);
        music_name=(TextView)findViewById(R.id.music_name);
        special_text=(TextView)findViewById(R.id.special_txt);
        music_image=(ImageView)findViewById(R.id.image);
        progress_tv=(TextView)findViewById(R.id.progress_tv);
        progress=(ProgressBar)findViewById(R.id.download_progress);
        progress.setProgressDrawable(ContextCompat.getDrawable(ctx, R.drawable.progress_drawable));
        progress.setMax(100);
        progress.setProgress(0);
        mic_cnt=findViewById(R.id.mic_cnt);
        download_cnt=findViewById(R.id.download_cnt);
        start_btn=findViewById(R.id.start_btn);
        cancel_btn=findViewById(R.id.cancel_btn);
        mic_btn=findViewById(R.id.mic_btn);
        // Local paths use the trimmed id, e.g. id " 42 " gives Stage/42.lmp and Stage/42.mp3. Only
        // spaces are escaped in the links, e.g. "my song.mp3" becomes "my%20song.mp3".
        directory=getExternalFilesDir(null)+File.separator+"Stage";
        lyric_path=directory+"/"+data.id.trim()+".lmp";
        lyric_link=data.music_text_link.replace(" ","%20");
        music_link=data.music_high_link.replace(" ","%20");
        music_path=directory+"/"+data.id.trim()+".mp3";
        cat_name.setText(data.category_name);
        music_name.setText(data.singer_name +"   "+data.title);

        // active "1" wins over the price. For example, active "0" with point "0" shows the free
        // text, and active "0" with point "15" shows "15 " followed by the point text.
        if(data.active.trim().equals("1")){
            special_text.setText(ctx.getString(R.string.purchased));
        }
        else if(data.point.trim().equals("0")){
            special_text.setText(ctx.getString(R.string.free));
        }
        else{
            special_text.setText(data.point+" "+ctx.getString(R.string.point));
        }
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });
            // The def_music1 drawable is shown while loading, on failure and for an empty URI. The
            // memory cache is 40 MiB (41,943,040 bytes) and the disc cache is 100 MiB, loaded on
            // 10 threads.
            imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .imageScaleType(ImageScaleType.NONE).showImageOnFail(R.drawable.def_music1).showImageOnLoading(R.drawable.def_music1)
                    .showImageForEmptyUri(R.drawable.def_music1).build();
            config = new ImageLoaderConfiguration.Builder(ctx).memoryCacheSize(40 * 1024 * 1024)
                    .discCacheSize(100 * 1024 * 1024).threadPoolSize(10).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        imageLoader.displayImage(data.image1,music_image, imgDisplayOptions);
        player.start(data.id,data.music_low_link,0);

        mic_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloading never starts directly; the permission request in asynctask decides
                // whether it begins.
                new asynctask().execute();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This pauses every FileDownloader task, not just this track's, and shows the mic
                // panel again; the paused callback then also fires.
                FileDownloader.getImpl().pauseAll();
                mic_cnt.setVisibility(View.VISIBLE);download_cnt.setVisibility(View.GONE);
            }
        });
        start_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The track details travel as separate extras, and finish() removes this screen so
                // back does not return to it.
                Intent i= new Intent(ctx,RecordSettingActivity.class).putExtra("id", data.id);
                i.putExtra("singer_name", data.singer_name);
                i.putExtra("name", data.title);
                i.putExtra("cat", data.category_name);
                i.putExtra("image", data.image1);
                startActivity(i);
                finish();

            }
        });

        // download: lyrics first, then the mp3
        listener=new FileDownloadLargeFileListener() {
            @Override
            protected void pending(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {


            }
            @Override
            protected void progress(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                // Only the mp3 task moves the bar; the lyrics task's progress is ignored. Example:
                // 1,572,864 of 5,242,880 bytes gives 0.3 * 100 = 30.
                if(baseDownloadTask.getTag().toString().equals(data.id)){
                    set_mp3_licence=true;
                    int progress_num=(int)((soFarBytes/(double)totalBytes) * 100);
                    progress.setProgress(progress_num);
                    progress_tv.setText(progress_num+"%   "+getString(R.string.download_running));
                }
             }
            @Override
            protected void paused(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                // This also runs for pauses caused by cancel, onPause and error, since each of
                // them calls pauseAll.
                Toast.makeText(ctx,getString(R.string.download_pause),Toast.LENGTH_SHORT).show();
                mic_cnt.setVisibility(View.VISIBLE);download_cnt.setVisibility(View.GONE);
            }
            @Override
            protected void completed(BaseDownloadTask baseDownloadTask) {
                    // The lyrics finishing starts the mp3 with the same listener; false tells
                    // FileDownloader that music_path is a file path, not a directory.
                    if(baseDownloadTask.getTag().toString().equals(data.id+"*l")){
                        FileDownloader.getImpl().create(music_link)
                                .setPath(music_path, false)
                                .setTag(data.id)
                                .setListener(listener)
                                .setCallbackProgressTimes(300)
                                .start();
                    }
                    else if(baseDownloadTask.getTag().toString().equals(data.id)){
                        // The licence is applied before the start button appears, so recording can
                        // only be opened after set_licence has run on the file.
                        if(set_mp3_licence){
                            MultiPlatformHelper.set_licence(music_path, data.id);
                            set_mp3_licence=false;
                        }
                        start_btn.setVisibility(View.VISIBLE);
                        progress.setProgress(100);
                        progress_tv.setText(getString(R.string.download_complete));
                    }

            }
            @Override
            protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                // A red snackbar is shown, then every download is paused and the UI goes back to
                // the mic panel.
                show_msg(getString(R.string.programm_error),"red");
                FileDownloader.getImpl().pauseAll();
                mic_cnt.setVisibility(View.VISIBLE);download_cnt.setVisibility(View.GONE);
            }
            @Override
            protected void warn(BaseDownloadTask baseDownloadTask) {


            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home item acts like the back key; the superclass is still called
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only "red" and "green" change the background; any other color keeps the default Snackbar
     * look.
     */
    public void show_msg(String msg,String color){
        Snackbar msg_snack=Snackbar.make(findViewById(R.id.toolbar),msg, Snackbar.LENGTH_LONG)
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
     * The request runs synchronously, so it must be called off the main thread, as asynctask does.
     * It posts num, post_id and user_id, where user_id falls back to "0". Any exception, network
     * or parsing, makes it return null.
     */
    public String jsonPostRequest(String num,String id){
        String jsonstring;

        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num",num);
        fb.add("post_id",id);

        fb.add("user_id",""+sp.getString("user_id","0"));

        RequestBody formBody = fb.build();

        try {
            OkHttpClient client= new OkHttpClient();
            Request request= new Request.Builder().url(webservice).post(formBody).build();
            Response response=client.newCall(request).execute();
            jsonstring=response.body().string();
            if(jsonstring!=null){ jsonstring=convertStandardJSONString(jsonstring);}
        } catch (Exception e) {
            jsonstring=null;
        }

        return jsonstring;
    }

    /**
     * Strips the quotes around embedded objects, e.g. the text ["{"result":"true"}"] becomes
     * [{"result":"true"}], so JSONArray can read the objects as objects.
     */
    public String convertStandardJSONString(String data_json){
        data_json = data_json.replace("\\","/");
        data_json = data_json.replace("\\","");
        data_json = data_json.replace("\"{","{");
        data_json = data_json.replace("}\",","},");
        data_json = data_json.replace("}\"","}");
        return data_json;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the player and pausing downloads here means leaving the screen halts a running
        // download, and the paused callback restores the mic panel.
        if(player!=null) player.stop();
        FileDownloader.getImpl().pauseAll();
    }
    /**
     * Deletes the files in folder_path whose names end with file_ext, and prints the result for
     * each one. It does nothing if the folder is missing or nothing matches, and exceptions are
     * swallowed.
     */
    public void deleteFile(String folder_path,String file_ext) {
        FilenameFilter filter=new GenericExtFilter(file_ext);
        File folder = new File(folder_path);

        if ( folder.exists() ){
            String[] filenames;
            try{
                filenames = folder.list(filter);
                if(filenames.length==0) return;
                for (String filename : filenames) {
                    String file_delete = new StringBuffer(folder_path)
                            .append(File.separator).append(filename).toString();
                    File ft = new File(file_delete);
                    boolean deleted = ft.delete();
                    System.out.println("file : " + file_delete + " is deleted : " + deleted);
                }
            }catch (Exception e){}
        }
    }

    /**
     * Sets error to 0 when allowed, to 1 when there is no usable response, and to 2 when the
     * server refuses or its JSON cannot be read. onPostExecute acts on this field, not on the
     * returned Boolean.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error=0;

        @Override
        protected Boolean doInBackground(Boolean... params) {

            String temp=jsonPostRequest("2501",data.id);
            // A null response (request failure) and an empty one are both counted as connection
            // errors.
            if(temp==null){
                error=1;
                return false;
            }else if(temp.equals("")){
                error=1;
                return false;
            }else if(temp!=null && !temp.trim().equals("")){

                try {
                    JSONArray jsonarray = new JSONArray(temp);
                    // The expected reply is an array whose first object has "result"; any other
                    // shape throws JSONException and counts as a refusal.
                    JSONObject jsonobject = jsonarray.getJSONObject(0);
                    temp = jsonobject.getString("result");

                    if(temp.trim().equals("true")){
                        error=0;
                        return true;
                    }
                    else{
                        error=2;
                        return false;
                    }

                } catch (JSONException je) {
                    error=2;
                    return false;
                }
            }else{
                error=1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading overlay covers the screen for the whole request and is hidden again in
            // onPostExecute.
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            findViewById(R.id.loading_cnt).setVisibility(View.GONE);
            if(error==1){
                Toast.makeText(ctx,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();    // connection error
            }else if(error==2) {
                // A refusal shows the premium message and opens PaymentActivity, leaving this
                // screen underneath.
                Toast.makeText(ctx, getString(R.string.prem_error), Toast.LENGTH_LONG).show();
                Intent i = new Intent(ctx, PaymentActivity.class);
                startActivity(i);
            }
            else if(error==0){

                // The download panel replaces the mic panel, and the start button stays hidden
                // until the mp3 completes.
                mic_cnt.setVisibility(View.GONE);download_cnt.setVisibility(View.VISIBLE);start_btn.setVisibility(View.GONE);
                progress_tv.setText(getString(R.string.download_running));
                // Files ending in "wav" in the Stage folder are cleared before a new download.
                // Only the lyrics task starts here; the mp3 follows from the listener's
                // completed().
                deleteFile(directory,"wav");
                FileDownloader.getImpl().create(lyric_link).setCallbackProgressTimes(300)
                        .setMinIntervalUpdateSpeed(400)
                        .setPath(lyric_path,false)
                        .setTag(data.id+"*l")
                        .setListener(listener)
                        .start();
            }
        }
    }

    /**
     * Matches by a plain, case-sensitive suffix, so "wav" matches "take.wav" and also any name
     * that simply ends in those letters.
     */
    public class GenericExtFilter implements FilenameFilter {

        private String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mTracker!=null){
            // Each resume sends a screen-view hit named after the class, "StageDownloadActivity";
            // the check skips this when no tracker is set.
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
