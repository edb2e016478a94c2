/*
 * Loads comments with GetDataTask, which posts a form to the webservice URL off the UI thread,
 * turns the JSON array reply into CommentObjects and merges them into mListItems on the UI thread.
 * Adding a comment runs insert_asynctask, which on success starts a full reload and scrolls to the
 * last row, unless a load is already running. The flags refreshing and sending are read and
 * written only on the UI thread and allow one load and one send at a time. show_empty and
 * error_msg choose between the list, a "no comments" text and an error text that retries on tap.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.multiplatform.adapters.CommentAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.CommentObject;
import com.multiplatform.models.RemixObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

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
 * The comments on one post, oldest first, and a box to add one. StageRemixAdapter and
 * StageRemixPlayerActivity open it with "post_id" and "object" (the post as Gson JSON of a
 * RemixObject). CommentAdapter deletes through mListItems, so that list is shared with the adapter
 * and only ever changed in place.
 */
public class CommentListActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;
    /**
     * The URL every request posts to, set from a string resource in onCreate.
     */
    String webservice = "";

    public LinkedList<CommentObject> mListItems;
    CommentAdapter adapter;
    ListView listview;
    SwipyRefreshLayout refresh_layout;
    TextView error_msg;
    View loading;
    EditText comment_et;
    View send_btn;

    /**
     * Stays "0" when neither the "post_id" extra nor the post JSON gives an id.
     */
    String post_id = "0";
    RemixObject data;

    /**
     * Allows only one GetDataTask at a time.
     */
    boolean refreshing = false;
    /**
     * Set while a comment is being sent, so a second tap on send starts nothing.
     */
    boolean sending = false;
    /**
     * Set after the first finished load, so the empty text is not shown before anything came.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.comment_list_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);
        webservice = getString(R.string.webservice);

        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.comments_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        // The post: "object" when the caller could serialize it, else only its id. CommentAdapter
        // needs data.id and data.user_id to be non-null.
        try {
            // A missing "object" extra makes Gson return null, and bad JSON throws; both leave
            // data null.
            data = new Gson().fromJson(getIntent().getStringExtra("object"), RemixObject.class);
        } catch (Exception e) {
            data = null;
        }
        if (data == null) {
            data = new RemixObject();
        }
        String extra_id = getIntent().getStringExtra("post_id");
        // The extra wins over data.id when it has text; " 15 " becomes "15".
        if (extra_id != null && extra_id.trim().length() != 0) {
            post_id = extra_id.trim();
        } else if (data.id != null) {
            post_id = data.id.trim();
        }
        // data.id is filled only when absent, so a post JSON id is kept even if the extra differs.
        if (data.id == null) {
            data.id = post_id;
        }
        if (data.user_id == null) {
            data.user_id = "";
        }

        listview = (ListView) findViewById(R.id.listview);
        refresh_layout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        error_msg = (TextView) findViewById(R.id.error_msg);
        loading = findViewById(R.id.loading);
        comment_et = (EditText) findViewById(R.id.comment_et);
        send_btn = findViewById(R.id.send_btn);

        mListItems = new LinkedList<>();
        adapter = new CommentAdapter(mListItems, ctx);
        // CommentAdapter reads data for the post, so it is set before the list is shown.
        adapter.data = data;
        listview.setAdapter(adapter);

        // A delete in the adapter can empty the list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                show_empty();
            }
        });

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A second pull during a load starts nothing, and the spinner is stopped by hand
                // because no task will stop it.
                if (!refreshing) {
                    // A pull from the top reloads from the start; a pull from the bottom appends
                    // the next page.
                    new GetDataTask(direction == SwipyRefreshLayoutDirection.TOP).execute();
                } else {
                    refresh_layout.setRefreshing(false);
                }
            }
        });

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error text doubles as a retry button, giving a full reload.
                if (!refreshing) {
                    error_msg.setVisibility(View.GONE);
                    new GetDataTask(true).execute();
                }
            }
        });

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = comment_et.getText().toString().trim();
                if (content.length() == 0) {
                    Toast.makeText(ctx, getString(R.string.comment_empty), Toast.LENGTH_SHORT).show();
                } else if (!sending) {
                    new insert_asynctask(content).execute();
                }
            }
        });

        // The first load; the full-screen loading view shows because the list is still empty.
        new GetDataTask(true).execute();
    }

    /**
     * Shows the "no comments" text when a finished load left the list empty.
     */
    public void show_empty() {
        if (mListItems.size() == 0) {
            // During a load refreshing is true, so the empty text waits for the result.
            // onPostExecute clears refreshing before it notifies the adapter, so the observer's
            // call can show it.
            if (loaded && !refreshing) {
                error_msg.setText(getString(R.string.no_data));
                error_msg.setVisibility(View.VISIBLE);
            }
        } else {
            error_msg.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one page of comments. is_pullup reloads from offset 0 and replaces the list; otherwise
     * the page after the rows held is appended. error codes: 0 none, 1 no connection or empty
     * body, 2 server result "false" or no comments array, 3 unparsable JSON.
     */
    private class GetDataTask extends AsyncTask<Boolean, Boolean, Boolean> {
        boolean is_pullup;
        String offset;
        int error = 0;
        LinkedList<CommentObject> templist = new LinkedList<>();

        public GetDataTask(boolean is_pullup) {
            this.is_pullup = is_pullup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // Read on the UI thread before the background work. A pull from the bottom with 20
            // comments held asks from offset "20".
            offset = is_pullup ? "0" : "" + mListItems.size();
            // With rows already shown, only the swipe spinner marks the load.
            if (mListItems.size() == 0) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp = comments_request(offset);

            if (temp == null || temp.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                // The reply is an array of objects, each with "result" and "comments". A missing
                // "result" throws JSONException and gives error 3.
                JSONArray jArray = new JSONArray(temp);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_obj = jArray.getJSONObject(i);
                    // A single "false" object fails the whole page, even if earlier objects held
                    // comments.
                    if (json_obj.getString("result").trim().equals("false")) {
                        error = 2;
                        return false;
                    }
                    JSONArray jArray2 = null;
                    try {
                        jArray2 = json_obj.getJSONArray("comments");
                    } catch (Exception e) {
                    }
                    // A missing or non-array "comments" gives error 2 rather than 3.
                    if (jArray2 == null) {
                        error = 2;
                        return false;
                    }
                    // A comment missing a field is skipped on its own.
                    for (int j = 0; j < jArray2.length(); j++) {
                        try {
                            JSONObject oneObject = jArray2.getJSONObject(j);
                            CommentObject obj = new CommentObject();
                            obj.id = oneObject.getString("id");
                            obj.comment_author_id = oneObject.getString("comment_author_id");
                            obj.comment_author_name = oneObject.getString("comment_author_name");
                            obj.comment_author_image = oneObject.getString("comment_author_image");
                            obj.comment_content = oneObject.getString("comment_content");
                            obj.comment_date = oneObject.getString("comment_date");
                            // level is optional and defaults to an empty string, unlike the fields
                            // above, whose absence drops the comment.
                            obj.level = oneObject.optString("level", "");
                            templist.add(obj);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (JSONException e) {
                error = 3;
                return false;
            }
            // An empty outer array also succeeds with no comments, so a top pull then clears the
            // list.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            refresh_layout.setRefreshing(false);
            loading.setVisibility(View.GONE);
            refreshing = false;

            // templist was filled off the UI thread; it is merged into the shared list only here,
            // on the UI thread.
            if (result) {
                loaded = true;
                if (is_pullup) {
                    // Only a full reload replaces the rows; a bottom pull appends after them.
                    mListItems.clear();
                }
                mListItems.addAll(templist);
                adapter.notifyDataSetChanged();
                show_empty();
            } else {
                int msg;
                if (error == 1) {
                    msg = R.string.connection_error;
                } else if (error == 2) {
                    msg = R.string.no_data;
                } else {
                    msg = R.string.programm_error;
                }
                Toast.makeText(ctx, getString(msg), Toast.LENGTH_SHORT).show();
                // With rows shown, a failed load only toasts and keeps them; the error text
                // appears only over an empty list.
                if (mListItems.size() == 0) {
                    error_msg.setText(getString(msg));
                    error_msg.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the guard so later pulls and retries can start again.
            refreshing = false;
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a comment, then reloads the list and scrolls to it (the list is oldest first).
     * error codes: 1 no connection or empty body, 2 server result "false", 3 unparsable JSON.
     */
    private class insert_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        String content;
        int error = 0;

        public insert_asynctask(String content) {
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // sending and the disabled button both block a second send until onPostExecute.
            sending = true;
            send_btn.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp = insert_request(content);
            if (temp == null || temp.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONArray jArray = new JSONArray(temp);
                for (int i = 0; i < jArray.length(); i++) {
                    // A missing "result" throws JSONException, giving error 3.
                    if (jArray.getJSONObject(i).getString("result").trim().equals("false")) {
                        error = 2;
                        return false;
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
            sending = false;
            send_btn.setEnabled(true);
            if (result) {
                comment_et.setText("");
                Toast.makeText(ctx, getString(R.string.comment_added), Toast.LENGTH_SHORT).show();
                // If a load is running, no reload is started, so the new comment appears only on
                // the next load and there is no scroll.
                if (!refreshing) {
                    new GetDataTask(true) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // super runs first so the list already holds the reloaded rows; the
                            // last row is the newest comment.
                            super.onPostExecute(result);
                            if (mListItems.size() != 0) {
                                listview.setSelection(mListItems.size() - 1);
                            }
                        }
                    }.execute();
                }
            } else if (error == 1) {
                Toast.makeText(ctx, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists the comments of post_id from offset id_num (num 222006). Returns null on any failure.
     */
    public String comments_request(String id_num) {
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "222006");
        fb.add("post_id", post_id);
        // Falls back to user id "0" when none is stored.
        fb.add("user_id", sp.getString("user_id", "0"));
        fb.add("id_num", id_num);
        return post(fb.build());
    }

    /**
     * Adds a comment to post_id (num 222007). Returns null on any failure.
     */
    public String insert_request(String content) {
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "222007");
        fb.add("post_id", post_id);
        fb.add("user_id", sp.getString("user_id", "0"));
        fb.add("content", content);
        return post(fb.build());
    }

    public String post(RequestBody formBody) {
        String s = null;
        try {
            // The call blocks the calling thread, so it must run off the UI thread, as both tasks
            // do; a new client is built for each call.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            s = response.body().string();
            if (s != null) {
                // Every reply is passed through convertStandardJSONString before the tasks parse
                // it.
                s = convertStandardJSONString(s);
            }
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        // Removes the quotes around objects embedded as strings: {"k":"{"a":1}"} becomes
        // {"k":{"a":1}} after the first and third replacements.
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
        // Read again on each resume so a "wake" change made elsewhere takes effect; a missing
        // value keeps the screen on.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        // Sends a screen view on every resume, not only on the first.
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
