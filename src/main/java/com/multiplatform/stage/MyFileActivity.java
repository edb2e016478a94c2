/*
 * Lists MP3 files from a folder on external storage and plays them through StageOrginalMPPlayer3.
 * The folder is named by the "copy" value in the "init" preferences and defaults to StageMusic.
 * file_asynctask reads each MP3's ID3 song title off the main thread, splits it at the dash into a
 * music name and a user name, and hands the rows to StageMyMusicAdapter, which shares the player.
 * Tapping a row calls adapter.play, tapping the message text starts a new scan, and leaving the
 * screen stops playback.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.adapters.StageMyMusicAdapter;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.RemixObject;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.regex.Pattern;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.myid3.MyID3;

public class MyFileActivity extends AppCompatActivity {

    /**
     * Shared with the adapter created below, so playback started from a row and the stop in
     * onPause act on the same player.
     */
    public StageOrginalMPPlayer3 player;
    public TextView user_name,music_name;
    public ImageView level_iv;
    ListView listview;
    TextView error_msg;
    /**
     * Backing list that the adapter displays; onPostExecute appends to it and then notifies the
     * adapter.
     */
    LinkedList<RemixObject>mlist;
    StageMyMusicAdapter adapter;
    String webservice= "";
    View loading;
    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_file_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300L);
        mTracker.enableAutoActivityTracking(true);
        ctx=this;
        sp=getSharedPreferences("init", MODE_PRIVATE);
        spe=sp.edit();
        player=new StageOrginalMPPlayer3((CircularSeekBar)findViewById(R.id.seek_bar),this);
        this.webservice=getString(R.string.webservice);
        listview=(ListView)findViewById(R.id.listview);
        loading=findViewById(R.id.loading);
        error_msg=(TextView)findViewById(R.id.error_msg);
        user_name=(TextView)findViewById(R.id.user_name);
        music_name=(TextView)findViewById(R.id.music_name);
        level_iv=(ImageView)findViewById(R.id.level);
        mlist=new LinkedList<RemixObject>();
        adapter=new StageMyMusicAdapter(mlist, player,ctx,"remix") {
        };
        error_msg.setVisibility(View.GONE);
        listview.setAdapter(adapter);
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the message text starts a new scan of the folder while refreshing is
                // false.
                if(!refreshing)
                {
                    new file_asynctask("0").execute();
                }
            }
        });
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.play(position);
            }
        });
        // The folder is scanned once on creation, and the results appear when the task posts back.
        new file_asynctask("0").execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * This form makes the message view visible with the text; the two-argument form below only
     * sets the text and shows a Snackbar.
     */
    public  void show_msg(String msg)
    {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    boolean refreshing = false;
    public  void show_msg(String msg,String color)
    {
        error_msg.setText(msg);
        Snackbar msg_snack = Snackbar.make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        // Only "red" and "green" change the Snackbar background; any other value keeps the default
        // look.
        if(color.equals("red"))
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx,R.color.color_error));
        if(color.equals("green"))
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx,R.color.color_green));
        msg_snack.show();
    }
    public void show_loading()
    {
        // Any earlier message is hidden while loading, and dismiss_loading leaves it hidden until
        // show_msg reveals it.
        error_msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    public void dismiss_loading()
    {
        loading.setVisibility(View.GONE);
    }

    /**
     * Scans the folder in the background into temp_array, then on the main thread appends the
     * results to mlist. Every failure is caught, so doInBackground always returns true and a
     * missing folder yields an empty list.
     */
    public class file_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        LinkedList<RemixObject> temp_array;
        int error = 0;
        String index = "0";
        public file_asynctask(String id)
        {
            index = id;
        }
        @Override
        protected Boolean doInBackground(Boolean... params) {
            temp_array=new LinkedList<RemixObject>();
            try {
                String path = Environment.getExternalStorageDirectory() + File.separator + sp.getString("copy", "StageMusic");
                File dir = new File(path);
                // listFiles returns null when the folder does not exist or cannot be read; the
                // resulting exception is caught by the outer catch and the list stays empty.
                for(File f : dir.listFiles()) {
                    if ( f.isFile()) {
                        try
                        {
                            // The extension is the text after the last dot, compared
                            // case-insensitively: Song.MP3 gives mp3 and is read, while a name
                            // with no dot yields the whole name as its extension.
                            String[] parts=f.getName().split("\\.");
                            String ext=parts[parts.length-1];
                            if(ext.toLowerCase().equals("mp3"))
                            {
                                try
                                {
                                    IMusicMetadata metadata = new MyID3().read(f).getSimplified();
                                    metadata.getArtist();
                                    metadata.getAlbum();
                                    String song_title = metadata.getSongTitle();
                                    RemixObject obj=new RemixObject();
                                    // The title is split at every dash: Title-User gives music
                                    // name Title and user name User, and anything after a second
                                    // dash is dropped. A title without a dash throws on index 1
                                    // and a missing title throws on split; both are caught and the
                                    // file is skipped.
                                    obj.music_orginal_name=song_title.split(Pattern.quote("-"))[0];
                                    obj.user_name=song_title.split(Pattern.quote("-"))[1];
                                    obj.user_music_link=path+File.separator+f.getName();
                                    // A row needs both parts non-blank after trim, so a title like
                                    // -User, whose first part is empty, is left out.
                                    if(!obj.user_name.trim().equals("")&&!obj.music_orginal_name.trim().equals(""))
                                    {
                                        temp_array.add(obj);
                                    }
                                }
                                catch (org.cmc.music.common.MusicMetadataParseException e)
                                {

                                }
                                catch (java.io.UnsupportedEncodingException e)
                                {

                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reverses the order in which the files were listed; File.listFiles does not guarantee
            // any order.
            Collections.reverse(temp_array);
            return true;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            show_loading();

        }
        @Override
        protected void onPostExecute(Boolean result) {
            dismiss_loading();
            // Results are appended to the existing list rather than replacing it.
            for(int i =0;i<temp_array.size();i++)
                mlist.add(temp_array.get(i));
            adapter.mList=mlist;
            adapter.notifyDataSetChanged();
            // With no rows, the no_data_remix message is shown, and tapping it starts another
            // scan.
            if(mlist.size()==0)
                show_msg(getString(R.string.no_data_remix));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the screen leaves the foreground.
        if(player!=null)
        player.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }
}
