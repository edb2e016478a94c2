/*
 * Lets the user choose recording options before a recording starts, then hands the choice to
 * RecordActivity. In mode 0 a background task posts to the web service and reads opt1..opt10
 * values. In any other mode the same values are rebuilt from this intent's "value" string and
 * opt0..opt9 extras. Either way, set_value marks each option free or premium and sets one switch,
 * and show_view then shows the matching row. The free, premium, result and enable arrays, the
 * switch lists and the row lists are parallel, indexed 0..9. init must fill them before either
 * path runs.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSettingActivity extends AppCompatActivity {
    /**
     * The activity itself, kept so anonymous listeners and the inner task can use it as a Context.
     */
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Button start;
    TextView error_msg;
    View loading;
    /**
     * Analytics tracker from the application; onResume sends a screen view through it when it is
     * non-null.
     */
    public Tracker mTracker;
    String webservice = "";
    String id = "";
    String singer_name = "";
    String name = "";
    /**
     * Group containers for the free and premium rows; show_view hides a whole group when none of
     * its rows is visible.
     */
    LinearLayout free_cnt, premium_cnt;
    /**
     * Per-option rows, filled in init so index 0 holds cnt1f/cnt1p and index 9 holds
     * cnt10f/cnt10p.
     */
    ArrayList<RelativeLayout> cntf = new ArrayList<RelativeLayout>();
    ArrayList<RelativeLayout> cntp = new ArrayList<RelativeLayout>();
    /**
     * Switches inside those rows, added in the same order so index i of every list refers to the
     * same option.
     */
    ArrayList<Switch> sbf = new ArrayList<Switch>();
    ArrayList<Switch> sbp = new ArrayList<Switch>();
    /**
     * Which options may appear at all; init enables indexes 0..6 and disables 7..9, so options 8
     * to 10 never show.
     */
    boolean[] enable = new boolean[10];
    /**
     * After set_value(i, ...), exactly one of free[i] and premium[i] is true.
     */
    boolean[] free = new boolean[10];
    boolean[] premium = new boolean[10];
    /**
     * Final selection sent as opt0..opt9; the start handler only ever sets entries to true.
     */
    boolean[] result = new boolean[10];
    /**
     * Taken from the "level" preference; any stored string other than "1", "2" or "3" leaves it 0.
     */
    int level = 0;
    /**
     * True while a fetch runs; the error-text tap checks it so two fetches never overlap.
     */
    boolean refreshing = false;
    /**
     * Intent extra "mode"; 0 fetches from the server, any other value restores the options from
     * intent extras.
     */
    int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_setting_layout);
        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("");
        ctx = this;
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        // Must run before the lines below, because it binds start and error_msg, which are used
        // right after.
        init();
        Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
        start.setTypeface(type);
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An option counts as chosen if either its free or its premium switch is on.
                for (int n = 0; n < free.length; n++) {
                    if (sbf.get(n).isChecked() || sbp.get(n).isChecked()) {
                        result[n] = true;
                    }
                }
                Intent i = new Intent(ctx, RecordActivity.class).putExtra("id", id);
                i.putExtra("singer_name", singer_name);
                i.putExtra("name", name);
                i.putExtra("image", getIntent().getStringExtra("image"));
                // Always true here, whatever the switches say.
                i.putExtra("option_lyric", true);
                // Written as opt0..opt9, the same keys that the restore path below reads back.
                for (int n = 0; n < result.length; n++) {
                    i.putExtra("opt" + n, result[n]);
                }
                // "0" marks a free option, "1" a premium one, separated by '*'
                String temp = "";
                // Example: if only options 0 and 1 are free, this builds "0*0*1*1*1*1*1*1*1*1*"
                // with a trailing separator.
                for (int n = 0; n < free.length; n++) {
                    if (free[n]) {
                        temp = temp + "0*";
                    } else {
                        temp = temp + "1*";
                    }
                }
                i.putExtra("value", temp);
                i.putExtra("cat", getIntent().getStringExtra("cat"));
                startActivity(i);
                finish();
            }
        });
        // Tapping the error text retries the fetch, but only when no fetch is running.
        error_msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    error_msg.setVisibility(View.GONE);
                    new asynctask().execute();
                }
            }
        });
        if (mode == 0) {
            new asynctask().execute();
        } else {
            try {
                // Pattern.quote is needed because '*' is a regex metacharacter. split drops the
                // trailing empty token, so ten entries give exactly ten parts. A missing extra or
                // fewer than ten parts throws, and the catch below handles it.
                String[] temp = getIntent().getStringExtra("value").split(Pattern.quote("*"));
                boolean[] temp_opt = new boolean[10];
                for (int i = 0; i < 10; i++) {
                    // Missing opt extras default to false, leaving that option unchecked.
                    temp_opt[i] = getIntent().getBooleanExtra("opt" + i, false);
                }
                // set_value parses "0" as free and "1" as premium, so the classification sent by
                // the start handler is rebuilt exactly.
                set_value(0, temp[0], temp_opt[0]);
                set_value(1, temp[1], temp_opt[1]);
                set_value(2, temp[2], temp_opt[2]);
                set_value(3, temp[3], temp_opt[3]);
                set_value(4, temp[4], temp_opt[4]);
                set_value(5, temp[5], temp_opt[5]);
                set_value(6, temp[6], temp_opt[6]);
                set_value(7, temp[7], temp_opt[7]);
                set_value(8, temp[8], temp_opt[8]);
                set_value(9, temp[9], temp_opt[9]);
                show_view();
            } catch (Exception e) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Reads intent extras and preferences, binds every view and resets the option arrays. It is
     * only called from onCreate, before either loading path.
     */
    public void init() {
        webservice = getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        id = getIntent().getStringExtra("id");
        singer_name = getIntent().getStringExtra("singer_name");
        name = getIntent().getStringExtra("name");
        mode = getIntent().getIntExtra("mode", 0);
        loading = findViewById(R.id.loading);
        error_msg = (TextView) findViewById(R.id.error_msg);
        start = (Button) findViewById(R.id.start_btn);
        // Start stays disabled until show_view runs, so result cannot be sent before options are
        // classified.
        start.setEnabled(false);
        if (sp.getString("level", "0").trim().equals("1")) {
            level = 1;
        }
        if (sp.getString("level", "0").trim().equals("2")) {
            level = 2;
        }
        if (sp.getString("level", "0").trim().equals("3")) {
            level = 3;
        }
        // Only this table decides visibility limits; show_view hides both rows for any false
        // entry, whatever the server sent.
        enable[0] = true;
        enable[1] = true;
        enable[2] = true;
        enable[3] = true;
        enable[4] = true;
        enable[5] = true;
        enable[6] = true;
        enable[7] = false;
        enable[8] = false;
        enable[9] = false;
        sbf.add((Switch) findViewById(R.id.sb1f));
        sbf.add((Switch) findViewById(R.id.sb2f));
        sbf.add((Switch) findViewById(R.id.sb3f));
        sbf.add((Switch) findViewById(R.id.sb4f));
        sbf.add((Switch) findViewById(R.id.sb5f));
        sbf.add((Switch) findViewById(R.id.sb6f));
        sbf.add((Switch) findViewById(R.id.sb7f));
        sbf.add((Switch) findViewById(R.id.sb8f));
        sbf.add((Switch) findViewById(R.id.sb9f));
        sbf.add((Switch) findViewById(R.id.sb10f));
        sbp.add((Switch) findViewById(R.id.sb1p));
        sbp.add((Switch) findViewById(R.id.sb2p));
        sbp.add((Switch) findViewById(R.id.sb3p));
        sbp.add((Switch) findViewById(R.id.sb4p));
        sbp.add((Switch) findViewById(R.id.sb5p));
        sbp.add((Switch) findViewById(R.id.sb6p));
        sbp.add((Switch) findViewById(R.id.sb7p));
        sbp.add((Switch) findViewById(R.id.sb8p));
        sbp.add((Switch) findViewById(R.id.sb9p));
        sbp.add((Switch) findViewById(R.id.sb10p));
        cntf.add((RelativeLayout) findViewById(R.id.cnt1f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt2f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt3f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt4f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt5f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt6f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt7f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt8f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt9f));
        cntf.add((RelativeLayout) findViewById(R.id.cnt10f));
        cntp.add((RelativeLayout) findViewById(R.id.cnt1p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt2p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt3p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt4p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt5p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt6p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt7p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt8p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt9p));
        cntp.add((RelativeLayout) findViewById(R.id.cnt10p));
        free_cnt = (LinearLayout) findViewById(R.id.free_cnt);
        premium_cnt = (LinearLayout) findViewById(R.id.special_cnt);
        // Every option starts as neither free, premium nor selected until set_value classifies it.
        for (int i = 0; i < free.length; i++) {
            free[i] = false;
            premium[i] = false;
            result[i] = false;
        }
    }

    /**
     * Called once options are classified; it enables start, picks rows and swaps the loading area
     * for the scroll view.
     */
    public void show_view() {
        start.setEnabled(true);
        // Shows the free row or the premium row for each option. A disabled option then has both
        // hidden, overriding that choice.
        for (int i = 0; i < cntf.size(); i++) {
            if (free[i]) {
                cntf.get(i).setVisibility(View.VISIBLE);
                cntp.get(i).setVisibility(View.GONE);
            } else {
                cntf.get(i).setVisibility(View.GONE);
                cntp.get(i).setVisibility(View.VISIBLE);
            }
            if (!enable[i]) {
                cntf.get(i).setVisibility(View.GONE);
                cntp.get(i).setVisibility(View.GONE);
            }
        }
        // A group is hidden only if none of its rows is visible. For example, if every enabled
        // option is free, premium_cnt disappears. Groups are never shown again here.
        boolean hide_free = true;
        boolean hide_premium = true;
        for (int i = 0; i < cntf.size(); i++) {
            if (cntf.get(i).getVisibility() == View.VISIBLE) {
                hide_free = false;
                break;
            }
        }
        for (int i = 0; i < cntp.size(); i++) {
            if (cntp.get(i).getVisibility() == View.VISIBLE) {
                hide_premium = false;
                break;
            }
        }
        if (hide_free) {
            free_cnt.setVisibility(View.GONE);
        }
        if (hide_premium) {
            premium_cnt.setVisibility(View.GONE);
        }
        View loading_cnt = findViewById(R.id.loading_cnt);
        loading_cnt.setVisibility(View.GONE);
        findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
    }

    /**
     * Blocking POST, so it must run off the main thread; it is called from doInBackground. Any
     * exception yields null, and an empty body is returned as is.
     */
    public String jsonPostRequest(int num) {
        String s = null;
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "" + num);
        // post_id is fixed at 7; num comes from the caller, 41 in this file.
        fb.add("post_id", "7");
        RequestBody formBody = fb.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice).post(formBody).build();
            Response response = client.newCall(request).execute();
            s = response.body().string();
            if (s != null) {
                s = convertStandardJSONString(s);
            }
        } catch (Exception e) {
        }
        return s;
    }

    // Unwraps JSON objects that the server sends as quoted strings
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        // After the helper pass, this removes the quotes around object braces. For example,
        // ["{"opt1":"0"}"] becomes [{"opt1":"0"}]. The comma form covers inner elements, and the
        // last replace covers the final element before ']'.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    /**
     * Runs the fetch. onPreExecute shows loading, doInBackground fills o1..o10 and error on a
     * worker thread, and onPostExecute applies them on the UI thread.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            String temp = jsonPostRequest(41);
            // A null response means the request failed and is reported as a connection error (1),
            // the same as an empty body below.
            if (temp == null) {
                error = 1;
                result = false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    // Each array element overwrites o1..o10, so the last one wins. Any element
                    // whose "result" is "false" aborts with error 4. An empty array still
                    // succeeds, leaving o1..o10 as "".
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        // getString throws JSONException on a missing key, which also ends in
                        // error 4.
                        if (oneObject.getString("result").trim().equals("false")) {
                            error = 4;
                            return false;
                        }
                        o1 = oneObject.getString("opt1");
                        o2 = oneObject.getString("opt2");
                        o3 = oneObject.getString("opt3");
                        o4 = oneObject.getString("opt4");
                        o5 = oneObject.getString("opt5");
                        o6 = oneObject.getString("opt6");
                        o7 = oneObject.getString("opt7");
                        o8 = oneObject.getString("opt8");
                        o9 = oneObject.getString("opt9");
                        o10 = oneObject.getString("opt10");
                        // opt4..opt7 are also saved as fxopt4..fxopt7, each committed
                        // synchronously on the worker thread.
                        spe.putString("fxopt4", oneObject.getString("opt4")).commit();
                        spe.putString("fxopt5", oneObject.getString("opt5")).commit();
                        spe.putString("fxopt6", oneObject.getString("opt6")).commit();
                        spe.putString("fxopt7", oneObject.getString("opt7")).commit();
                    }
                    result = true;
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
            } else {
                error = 1;
                result = false;
            }
            return result;
        }

        /**
         * These start as ""; if no element sets them, set_value cannot parse "" and marks the
         * option free.
         */
        String o1 = "";
        String o2 = "";
        String o3 = "";
        String o4 = "";
        String o5 = "";
        String o6 = "";
        String o7 = "";
        String o8 = "";
        String o9 = "";
        String o10 = "";
        /**
         * 0 means no error, 1 a missing or empty response, 4 a rejected or unparsable payload.
         */
        int error = 0;

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            // Set before the work starts, so taps on the error text are ignored until
            // onPostExecute clears it.
            refreshing = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            refreshing = false;
            loading.setVisibility(View.GONE);
            // Each false return in doInBackground sets error to 1 or 4, so one of these messages
            // is shown.
            if (!result) {
                error_msg.setVisibility(View.VISIBLE);
                if (error == 1) {
                    error_msg.setText(ctx.getString(R.string.connection_error));
                    Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {
                    error_msg.setText(ctx.getString(R.string.programm_error));
                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Only the first option is switched on by default; the others are classified but
                // left off.
                set_value(0, o1, true);
                set_value(1, o2, false);
                set_value(2, o3, false);
                set_value(3, o4, false);
                set_value(4, o5, false);
                set_value(5, o6, false);
                set_value(6, o7, false);
                set_value(7, o8, false);
                set_value(8, o9, false);
                set_value(9, o10, false);
                show_view();
            }
        }

    }

    /**
     * Parses value as an integer. "0" or anything unparsable means free, and any other integer
     * means premium. For example, " 2 " becomes 2, so the option is premium and sbp[i] gets check.
     * Only the switch of the chosen kind is set; the other keeps its state.
     */
    public void set_value(int i, String value, boolean check) {
        String s = value.trim();
        int temp = 0;
        try {
            // On a parse failure temp stays 0, so the option is treated as free.
            temp = Integer.valueOf(s);
        } catch (Exception e) {
        }
        if (temp == 0) {
            free[i] = true;
            premium[i] = false;
            sbf.get(i).setChecked(check);
        } else {
            free[i] = false;
            premium[i] = true;
            sbp.get(i).setChecked(check);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", MODE_PRIVATE);
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }
}
