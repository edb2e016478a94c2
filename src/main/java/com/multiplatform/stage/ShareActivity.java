/*
 * Plays back a recorded track (final.mp3 in the app's external "Stage" folder), seeks it with a
 * circular bar, saves a tagged copy to shared storage, shares it through the system chooser, or
 * hands it on to an upload screen. play_music builds a MediaPlayer, prepares it asynchronously and
 * starts at the bar's position. primarySeekBarProgressUpdater then polls once a second through the
 * shared handler to move the bar and a remaining-time countdown, and player_stop releases the
 * player and cancels that polling. Uploads are capped per day by a date and counter in the "init"
 * preferences, updated only when the upload screen reports success. Leaving always goes through a
 * confirmation dialog that returns to the home screen.
 */
package com.multiplatform.stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * The player, the handler, total_time, seek_time and is_changing are shared by the click
 * listeners, the seek bar listener and the polling updater, all on the main thread.
 */
public class ShareActivity extends AppCompatActivity {
    String webservice="";
    String id = "";
    String singer_name = "";
    String name = "";
    /**
     * Ten flags filled from the intent extras opt0 to opt9, false when an extra is absent.
     */
    boolean[] option = new boolean[10];

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    MediaPlayer player;
    Button share, share_out, save;
    EditText content;
    ImageView play, stop,pause_btn;
    private final Handler handler = new Handler();
    TextView player_time;
    Context ctx;
    String result_str = "";
    boolean toast_flag = false;
    String time = "";
    String date = "";
    int repeat = 0;
    /**
     * Track length in milliseconds, used to turn positions into percentages and countdowns;
     * onCreate replaces it with the intent value (-1 when missing) and onPrepared replaces it
     * again with the real duration when that is nonzero.
     */
    int total_time=1;
    /**
     * Set after a successful save so a second tap only repeats the saved message instead of
     * writing another copy.
     */
    boolean is_save=false;
    CircularSeekBar progress;
    /**
     * True while the user drags the seek bar; the updater then leaves the bar and the countdown
     * alone so they don't jump under the finger.
     */
    boolean is_changing=false;
    /**
     * Last position in milliseconds chosen from the bar, derived as percent times duration over
     * 100.
     */
    double seek_time=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_layout);
        ctx = this;
        webservice=getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE);

        setTitle(null);
        //-------Toolbar------------//
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        //-------Analytics------------//
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        //-------------
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        // Read before play_music runs so the countdown has a length even before the player is
        // prepared.
        total_time = getIntent().getIntExtra("total_time",-1);
        id = getIntent().getStringExtra("id");
        singer_name = getIntent().getStringExtra("singer_name");
        name = getIntent().getStringExtra("name");
        //------------
        spe.putInt("tempstate",0).commit();
        //------------------ TIME REPEAT
        time=sp.getString(sp.getString("user_id", "0").trim(), "0");
        Log.e("TIME REPEAT",time);
        try{
            //Get Date
            date = time.split(Pattern.quote("*"))[0];
            //Get Repeat
            repeat = Integer.valueOf(time.split(Pattern.quote("*"))[1]);

        }catch (Exception e){
            date="";time=""; }

        play = (ImageView) findViewById(R.id.player_play);
        stop = (ImageView) findViewById(R.id.player_stop);
        pause_btn = (ImageView) findViewById(R.id.pause_btn);
        progress = (CircularSeekBar) findViewById(R.id.player_progress);
        progress.setProgress(0);
        share = (Button) findViewById(R.id.share_btn);
        share_out=(Button)findViewById(R.id.share_out_btn);
        save=(Button)findViewById(R.id.save_btn);
        content = (EditText) findViewById(R.id.content_et);

        // While a finger is down on the text box the parent is told not to intercept touches, so
        // the box can scroll its own text; interception is allowed again on ACTION_UP. Returning
        // false keeps the box's normal handling.
        content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.content_et) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        //-------------------------
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player_time = (TextView)findViewById(R.id.player_name);
        //-----------------------
        Typeface type=Typeface.createFromAsset(getAssets(),"font1.ttf");
        share.setTypeface(type);share_out.setTypeface(type);save.setTypeface(type);

        loading = new ProgressDialog(ctx);
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.process_music));

        progress.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                // Maps the bar percentage to milliseconds; for total_time 180000 and progress 50
                // this gives 90000.
                double go_time=((total_time*seekBar.getProgress())/100);

                if(go_time<total_time){
                    //player_time
                    int temp_time=(int)go_time;
                    temp_time=total_time-temp_time;
                    if(temp_time<0)temp_time=0;
                    temp_time=temp_time/1000;
                    int temp_min = temp_time/60;int temp_sec = temp_time%60;
                    String m=temp_min+"";String s=temp_sec+"";
                    if(temp_min<10)m="0"+temp_min;
                    if(temp_sec<10)s="0"+temp_sec;
                    player_time.setText(m + " : " + s);
                }

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // Stops the updater from overwriting the bar while the user drags it.
                is_changing=true;

            }

            @Override

            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                is_changing=false;
                if(player!=null){
                    // The seek uses the player's own duration, so it lands correctly even if
                    // total_time still holds the intent value; the countdown below still uses
                    // total_time.
                    double go_time=((player.getDuration()*seekBar.getProgress())/100);
                    seek_time = go_time;
                    // A position at or past the end is skipped, so dragging to 100 percent neither
                    // seeks nor changes the label.
                    if(go_time<player.getDuration()){
                        player.seekTo((int)go_time);
                        //player_time
                        int temp_time=(int)go_time;
                        temp_time=total_time-temp_time;
                        if(temp_time<0)temp_time=0;
                        temp_time=temp_time/1000;
                        int temp_min = temp_time/60;int temp_sec = temp_time%60;
                        String m=temp_min+"";String s=temp_sec+"";
                        if(temp_min<10)m="0"+temp_min;
                        if(temp_sec<10)s="0"+temp_sec;
                        player_time.setText(m + " : " + s);
                    }
                }
            }

        });

        new Handler(){
            @Override
            public void handleMessage(Message msg){
                toast_flag = false;
            }
        };

        for(int i=0;i<10;i++){
            option[i] = getIntent().getBooleanExtra("opt"+i,false);
            getIntent().getBooleanExtra("opt"+i,false);
        }
        //Add click listeners
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resuming a paused player restarts it from the bar's position rather than where
                // it paused, since the user may have dragged the bar meanwhile: progress 25 on a
                // 200000 ms track resumes at 50000 ms. The updater is restarted because it stops
                // rescheduling itself once the player is not playing.
                if(player!=null&&!player.isPlaying()){
                    seek_time=((progress.getProgress()*player.getDuration())/100);
                    player.start();
                    player.seekTo((int)seek_time);
                    play.setImageResource(R.drawable.play_active);
                    pause_btn.setImageResource(R.drawable.pause_deactive);
                    stop.setImageResource(R.drawable.stop_deactive);
                    mediaFileLengthInMilliseconds = player.getDuration();
                    primarySeekBarProgressUpdater();
                }else if(player==null){
                    stop.setImageResource(R.drawable.stop_deactive);
                    play_music();
                }
            }
        });
        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing leaves the player alive and the bar where it is; the polling loop ends
                // by itself on its next tick because isPlaying is false.
                if(player!=null&&player.isPlaying()){
                    player.pause();
                    play.setImageResource(R.drawable.play_deactive);
                    pause_btn.setImageResource(R.drawable.pause_active);
                    stop.setImageResource(R.drawable.stop_deactive);
                }
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player_stop();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A share needs a free daily slot and a description of at least 10 characters
                // after trimming; otherwise only a toast is shown.
                if(get_share_permission()){
                    if(content.getText().toString().trim().length()<10){
                        Toast.makeText(ctx, getString(R.string.music_desc_empty), Toast.LENGTH_SHORT).show();
                    }else{
                        show_share_dialog();
                    }
                }else{
                    Toast.makeText(ctx, getString(R.string.share_permission), Toast.LENGTH_SHORT).show();
                }

            }
        });
        share_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes ID3 tags into final.mp3 in place before sharing. The title is the singer,
                // a dash and the name up to its first "(", so "Song (Live)" becomes "Song ". Any
                // tagging error is ignored and the file is shared untagged.
                try{
                    File src = new File(get_name("final"));
                    MusicMetadataSet src_set = new MyID3().read(src);
                    File dst = new File(get_name("final"));
                    MusicMetadata meta = new MusicMetadata(name);
                    meta.setAlbum(getIntent().getStringExtra("cat"));
                    meta.setArtist(getString(R.string.stage_hint));
                    meta.setSongTitle(singer_name+" - "+name.split(Pattern.quote("("))[0]);
                    new MyID3().update(src, src_set, meta);
                }catch (Exception e){}

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + get_name("final")));
                String share_str=ctx.getString(R.string.share1)+" \""+singer_name+"\" "+ctx.getString(R.string.share2)+" \""+name+"\" "+ctx.getString(R.string.share3)+" \""+sp.getString("view_name","0")+"\" "+ctx.getString(R.string.share4);
                share_str+="\n\n"+getString(R.string.stage_link);
                share.putExtra(Intent.EXTRA_TEXT,share_str);
                startActivity(Intent.createChooser(share, "Share"));
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!is_save){
                    new copy_asynctask().execute();
                }else{
                    Toast.makeText(ctx,getString(R.string.save_in_my_music),Toast.LENGTH_LONG).show();
                }

            }
        });

        //Play sounds
        play_music();

    }
    public void show_share_dialog(){
        request_upload();
    }
    /**
     * Moves the file for key src to the path for key dst, deleting any existing target first so
     * the rename can succeed. A dst of "end" does nothing. The results of delete and renameTo are
     * not checked.
     */
    public void rename(String src,String dst){
        if(!dst.equals("end")){
            File from = new File(get_name(src)); //old name
            File to = new File(get_name(dst)); //new name
            if(to.exists()){
                to.delete();
            }
            from.renameTo(to);
        }
    }
    /**
     * Maps a key to a full path. mic, music, temp, final, temp3 and pre live in the app's external
     * files "Stage" folder; temp2 and save live in a folder on external storage named by the
     * "copy" preference (StageMusic by default). An unknown key returns an empty string.
     */
    public String get_name(String txt){
        String temp3_name = "/"+id.trim()+"Music.wav";
        String path = getExternalFilesDir(null) + File.separator + "Stage";
        String music_name = "/"+id.trim()+".mp3";
        String mic_name = "/mic.wav";
        String temp_name = "/temp.wav";
        String final_name = "/final.mp3";
        String s="";
        if(txt.equals("mic")){
            s = path+mic_name;
        }else if (txt.equals("music")){
            s = path+music_name;
        }else if (txt.equals("temp")){
            s = path+temp_name;
        }else if(txt.equals("final")){
            s = path+final_name;
        }else if(txt.equals("temp2")){
            s = Environment.getExternalStorageDirectory()+File.separator+sp.getString("copy","StageMusic")+"/temp2.wav";
        }else if(txt.equals("save")){
            // File name from the current timestamp
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
            String date = df.format(Calendar.getInstance().getTime());
            s = Environment.getExternalStorageDirectory()+File.separator+sp.getString("copy","StageMusic")+"/"+date+".mp3";
        }else if(txt.equals("pre")){

            s = getExternalFilesDir(null)+File.separator+"Stage/"+id.trim()+"music_temp.mp3";

        }else if(txt.equals("temp3")){
            s = path+temp3_name;
        }
        return s;
    }
    /**
     * Any previous player is stopped and released and its updater cancelled before a fresh one
     * loads final.mp3 asynchronously. An error during setup drops the new player.
     */
    public void play_music() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            play.setImageResource(R.drawable.play_deactive);
            pause_btn.setImageResource(R.drawable.pause_deactive);
            stop.setImageResource(R.drawable.stop_active);
            handler.removeCallbacksAndMessages(null);
        }
        // The data source is set only after the completion listener, and prepareAsync returns at
        // once; the icons switch to playing before preparation finishes.
        if (player == null) {
            try {
                player = new MediaPlayer();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play.setImageResource(R.drawable.play_deactive);
                        pause_btn.setImageResource(R.drawable.pause_deactive);
                        stop.setImageResource(R.drawable.stop_active);
                        progress.setProgress(0);
                        if (player!=null)player_stop();
                    }
                });
                player.setDataSource(get_name("final"));
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.e("ERRRRROOOORRROROROROROROROOOOOOOOOOOOOOOO",what+"-"+extra);
                        // Returning false lets MediaPlayer also call the completion listener after
                        // an error, which resets the screen.
                        return false;
                    }
                });

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Starts, then seeks to the bar's position, so a bar moved before
                        // preparation finished is honoured; with the bar at 0 playback starts at
                        // the beginning.
                        player.start();
                        if(player.getDuration()!=0){
                            total_time = player.getDuration();
                        }
                        seek_time = (progress.getProgress()*player.getDuration())/100;
                        player.seekTo((int)seek_time);
                        mediaFileLengthInMilliseconds = player.getDuration();
                        // Begins the once-a-second polling loop for this player.
                        primarySeekBarProgressUpdater();
                    }
                });

                player.prepareAsync();
                play.setImageResource(R.drawable.play_active);
                pause_btn.setImageResource(R.drawable.pause_deactive);
                stop.setImageResource(R.drawable.stop_deactive);
            } catch (Exception ex) {
                // The next play tap sets it up again.
                player.release();
                player = null;
            }
        }
    }
    /**
     * Set to the player's duration each time playback starts.
     */
    private int mediaFileLengthInMilliseconds;
    /**
     * Polls the player once and reschedules itself one second later while it is playing, so the
     * loop ends after a pause, stop or completion and must be restarted from play. Any earlier
     * posted run is cancelled only by player_stop or play_music, through
     * handler.removeCallbacksAndMessages.
     */
    private void primarySeekBarProgressUpdater() {
        if(player!=null){
            if(!is_changing){
                // Float division avoids integer truncation: position 45000 of 180000 gives 0.25,
                // shown as 25 percent.
                progress.setProgress((int) (((float) (player.getCurrentPosition()) / total_time) * 100));
            }

            if (player != null && player.isPlaying()) {

                int cr = player.getCurrentPosition();
                Log.e("WWWWWWWWW","TOTAL="+total_time+"      CR="+cr);
                // Remaining seconds are split into minutes and seconds, each padded to two digits:
                // 65 s gives "01 : 05".
                int temp_time = total_time-cr;
                if (temp_time < 0)temp_time = 0;
                temp_time = temp_time/1000;
                int temp_min = temp_time / 60;
                int temp_sec = temp_time % 60;
                int temp_milli = player.getDuration() % 1000;
                temp_milli = temp_milli/10;
                String m=""+temp_min;String s=""+temp_sec;String sss=""+temp_milli;
                if(temp_min<10)m="0"+temp_min;
                if(temp_sec<10)s="0"+temp_sec;
                if(temp_milli<10)sss="0"+temp_milli;
                if(!is_changing)player_time.setText(m+ " : " + s);

                Runnable notification = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }

    }
    /**
     * Releases the player if any, rewinds the bar and cancels every pending update posted to the
     * shared handler. It is safe to call with no player, which onDestroy and the completion
     * listener rely on.
     */
    public void player_stop(){
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        play.setImageResource(R.drawable.play_deactive);
        pause_btn.setImageResource(R.drawable.pause_deactive);
        stop.setImageResource(R.drawable.stop_active);
        progress.setProgress(0);
        handler.removeCallbacksAndMessages(null);
        // After a stop the label shows the full length again: 185000 ms becomes "03 : 05". A
        // negative total_time, such as the -1 default, shows "00 : 00".
        int temp_time=total_time;
        if (temp_time < 0)temp_time = 0;
        temp_time = temp_time/1000;
        int temp_min = temp_time / 60;
        int temp_sec = temp_time % 60;
        String m=""+temp_min;String s=""+temp_sec;
        if(temp_min<10)m="0"+temp_min;
        if(temp_sec<10)s="0"+temp_sec;
        if(!is_changing)player_time.setText(m+ " : " + s);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and cancels the polling so neither outlives the screen.
        player_stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user must confirm in exit_dialog.
        exit_dialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Unwraps JSON objects that were sent as quoted strings, so "{...}", becomes {...},. Other
     * escapes are left to the parser.
     */
    public String convertStandardJSONString(String data_json) {
        // The helper runs first; the plain replacements then remove the quotes left around objects
        // that start with {, end with }, or end with } followed by a comma.
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }





    /**
     * Hands the track path, the trimmed description and the track details to UploadActivity under
     * request code 1010, which onActivityResult checks.
     */
    public void request_upload(){

        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("singer_name",singer_name);
        intent.putExtra("final",get_name("final"));
        intent.putExtra("cat",getIntent().getStringExtra("cat"));
        intent.putExtra("name",name);
        intent.putExtra("id",id);
        intent.putExtra("content",content.getText().toString().trim());
        intent.putExtra("image",getIntent().getStringExtra("image"));
        startActivityForResult(intent,1010);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a code extra of 0 counts as a successful upload; a missing extra defaults
                // to 4 and is ignored. Success uses up one daily share slot, stops playback and
                // returns to the home screen.
                if(data.getIntExtra("code",4)==0){
                    //------------
                    set_share_permission();
                    //------------
                    player_stop();
                    startActivity(new Intent(ctx,StageHomeActivity.class));
                    finish();
                }
            }
        }
    }

    ProgressDialog loading;
    /**
     * Copies final.mp3 to a new timestamped file in the shared music folder and tags the copy,
     * with a blocking progress dialog shown on the main thread around the background work.
     */
    public class copy_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            result_str="";
            File mp3 = new File(get_name("final"));
            // mkdir creates only the last folder level; if the copy then fails, copy turns the
            // error into an IOException and the task reports failure.
            File directory = new File (Environment.getExternalStorageDirectory()+File.separator+sp.getString("copy","StageMusic"));
            //noinspection ResultOfMethodCallIgnored
            if (!directory.exists()){
                directory.mkdir();
            }
            try {
                String path = get_name("save");
                // The path is kept in a local so the tags go to the same file just written;
                // calling get_name("save") again could give a different timestamp.
                copy(mp3,new File(path));
                try{
                    File src = new File(path);
                    MusicMetadataSet src_set = new MyID3().read(src);
                    MusicMetadata meta = new MusicMetadata(name);
                    meta.setAlbum(getIntent().getStringExtra("cat"));
                    meta.setArtist(getString(R.string.stage_hint));
                    meta.setSongTitle(singer_name+" - "+name.split(Pattern.quote("("))[0]);
                    new MyID3().update(src, src_set, meta);
                }catch (Exception e){}

            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the loading dialog built in onCreate with a new one each run, so
            // onPostExecute dismisses the one shown here.
            loading = new ProgressDialog(ctx);
            loading.setCancelable(false);
            loading.setMessage(getString(R.string.loading));
            loading.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loading.dismiss();
            if(result){
                // is_save is set here on the main thread, so later taps only repeat the message.
                is_save=true;
                Toast.makeText(ctx,getString(R.string.save_in_my_music),Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A failure deletes the unfinished copy and is rethrown as an IOException, so the caller
     * reports the save as failed.
     */
    public void copy(File src, File dst) throws IOException {
        // An existing destination is overwritten from the start, since FileOutputStream truncates
        // it.
        try{
            if(!dst.exists()){
                dst.createNewFile();
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }catch (Exception e){
            dst.delete();
            throw new IOException(e);
        }

    }

    //-------------- Show Snackbar
    public void show_toast2(String msg){
        // Shows a green snackbar for 6000 ms.
        Short time = 6000;
        new SnackBar.Builder(this).withMessage(msg).withBackgroundColorId(R.color.green).withDuration(time).show();
    }


    //-------------------- Exit dialog Function --------------------//
    public void exit_dialog(){
        // Yes stops playback, opens the home screen and finishes this one; No only closes the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        player_stop();
                        startActivity(new Intent(ctx,StageHomeActivity.class));
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.exit_desc)).setPositiveButton(ctx.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(ctx.getString(R.string.no), dialogClickListener);
        Dialog ad=builder.create();
        ad.show();
        // getButton gives null for a button that was never set, such as the neutral one here, and
        // the resulting exception is swallowed; the two earlier calls have already coloured No and
        // Yes by then.
        try{
            ((AlertDialog)ad).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog)ad).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog)ad).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
        }catch (Exception e){}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow goes through the same exit confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //----------------------------------------------------------------//
    ///////////////////////////// -Analytics //////////////////////
    //---------------------------------------------------------------//
    public Tracker mTracker;
    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", MODE_PRIVATE);
        // The "wake" preference, on by default, keeps the screen on during playback; it is re-read
        // on every resume so a change elsewhere takes effect here.
        if(sp.getBoolean("wake",true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Reports a screen view named after this class on each resume, once the tracker has been
        // set in onCreate.
        if(mTracker!=null){
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }

    ////////////////////////////////////////////////////////////////////
    public boolean get_share_permission(){
        boolean is_share_share_permission = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String cr_date = sdf.format(new Date());
        if(sp.getString("share_date","").equals(cr_date)){
            int share_count = sp.getInt("share_count",0);
            if(share_count<3){
                //Permission
                is_share_share_permission=true;
            }else{
                //Not Permission
            }
        }else{
            //Permission
            is_share_share_permission=true;
        }
        return is_share_share_permission;
    }
    /**
     * Counts one successful upload: on the same day the counter goes up by one, for example 2 to
     * 3, which blocks further shares; on a new day the date is replaced and the counter restarts
     * at 1.
     */
    public void set_share_permission(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String cr_date = sdf.format(new Date());
        if(sp.getString("share_date","").equals(cr_date)){
            int share_count = sp.getInt("share_count",0);
            share_count++;
            spe.putInt("share_count",share_count).commit();
        }else{
            spe.putString("share_date",cr_date).commit();
            spe.putInt("share_count",1).commit();
        }
    }
}
