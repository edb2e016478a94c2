/*
 * Shows a paged list of the users who liked one post, loaded from the app's web service. onCreate
 * wires the list, the swipe layout and the retry text, then starts a GetDataTask. Each task posts
 * a form through jsonPostRequest on a background thread and parses the JSON into LikeObject rows;
 * on the UI thread it then appends those rows or, for a top pull, replaces the list. The
 * refreshing flag is checked by the retry and swipe triggers so that no second task starts while
 * one runs, and the current row count serves as the next paging offset. Tapping a row opens that
 * user's profile.
 */
package com.multiplatform.stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.adapters.LikeAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.LikeObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeListActivity extends AppCompatActivity {


    Context ctx;
    public Tracker mTracker;

    /**
     * The paging offset: the count of rows already loaded.
     */
    String offset = "0";
    /**
     * Holds the most recently started loader; each trigger creates a new instance, because an
     * AsyncTask can be executed only once.
     */
    GetDataTask background_task;
    /**
     * Rows loaded so far; after onCreate, rows are added or cleared only in onPostExecute, on the
     * UI thread.
     */
    LinkedList<LikeObject> mListItems;
    ListView listview;
    LikeAdapter adapter;
    SwipyRefreshLayout refresh_layout;

    TextView error_msg;


    String webservice = "";
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    View loading;

    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled; the retry and swipe
     * handlers start nothing while it is set.
     */
    boolean refreshing = false;

    /**
     * The post whose likes are listed; it comes from the launching intent and is sent as post_id
     * on every request.
     */
    String post_id = "0";


    /**
     * Page size sent as num; the intent's value is used, or 8 when the intent has none.
     */
    int num = 8;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.like_layout);


        sp =getSharedPreferences("init", Activity.MODE_PRIVATE);
        spe = sp.edit();

        // getStringExtra returns null when the caller sent no post_id, which replaces the "0"
        // default.
        post_id = getIntent().getStringExtra("post_id");
        num = getIntent().getIntExtra("num",8);

        webservice = getString(R.string.webservice);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);


        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("");

        // error msg for show error
        error_msg = (TextView) findViewById(R.id.error_msg);

        // loading progresbar
        loading = findViewById(R.id.loading);
        // listview init
        listview = (ListView) findViewById(R.id.listview);

        // refresh layout
        refresh_layout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);


        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    // The message is shown only after a failed load that left the list empty, so
                    // this retry loads in append mode starting from offset 0.
                    if (error_msg.getVisibility() == View.VISIBLE) {
                        error_msg.setVisibility(View.GONE);
                        background_task = new GetDataTask(false);
                        background_task.execute();
                    }
                }
            }
        });

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mListItems = new LinkedList<>();
        adapter = new LikeAdapter(mListItems, ctx, 0) {

        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row is looked up in adapter.mList by the id the adapter reports for it, cast
                // to int.
                int pos = (int) id;

                // A row belonging to the signed-in user, matched after trimming against the
                // user_id saved in preferences (default "0"), opens the own-profile view; any
                // other row opens that user's profile with my_profile set to false.
                if (mListItems != null && adapter.mList.get(pos).id.trim().equals(sp.getString("user_id", "0").trim())) {
                    Intent i = new Intent(ctx, StageProfileActivity.class);
                    i.putExtra("user_id", sp.getString("user_id", "0"));
                    i.putExtra("my_profile", true);
                    ctx.startActivity(i);
                } else {
                    Intent i = new Intent(ctx, StageProfileActivity.class);
                    i.putExtra("user_id", adapter.mList.get(pos).id);
                    i.putExtra("my_profile", false);
                    ctx.startActivity(i);
                }
            }
        });


        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // A TOP pull reloads from the start and replaces the list; a pull from the
                    // bottom appends the next page.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        background_task = new GetDataTask(true);
                        background_task.execute();
                    } else {
                        background_task = new GetDataTask(false);
                        background_task.execute();
                    }
                } else {
                    // While a task runs, the gesture is refused, and the spinner it showed is
                    // stopped at once instead of waiting for that task to end.
                    refresh_layout.setRefreshing(false);
                }
            }
        });

        loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        background_task = new GetDataTask(false);
        background_task.execute();
    }

    /**
     * Performs one load. The Boolean result says whether parsing succeeded, and error records the
     * reason when it did not: 1 for a null or blank response, 2 for a false result flag or a
     * missing users array, 3 for malformed JSON.
     */
    private class GetDataTask extends AsyncTask<Boolean, Boolean, Boolean> {
        List<LikeObject> templist = new ArrayList<>();
        /**
         * True for a top pull, which fetches from offset 0 and replaces the list instead of
         * appending to it.
         */
        boolean is_pullup = false;
        int error = 0;

        public GetDataTask(boolean is_pullup) {
            this.is_pullup = is_pullup;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshing = true;

            // The full-screen spinner appears only for a load into an empty list; otherwise the
            // swipe indicator shows progress.
            if (mListItems != null) {
                if (mListItems.size() == 0) {
                    loading.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            String temp = null;

            // A top pull sends "0" directly and leaves the offset field unchanged.
            if (is_pullup == true)
            {
                temp = jsonPostRequest(num,"0");
            } else {
                if (mListItems == null) {
                    offset = "0";
                } else if (mListItems.size() == 0) {
                    offset = "0";
                } else {
                    // Example: with 16 rows loaded and num 8, the request asks for the rows
                    // starting at 16.
                    offset = "" + mListItems.size();
                }
                temp = jsonPostRequest(num ,offset);

            }

            Boolean b;

            if (temp == null) {
                // connection error
                error = 1;
                b = false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_obj = jArray.getJSONObject(i);

                        // Every element of the top-level array must carry a result key; a missing
                        // key throws JSONException and ends as error 3, and a value of "false"
                        // ends the whole load as error 2, with no rows added.
                        String temp_result = json_obj.getString("result");
                        if (temp_result.trim().equals("false")) {
                            error = 2;
                            return false;
                        }

                        JSONArray jArray2 = null;

                        try {
                            // A missing or non-array users value is swallowed here and reported as
                            // error 2 just below.
                            jArray2 = json_obj.getJSONArray("users");
                        } catch (Exception e) {
                        }

                        if (jArray2 == null) {
                            error = 2;
                            return false;
                        }

                        for (int j = 0; j < jArray2.length(); j++) {
                            // A user missing any of the five fields is skipped on its own; the
                            // rest of the page still loads.
                            try {
                                LikeObject obj = new LikeObject();

                                JSONObject oneObject = jArray2.getJSONObject(j);

                                obj.image = oneObject.getString("image_user_app");
                                obj.name = oneObject.getString("view_name_app");
                                obj.status = oneObject.getString("status_app");
                                obj.id = oneObject.getString("user_id");
                                obj.level = oneObject.getString("music_type_price");

                                templist.add(obj);


                            } catch (Exception e) {
                            }

                        }
                    }

                } catch (JSONException e) {
                    error = 3;
                    return false;
                }
                // This is reached even when the arrays were empty, so a successful load can add no
                // rows.
                b = true;
            } else {
                // no result
                error = 1;
                b = false;
            }
            return b;

        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The swipe spinner stops whatever the outcome.
            refresh_layout.setRefreshing(false);
            // The rows change here, on the UI thread, and only after the whole response parsed,
            // so a failed refresh keeps the old rows.
            if (result) {
                if (mListItems == null) {
                    mListItems = new LinkedList<>();
                }
                if (is_pullup == true) {
                    mListItems.clear();
                }
                for (int i = 0; i < templist.size(); i++) {
                    mListItems.add(templist.get(i));
                }
            }


            // Each error shows a toast; the tappable message also appears, but only when there are
            // no rows to keep on screen.
            if (error == 1) {
                Toast.makeText(ctx, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (mListItems.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.connection_error));
                }
            } else if (error == 3) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if (mListItems.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                Toast.makeText(ctx, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if (mListItems.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.no_data));
                }
            } else if (result && mListItems.size() != 0) {
                adapter.mList = mListItems;
                adapter.orginalList = mListItems;

                if (error_msg.getVisibility() == View.VISIBLE) {
                    error_msg.setVisibility(View.GONE);
                }

            }

            // Runs for every outcome, so a cleared or grown list is redrawn.
            adapter.notifyDataSetChanged();

            loading.setVisibility(View.INVISIBLE);
            // Cleared last, after the list is updated, so a new trigger cannot start before this
            // result is applied.
            refreshing = false;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this reset, a cancelled task would cause every later refresh to be refused.
            refreshing = false;
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends a blocking POST to the web service URL, so it has to run off the main thread; in this
     * class it is called only from doInBackground. It returns the body after
     * convertStandardJSONString, or null on any exception, which the task reports as a connection
     * error.
     */
    public String jsonPostRequest(int num ,String id)
    {

        // jsonobject network connection
        String s = null;

        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num",""+num);
        fb.add("post_id",post_id);
        // user_id is read from the launching intent on every call, not from preferences.
        fb.add("user_id",getIntent().getStringExtra("user_id"));
        // id_num carries the paging offset, which is "0" for a fresh page.
        fb.add("id_num",id);

        RequestBody formBody = fb.build();

        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();

            s = response.body().string();

            if(s != null)
            {
                s = convertStandardJSONString(s);

            }

        } catch (Exception e)
        {
            s = null;
        }


        return s;
    }

    /**
     * Unwraps quoted objects and drops the quotes around object literals: "{ becomes {,
     * }", becomes }, and }" becomes }. It works on the whole body, so string values containing
     * these pairs are changed as well.
     */
    public String convertStandardJSONString(String data_json) {

        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");

        return data_json;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", Activity.MODE_PRIVATE);
        // The wake preference, true when unset, keeps the screen on while this list is showing; it
        // is read on each resume, so a change made elsewhere takes effect on return.
        if(sp.getBoolean("wake", true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            // Sends a screen view named LikeListActivity on each resume.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
