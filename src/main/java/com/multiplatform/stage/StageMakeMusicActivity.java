/*
 * Lets a user pick a local audio file, run it through native vocal-removal steps and hand the
 * result to RecordSettingActivity, behind a server-side permission and payment check. On creation,
 * get_data_asynctask posts to the web service and either shows the pay button or the action area.
 * pay_asynctask posts a payment request and, on success, reveals the same action area. Choosing a
 * file starts process_asynctask, which splits, combines and converts audio in background,
 * reporting percent progress. The boolean fields is_processeing, file_ready and refreshing gate
 * the buttons, so these tasks and the start action run only in the right order.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.RealFilePath;
import com.multiplatform.jniconverter.ConvertMusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StageMakeMusicActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for toasts, colors and intents,
     * including inside the inner task classes.
     */
    Context ctx;
    Button pay_btn;
    TextView error_msg;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    View loading;
    String webservice="";
    String music_path="";
    public Tracker mTracker;
    View  choose_btn,start_btn;
    public TextView desc_tv,progress_tv;
    ProgressBar progress;
    String directory,directory_make;
    /**
     * True from process_asynctask.onPreExecute to onPostExecute; while set, choose_btn ignores
     * clicks so a second pipeline cannot write the same intermediate files.
     */
    boolean is_processeing=false;
    /**
     * Becomes true only after process_asynctask finishes with error 0; start_btn does nothing
     * until then, and choosing a new file resets it.
     */
    boolean file_ready=false;
    /**
     * Set while get_data_asynctask or pay_asynctask is running, so tapping error_msg cannot start
     * another fetch in parallel.
     */
    boolean refreshing=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_music_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // Session timeout passed to the Analytics tracker, in seconds.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        ctx=this;
        sp=getSharedPreferences("init",MODE_PRIVATE);
        spe=sp.edit();
        webservice=getString(R.string.webservice);
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        pay_btn=(Button)findViewById(R.id.pay_btn);
        error_msg=(TextView)findViewById(R.id.error_msg);
        desc_tv=(TextView)findViewById(R.id.desc_tv);
        loading=findViewById(R.id.loading);
        choose_btn=findViewById(R.id.choose_btn);
        start_btn=findViewById(R.id.start_btn);

        // Start button begins gray because no processed file exists yet; it turns violet only when
        // processing succeeds.
        start_btn.setBackgroundResource(R.drawable.btn_gray);
        progress_tv=(TextView)findViewById(R.id.progress_tv);
        progress=(ProgressBar)findViewById(R.id.download_progress);
        progress.setProgressDrawable(ContextCompat.getDrawable(ctx, R.drawable.progress_drawable));
        progress.setMax(100);
        progress.setProgress(0);
        progress.setVisibility(View.GONE);

        // Both working folders sit under the app's external files directory; for a base of
        // ".../files" this gives ".../files/Stage" and a sibling ".../files/StageMake", not a
        // subfolder.
        String directory_path=getExternalFilesDir(null)+ File.separator+"Stage";
        directory =directory_path;
        directory_make = directory_path+"Make";
        music_path ="";
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new pay_asynctask().execute();
            }
        });
        choose_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a pipeline runs. Otherwise the previous result is marked not ready
                // before the picker opens, so a stale output cannot be launched during a new pick.
                if(!is_processeing){
                    file_ready=false;
                    start_btn.setBackgroundResource(R.drawable.btn_gray);
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1085 is the one onActivityResult matches to start processing.
                    startActivityForResult(intent, 1085);
                }
            }
        });
        start_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id "vocal_remove" matches the base name of the mp3 and lmp files
                // process_asynctask writes into directory. finish() removes this screen, so going
                // back does not return to it.
                if(file_ready){
                    Intent i = new Intent(ctx, RecordSettingActivity.class).putExtra("id","vocal_remove");
                    // Falls back to a single space when no first name is stored.
                    i.putExtra("singer_name", sp.getString("first_name"," "));
                    i.putExtra("name", getString(R.string.local_music));
                    i.putExtra("cat", getString(R.string.local_category));
                    i.putExtra("image", "");
                    startActivity(i);
                    finish();
                }
            }
        });

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message doubles as a retry button: only a visible error starts a new fetch,
                // and only when no other request is in flight.
                if(!refreshing) {
                    if (error_msg.getVisibility() == View.VISIBLE) {
                        error_msg.setVisibility(View.INVISIBLE);
                        new get_data_asynctask().execute();
                    }
                }
            }
        });
        // Initial fetch decides whether the pay button or the action area is shown.
        new get_data_asynctask().execute();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks (resultCode not RESULT_OK) are ignored. The picked URI is turned into a
        // path string by RealFilePath.getPath and handed to a new process_asynctask.
        if (requestCode == 1085 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            new process_asynctask(RealFilePath.getPath(ctx,uri)).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overwrites the file at path with the string's bytes in the platform default charset. Any I/O
     * error is swallowed after printing a marker, so callers cannot tell whether the write
     * happened.
     */
    public void writeToFile(String data,String path) {
        System.out.println(data);
        try {

            FileOutputStream out = new FileOutputStream(new File(path));
            out.write(data.getBytes());
            out.close();
        } catch (Exception e) {
            System.out.println("CCCCCCCCCCCCCCCCCCCCCCCALSKDJLAK");
        }
    }
    /**
     * Only "red" and "green" change the background; any other non-null value keeps the default
     * Snackbar color. The action has a null listener.
     */
    public void show_msg(String msg,String color){
        Snackbar msg_snack= Snackbar.make(findViewById(R.id.toolbar), msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", null);
        if(color.equals("red")) {
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_error));
        }
        if(color.equals("green")) {
            msg_snack.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_green));
        }
        msg_snack.show();


    }
    /**
     * Posts form fields num and user_id to the web service URL and returns the body with nested
     * JSON strings unwrapped. user_id is empty when none is stored. Any exception, network or
     * otherwise, yields null. Callers treat both null and blank as a connection error.
     */
    public String jsonPostRequest(int num){

        String responseData=null;
        FormBody.Builder fb=new FormBody.Builder();
        fb.add("num",""+num);
        fb.add("user_id", sp.getString("user_id",""));
        RequestBody formBody=fb.build();
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(webservice).post(formBody).build();
            Response response = client.newCall(request).execute();
            responseData = response.body().string();
            if (responseData != null) {
                responseData=convertStandardJSONString(responseData);
            }

        }
        catch (Exception e){
            responseData=null;
        }

        return responseData;
    }
    /**
     * Removes the quotes around embedded JSON objects so they parse as objects. Example:
     * {"a":"{"k":1}","b":2} loses the quote before "{" and the one after "}" to become
     * {"a":{"k":1},"b":2}. Any literal "{ or }" inside ordinary string values is changed too.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }
    /**
     * Accepts names ending with the given suffix, case-sensitively: ".wav" matches "a.wav" but not
     * "a.WAV", and "wav" would also match "xwav".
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

    /**
     * Deletes every file in folder whose name ends with ext. A missing folder or an empty match
     * list returns early. If list() returns null for a non-directory, the resulting exception is
     * caught silently.
     */
    public void deleteFile(String folder,String ext){

        FilenameFilter fileNameFilter = new GenericExtFilter(ext);
        File dir = new File(folder);

        if (dir.exists()) {
            try {
                String[] list = dir.list(fileNameFilter);
                if(list.length==0)
                    return;

                String temp="";

                for (int i=0 ; i < list.length ; i++) {
                    temp=new StringBuffer(folder).append(File.separator).append(list[i]).toString();
                    File file=new File(temp);
                    boolean isdeleted = file.delete();
                    System.out.println("file : " + temp + " is deleted : " + isdeleted);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Error codes: 0 none, 1 connection failure or blank body, 3 unparseable JSON. onPostExecute
     * checks these before result.
     */
    public class get_data_asynctask extends AsyncTask<Boolean,Boolean,Boolean> {
        int error=0;
        String title = "",content="";
        boolean is_allow=false;
        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp=jsonPostRequest(222002);

            if(temp==null) {
                error = 1;
                return false;
            } else if(temp!=null&&temp.trim().equals("")){
                error = 1;
                return false;
            }else{
                try {
                    JSONObject oneObject=new JSONObject(temp);
                    // Turns the literal two-character sequences "/n", "/r" and "/t" sent by the
                    // server into real newline, carriage return and tab characters.
                    content=oneObject.getString("content").replace("/n","\n").replace("/r","\r").replace("/t","\t");
                    title=oneObject.getString("title").replace("/n","\n").replace("/r","\r").replace("/t","\t");
                    // Only the exact string "1" allows access; any other value, such as "true",
                    // shows the pay button instead.
                    if(oneObject.getString("is_allow").equals("1")){
                        is_allow=true;
                    }else{
                        is_allow=false;
                    }
                } catch (JSONException e) {
                    error = 3;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing=true;
            loading.setVisibility(View.VISIBLE);
            error_msg.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loading.setVisibility(View.INVISIBLE);
            refreshing=false;
            if(error==1){
                Toast.makeText(ctx,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(getString(R.string.connection_error));
            } else if(error==3){
                Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(getString(R.string.programm_error));

            }
            else if (result){
                // The loading container is hidden only on success. On failure it stays and
                // error_msg becomes the retry control.
                findViewById(R.id.loading_cnt).setVisibility(View.GONE);
                desc_tv.setText(content);
                pay_btn.setText(title);
                if(is_allow){
                    pay_btn.setVisibility(View.GONE);
                    findViewById(R.id.action_cnt).setVisibility(View.VISIBLE);
                }else {
                    pay_btn.setVisibility(View.VISIBLE);
                    findViewById(R.id.action_cnt).setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Error 0 means success and 2 means any native step or the MP3 conversion failed. Progress
     * runs 0, 10, 20, 30, then 30 to 100 during conversion.
     */
    public class process_asynctask extends AsyncTask<Boolean,Integer,Boolean> {
        String music_file_path="";
        int error=0;

        public process_asynctask(String path) {
            music_file_path=path;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // directory_make is created before directory. mkdir makes only the last path element,
            // so the base files directory must already exist.
            if (!new File(directory_make).exists()) {
                new File(directory_make).mkdir();
            }
            if (!new File(directory).exists()) {
                new File(directory).mkdir();
            }
            String file1_path=directory_make+"/file1.wav";
            String file2_path=directory_make+"/file2.wav";
            // Intermediate files from an earlier run are removed first, so a failed step cannot
            // leave old output that looks current.
            if(new File(file1_path).exists()){
                new File(file1_path).delete();
            }
            if(new File(file2_path).exists()){
                new File(file2_path).delete();
            }
            // The same input is prepared twice, with isLeft true and then false, into file1 and
            // file2. These two files are the inputs to remover.
            boolean result=preparemusic(music_file_path,file1_path,true);
            if(!result){
                error=2;
                return false;
            }

            publishProgress(10);

            result=preparemusic(music_file_path,file2_path,false);
            if(!result){
                error=2;
                return false;
            }

            publishProgress(20);
            if(new File(directory_make+"/vocal_remove.wav").exists()){
                new File(directory_make+"/vocal_remove.wav").delete();
            }
            // Combines the two prepared files into vocal_remove.wav, with 1 passed for both gain
            // arguments.
            result=remover(file1_path,file2_path,directory_make+"/vocal_remove.wav",1,1);
            if(!result){
                error=2;
                return false;
            }

            publishProgress(30);
            // The two prepared WAVs are no longer needed once remover has written its output.
            new File(file1_path).delete();
            new File(file2_path).delete();

            if(new File(directory+"/vocal_remove.mp3").exists()){
                new File(directory+"/vocal_remove.mp3").delete();
            }
            // The value read from the intermediate WAV is passed as the third argument to
            // WavTOMp3.
            int sample_rate=fs(directory_make+"/vocal_remove.wav");
            ConvertMusic converter = new ConvertMusic();
            converter.setOnProgressListener(new ConvertMusic.ProgressListener() {
                @Override
                public void callback(int progress) {
                     double temp=progress;
                    // Maps converter progress 0–100 into the last 70 points of the bar: 0 gives
                    // 30, 50 gives 30 + 35 = 65, 100 gives 100.
                    publishProgress(((int)((70 * temp) / 100))+30);

                }
            });
            result = converter.WavTOMp3(directory_make + "/vocal_remove.wav", directory + "/vocal_remove.mp3", sample_rate);
            if(!result){
                error=2;
                return false;
            }
            else {
                // Runs only after a successful conversion, on the final mp3 under directory.
                MultiPlatformHelper.set_licence(directory + "/vocal_remove.mp3", "vocal_remove");
            }
            return true;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the value from publishProgress, so it can touch the bar
            // and label directly.
            progress.setProgress(values[0]);
            progress_tv.setText(values[0]+"%   "+getString(R.string.process_running));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            is_processeing=true;
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);
            progress_tv.setText("0%   "+getString(R.string.process_running));

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            is_processeing=false;
            progress.setVisibility(View.GONE);
            progress.setProgress(0);
            progress_tv.setText("");
            // Success is judged by error rather than result; both stay consistent because every
            // false return sets error to 2.
            if (error==0) {
                try {
                    File lyric_file = new File(directory + "/vocal_remove.lmp");
                    if (lyric_file.exists()) {
                        lyric_file.delete();
                    }
                    lyric_file.createNewFile();
                    // A fresh lyric file is written beside the mp3, holding a single timestamped
                    // line with the empty-lyric text. Failures here are ignored and the file is
                    // still marked ready.
                    writeToFile("[00:02:700]"+getString(R.string.empty_lyric),directory + "/vocal_remove.lmp");

                }catch (Exception e){
                }
                file_ready=true;
                start_btn.setBackgroundResource(R.drawable.btn_violet);
            } else {
                // On failure file_ready stays false, so start_btn keeps doing nothing.
                progress_tv.setText(getString(R.string.error_processing));
                start_btn.setBackgroundResource(R.drawable.btn_gray);
            }
        }
    }
    /**
     * Error codes: 1 connection failure or blank body, 3 unparseable JSON, 4 server result other
     * than "true".
     */
    public class pay_asynctask extends AsyncTask<Boolean,Boolean,Boolean> {
        int error=0;
        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp=jsonPostRequest(222003);

            if(temp==null) {
                error = 1;
                return false;
            } else if(temp!=null&&temp.trim().equals("")){
                error = 1;
                return false;
            }else{
                try {
                    JSONObject oneObject=new JSONObject(temp);
                    // Only the exact string "true" counts as paid; anything else takes the error-4
                    // path.
                    if(oneObject.getString("result").equals("true")){
                        return true;
                    }else {
                        error=4;
                        return false;
                    }
                } catch (JSONException e) {
                    error = 3;
                    return false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing=true;
            // Sets refreshing as well, so a retry from error_msg cannot start while the payment
            // request is pending.
            findViewById(R.id.pay_loading_cnt).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            findViewById(R.id.pay_loading_cnt).setVisibility(View.GONE);
            refreshing=false;
            if(error==1){
                Toast.makeText(ctx,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
            } else if(error==3){
                Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
            }else if(error==4){
                Toast.makeText(ctx,getString(R.string.point_low),Toast.LENGTH_SHORT).show();
                Intent i = new Intent(ctx, PaymentActivity.class);
                startActivity(i);
            }
            else if (result){

                Toast.makeText(ctx,getString(R.string.payment_make_music_complete),Toast.LENGTH_SHORT).show();
                // Same visibility change as the is_allow branch of get_data_asynctask, so the
                // screen matches what a later fetch would show.
                pay_btn.setVisibility(View.GONE);
                findViewById(R.id.action_cnt).setVisibility(View.VISIBLE);
            }
        }
    }
    static {
        // Loads the native library when the class is first initialised, before any of the native
        // methods below can be called.
        System.loadLibrary("SuperpoweredExample");
    }
    /**
     * Implemented in the native library; returns false on failure, which process_asynctask maps to
     * error 2.
     */
    private native boolean preparemusic(String inputPath, String outputPath, boolean isLeft);
    private native boolean remover(String inputfile1,String inputfile2, String outputPath, float gain1, float gain2);
    public native int fs(String path);
    /**
     * Sends a screen-view hit named after the simple class name each time the activity returns to
     * the foreground; skipped if the tracker is not set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker!=null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
