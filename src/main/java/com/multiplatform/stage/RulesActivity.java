/*
 * Shows rules text fetched from the web service. onCreate starts a background task that posts
 * post_id 51 and num 1. The task turns "/n", "/r" and "/t" in each element's "content" into real
 * control characters and stores the result under the "rules" preference. On success the text is
 * read back from that preference into rules_txt. The "first" flag is cleared as soon as the screen
 * opens, whatever the fetch outcome. The agree, home and toolbar up actions all just go back.
 */
package com.multiplatform.stage;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class RulesActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Button agree_btn;
    String webservice;
    TextView rules_txt, error_msg;
    View loading;
    /**
     * True while a fetch runs; it stops the error-text tap from starting a second one.
     */
    boolean refreshing = false;
    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_layout);
        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        ctx = this;
        webservice = getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        agree_btn = (Button) findViewById(R.id.agree_btn);
        rules_txt = (TextView) findViewById(R.id.rules_txt);
        error_msg = (TextView) findViewById(R.id.error_msg);
        loading = findViewById(R.id.loading);
        Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
        agree_btn.setTypeface(type);
        error_msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A retry needs the error text visible and no fetch running; INVISIBLE keeps its
                // layout space.
                if (!refreshing && error_msg.getVisibility() == View.VISIBLE) {
                    error_msg.setVisibility(View.INVISIBLE);
                    new asynctask().execute();
                }
            }
        });
        new asynctask().execute();
        // Committed right after the fetch is started, so it does not depend on the rules loading.
        spe.putBoolean("first", false).commit();
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Agreeing only navigates back; it stores nothing further.
        agree_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Blocking POST meant for doInBackground; any exception returns null.
     */
    public String jsonPostRequest(final int num, int post_id) {
        String s = null;
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("post_id", "" + post_id);
        fb.add("num", "" + num);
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
        // Removes quotes around object braces; for example, ["{"content":"x"}"] becomes
        // [{"content":"x"}]. The last replace covers an object right before ']'.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * 0 means success, 1 a missing or empty response, 3 unparsable JSON.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            String temp = jsonPostRequest(1, 51);
            if (temp == null) {
                error = 1;
                result = false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    // Each element overwrites "rules", so the last one wins. An empty array still
                    // succeeds and leaves the stored text unchanged.
                    for (int i = 0; i < jArray.length(); i++) {
                        // Example: "a/nb" becomes "a", a newline, then "b".
                        String rules = jArray.getJSONObject(i).getString("content").replace("/n", "\n").replace("/r", "\r").replace("/t", "\t");
                        spe.putString("rules", rules).commit();
                    }
                    result = true;
                } catch (JSONException e) {
                    error = 3;
                    return false;
                }
            } else {
                error = 1;
                result = false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            loading.setVisibility(View.VISIBLE);
            // Hides any earlier error while the new fetch runs.
            error_msg.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loading.setVisibility(View.INVISIBLE);
            refreshing = false;
            // Branches on error before result; result is only checked when error is 0.
            if (error == 1) {
                Toast.makeText(ctx, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(getString(R.string.error_internet));
            } else if (error == 3) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(getString(R.string.programm_error));
            } else {
                if (result) {
                    findViewById(R.id.loading_cnt).setVisibility(View.GONE);
                    agree_btn.setEnabled(true);
                    // Displays the copy just stored in preferences rather than a value passed from
                    // the task.
                    rules_txt.setText(sp.getString("rules", ""));
                }
            }
        }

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
        // Re-reads "wake" on every resume, so a changed setting applies when returning; a missing
        // value keeps the screen on.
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
