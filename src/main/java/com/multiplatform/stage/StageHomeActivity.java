/*
 * Builds the home screen: a toolbar, one button per section that starts its activity, and a
 * ranking list filled from the webservice. onCreate starts rank_asynctask, which posts request
 * 222008 through jsonPostRequest on a background thread and repairs the reply with
 * convertStandardJSONString. It parses the reply into a temporary list and, back on the UI thread,
 * copies that list into mListItems, the list RankAdapter draws. The refreshing flag is set in
 * onPreExecute and cleared when the task ends, and it stops the error text from starting a second
 * load. Profile taps go through goto_profile, and onResume re-applies the "wake" preference and
 * redraws the list.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.adapters.RankAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.RankObject;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub that Splash, Login, Register and Share open. Its buttons lead to the app's sections, and
 * below them the ranking list is drawn by RankAdapter (row 0 is the signed-in user).
 */
public class StageHomeActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;
    /**
     * Filled from R.string.webservice in onCreate; every POST goes to this one URL.
     */
    String webservice = "";

    ListView rank_list;
    RankAdapter adapter;
    /**
     * Shared with RankAdapter and changed only on the UI thread, in onPostExecute.
     */
    LinkedList<RankObject> mListItems;
    TextView error_msg;
    View loading;

    /**
     * Allows only one rank_asynctask at a time.
     */
    boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.stage_home_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);
        webservice = getString(R.string.webservice);

        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.app_name));

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        // Register sends "register" = true once, right after a new account was made. The intro is
        // shown then, and not again when this screen is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra("register", false)) {
            startActivity(new Intent(ctx, IntroActivity.class));
        }

        findViewById(R.id.songs_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, StageSingsActivity1.class));
            }
        });
        // Without "num" StageRemixActivity lists its default category 14.
        findViewById(R.id.remix_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, StageRemixActivity.class));
            }
        });
        // 222001 is the top list: StageRemixActivity hides its filter and shows top_music_title.
        findViewById(R.id.top_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, StageRemixActivity.class);
                i.putExtra("num", 222001);
                startActivity(i);
            }
        });
        findViewById(R.id.make_music_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, StageMakeMusicActivity.class));
            }
        });
        findViewById(R.id.my_files_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, MyFileActivity.class));
            }
        });
        findViewById(R.id.my_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored user_id this passes "0", and goto_profile still treats it as the
                // own profile because both sides read the same default.
                goto_profile(sp.getString("user_id", "0"));
            }
        });
        findViewById(R.id.chats_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, ChatListActivity.class));
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, SettingActivity.class));
            }
        });
        findViewById(R.id.contact_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, ContactActivity.class));
            }
        });

        error_msg = (TextView) findViewById(R.id.error_msg);
        loading = findViewById(R.id.loading);
        rank_list = (ListView) findViewById(R.id.rank_list);

        mListItems = new LinkedList<>();
        adapter = new RankAdapter(mListItems, ctx);
        rank_list.setAdapter(adapter);

        // Row 0 is the signed-in user; any other row opens that user's profile, in my_profile mode
        // when it is the signed-in user again.
        rank_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check keeps a position past the end of mListItems from throwing, and a
                // row whose id is null opens nothing.
                if (position == 0) {
                    goto_profile(sp.getString("user_id", "0"));
                } else if (position < mListItems.size() && mListItems.get(position).id != null) {
                    goto_profile(mListItems.get(position).id);
                }
            }
        });

        // A tap on the error text retries the load.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // execute() runs onPreExecute at once on this thread, so refreshing is already
                // true before a second tap can be handled.
                if (!refreshing) {
                    error_msg.setVisibility(View.GONE);
                    new rank_asynctask().execute();
                }
            }
        });

        // The first load runs on every creation, rotations included; the list starts empty, so the
        // loading view shows.
        new rank_asynctask().execute();
    }

    /**
     * Opens a profile the way RankAdapter and LikeListActivity do: the signed-in user's own id
     * gives my_profile = true.
     */
    public void goto_profile(String user_id) {
        Intent i = new Intent(ctx, StageProfileActivity.class);
        // Both ids are trimmed before they are compared. With "12" stored, a row id of " 12" still
        // counts as the own profile, and the stored id is the one sent.
        if (user_id.trim().equals(sp.getString("user_id", "0").trim())) {
            i.putExtra("user_id", sp.getString("user_id", "0"));
            i.putExtra("my_profile", true);
        } else {
            i.putExtra("user_id", user_id);
            i.putExtra("my_profile", false);
        }
        startActivity(i);
    }

    /**
     * Loads the ranking. error codes: 0 none, 1 no connection or empty body, 2 server result
     * "false" or no users array, 3 unparsable JSON.
     */
    private class rank_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders these two, so no lock
         * is needed.
         */
        int error = 0;
        /**
         * Rows collect here off the UI thread, so the adapter never sees a half-filled mListItems.
         */
        LinkedList<RankObject> templist = new LinkedList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // The spinner shows only when no rows are on screen.
            if (mListItems.size() == 0) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Blocks this worker thread until the POST returns; null stands for any network or
            // read failure.
            String temp = jsonPostRequest(222008);

            if (temp == null || temp.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                // The reply is an array of objects, each with a "result" and a "users" array; the
                // users of every object are appended in order.
                JSONArray jArray = new JSONArray(temp);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_obj = jArray.getJSONObject(i);

                    // A missing "result" key throws JSONException and ends as error 3. A "false"
                    // in any object stops the whole load, and users already collected from earlier
                    // objects are not shown.
                    if (json_obj.getString("result").trim().equals("false")) {
                        error = 2;
                        return false;
                    }

                    JSONArray jArray2 = null;
                    try {
                        // Any failure, such as a missing key or a value that is not an array,
                        // leaves jArray2 null and gives error 2.
                        jArray2 = json_obj.getJSONArray("users");
                    } catch (Exception e) {
                    }
                    if (jArray2 == null) {
                        error = 2;
                        return false;
                    }

                    // A user entry missing a field is skipped on its own.
                    for (int j = 0; j < jArray2.length(); j++) {
                        try {
                            JSONObject oneObject = jArray2.getJSONObject(j);
                            RankObject obj = new RankObject();
                            obj.id = oneObject.getString("id");
                            obj.image = oneObject.getString("image");
                            obj.name = oneObject.getString("name");
                            obj.score = oneObject.getString("score");
                            obj.status = oneObject.getString("status");
                            obj.level = oneObject.getString("level");
                            // Only level2 is optional and becomes an empty string when absent; the
                            // other six fields are required.
                            obj.level2 = oneObject.optString("level2", "");
                            templist.add(obj);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (JSONException e) {
                error = 3;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared on success and failure alike, so tapping the error text can retry again.
            loading.setVisibility(View.GONE);
            refreshing = false;

            if (result) {
                // The adapter holds mListItems itself, so it is refilled in place.
                mListItems.clear();
                mListItems.addAll(templist);
                adapter.notifyDataSetChanged();
                // A successful reply with no users still shows the no_data text, which can be
                // tapped to retry.
                if (mListItems.size() == 0) {
                    error_msg.setText(getString(R.string.no_data));
                    error_msg.setVisibility(View.VISIBLE);
                } else {
                    error_msg.setVisibility(View.GONE);
                }
            } else {
                int msg;
                // Error 1 maps to connection_error, 2 to no_data, and 3 or any other value to
                // programm_error.
                if (error == 1) {
                    msg = R.string.connection_error;
                } else if (error == 2) {
                    msg = R.string.no_data;
                } else {
                    msg = R.string.programm_error;
                }
                Toast.makeText(ctx, getString(msg), Toast.LENGTH_SHORT).show();
                // The toast always shows, but the error text appears only over an empty list, so
                // rows from an earlier load stay on screen.
                if (mListItems.size() == 0) {
                    error_msg.setText(getString(msg));
                    error_msg.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Keeps a cancelled load from blocking later retries.
            refreshing = false;
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Posts num and the stored user_id to the webservice. Returns null on any failure.
     */
    public String jsonPostRequest(int num) {
        // Both fields are sent form-encoded as strings; when no user_id is stored, the user is
        // sent as "0".
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "" + num);
        fb.add("user_id", sp.getString("user_id", "0"));
        RequestBody formBody = fb.build();

        String s = null;
        try {
            // A new client is made per call. execute() is synchronous, so this method has to run
            // off the main thread, as it does in doInBackground.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            // Any exception here, from the connection, a missing body or the repair step, makes
            // the method return null.
            s = response.body().string();
            if (s != null) {
                s = convertStandardJSONString(s);
            }
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        // After unquote_objects, these replaces strip the quotes around objects that arrive as
        // strings. For example, ["{x}","{y}"] becomes [{x}",{y}"] after the first replace,
        // [{x},{y}"] after the second and [{x},{y}] after the third.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    @Override
    protected void onResume() {
        // Read again so that a "wake" change made in the settings screen takes effect here; a
        // missing key means the screen stays on.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        // Row 0 shows the stored name and level, which the profile screen may have changed.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // A screen view named after this class is reported on every resume, not only on creation.
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
