/*
 * Shows one chat conversation with the peer whose id arrives in the "user_id" intent extra.
 * Messages are kept locally through ConversationHelper and fed into mlist, which ChatAdapter
 * renders in the list view. Three AsyncTasks do the work: GetDataTask pages stored messages in at
 * the top, insert_async posts typed text to the webservice and appends it on success, and
 * pay_asynctask requests a paid conversation start. Each task changes views only in its
 * onPreExecute and onPostExecute, and they share mlist, adapter and the refreshing flag. A
 * broadcast with action "update_activity", registered in onResume and unregistered in onPause,
 * appends messages that arrive for this peer while the screen is showing.
 */
package com.multiplatform.stage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.multiplatform.adapters.ChatAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.ConversationHelper;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.ChatObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    /**
     * Ordered oldest to newest. Paging inserts older pages at index 0, while sent and received
     * messages are appended at the end. The adapter reads this same list object.
     */
    LinkedList<ChatObject> mlist;
    ChatAdapter adapter;

    /**
     * Holds the most recently started load task and is replaced on every start. Only the
     * refreshing flag keeps two loads from overlapping.
     */
    GetDataTask background_task;
    Context ctx;
    TextView error_msg;
    View loading;
    ListView listview;
    SwipyRefreshLayout refresh_layout;
    EditText message_et;
    ImageView send_btn;
    View send_loading;

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    /**
     * Id of the peer in this chat, as opposed to sp's "user_id", which is the account's own id
     * sent in every request.
     */
    String user_id = "0";
    /**
     * True while GetDataTask or pay_asynctask runs. Swipe-to-refresh and the retry tap on
     * error_msg are ignored while it is set.
     */
    boolean refreshing = false;
    /**
     * Set only while insert_async runs, from onPreExecute through onPostExecute.
     */
    boolean refreshing_insert = false;

    NotificationManager notificationManager;

    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.chat_layout);

        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        // May be null if the extra is absent. In that case the Long.valueOf below throws and the
        // fixed fallback id is used.
        user_id = getIntent().getStringExtra("user_id");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        webservice = getString(R.string.webservice);

        // Obtain the shared Tracker instance.
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // Session timeout in seconds, so 300 means five minutes.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Notifications for this chat are keyed by the peer's numeric id, so opening the chat
        // clears that notification. A non-numeric or missing id falls back to the fixed value
        // 6536, which the receiver below uses too.
        long cancel_id = 6536;
        try {
            cancel_id = Long.valueOf(user_id);
        } catch (Exception ex) {
        }
        notificationManager.cancel((int) cancel_id);

        error_msg = (TextView) findViewById(R.id.error_msg);
        loading = findViewById(R.id.loading);
        refresh_layout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        listview = (ListView) findViewById(R.id.listview);
        send_btn = (ImageView) findViewById(R.id.send);
        message_et = (EditText) findViewById(R.id.pm);
        send_loading = findViewById(R.id.send_loading);

        // The error label works as a retry button. A tap hides it and reloads, but only when no
        // load or payment is already running.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    if (error_msg.getVisibility() == View.VISIBLE) {
                        error_msg.setVisibility(View.GONE);
                        background_task = new GetDataTask(false);
                        background_task.execute();
                    }
                }
            }
        });

        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new pay_asynctask().execute();
            }
        });
        ((TextView) findViewById(R.id.pay_tv)).setText(getString(R.string.chat_point).replace("***", " " + sp.getInt("chat_point", Constant.chat_point)));

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored. The trim applies only to this check and to the
                // request body.
                if (message_et.getText().toString().trim().length() != 0) {
                    new insert_async().execute();
                }
            }
        });

        mlist = new LinkedList<ChatObject>();
        // The anonymous subclass adds nothing, so the adapter behaves exactly like ChatAdapter.
        adapter = new ChatAdapter(mlist, ctx) {
        };

        listview.setAdapter(adapter);
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // Only a pull from the top starts a load of earlier messages. During a running
                    // task, the spinner is simply stopped.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        background_task = new GetDataTask(true);
                        background_task.execute();
                    }
                } else {
                    refresh_layout.setRefreshing(false);
                }
            }
        });

        // Marks the conversation as read before the first page loads.
        ConversationHelper.update_unread(ctx, user_id);
        loading.setVisibility(View.VISIBLE);
        background_task = new GetDataTask(false);
        background_task.execute();
    }

    /**
     * Builds the form that both the send and pay tasks post, with num selecting the server
     * operation. Both the own id and the peer id are sent, along with the current input text.
     * get_image is "1" only when no local conversation exists yet. The OkHttp call is synchronous,
     * so this must run off the main thread. The method returns the normalized body, or null if the
     * call or the body read throws.
     */
    public String jsonPostRequest(int num, String id) {
        RequestBody formBody = null;
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "" + num);
        fb.add("user_id", sp.getString("user_id", "0"));
        fb.add("notification_user_id", id);
        fb.add("message", "" + message_et.getText().toString().trim());
        fb.add("notification_name", sp.getString("first_name", ""));
        fb.add("notification_image", sp.getString("image", ""));
        if (!ConversationHelper.conversation_exist(ctx, user_id)) {
            fb.add("get_image", "1");
        } else {
            fb.add("get_image", "0");
        }

        formBody = fb.build();
        String s = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            s = response.body().string();
            if (s != null) {
                s = convertStandardJSONString(s);
            }
        } catch (Exception ex) {
            s = null;
        }

        return s;
    }

    /**
     * Unwraps JSON objects the server sent as quoted strings. For example, after unquote_objects,
     * {"a":"{"b":1}"} becomes {"a":{"b":1}"} once "{ is replaced, then {"a":{"b":1}} once }" is
     * replaced. The replacements apply to every match, wherever it appears in the text.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    /**
     * Sends the input text, stores the sent message locally once the server accepts it, and then
     * appends it to the visible list.
     */
    private class insert_async extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        ChatObject obj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing_insert = true;
            // Input and send button stay disabled until onPostExecute, so one message cannot be
            // sent twice.
            message_et.setEnabled(false);
            send_btn.setEnabled(false);
            send_loading.setVisibility(View.VISIBLE);
            send_btn.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Error codes: 1 means the response is missing or blank, 2 means the server answered
            // result "false", and 3 means the JSON could not be parsed.
            String temp = jsonPostRequest(1011, user_id);
            if (temp == null) {
                error = 1;
                return false;
            } else {
                if (temp != null && !temp.trim().equals("")) {
                    try {
                        JSONObject json_obj = new JSONObject(temp);
                        String temp_result = json_obj.getString("result");
                        if (temp_result.trim().equals("false")) {
                            error = 2;
                            return false;
                        } else {
                            // If the response carries no date, the device time in milliseconds, as
                            // a string, is used instead.
                            String date = System.currentTimeMillis() + "";
                            try {
                                date = json_obj.getString("date");
                            } catch (Exception ex) {
                            }
                            obj = new ChatObject();
                            // Both fields are optional. If conversation_image is missing,
                            // getString throws before conversation_name is read, so both stay
                            // unset.
                            try {
                                obj.conversation_image = json_obj.getString("conversation_image");
                                obj.conversation_name = json_obj.getString("conversation_name");
                            } catch (Exception ex) {
                            }
                            obj.user_id = user_id;
                            // "1" marks the account's own outgoing message. pay_asynctask uses "3"
                            // for its conversation-created entry.
                            obj.self = "1";
                            obj.name = sp.getString("first_name", "");
                            obj.image = sp.getString("image", "");
                            obj.date = date;
                            // The message is re-read untrimmed, so it is stored and shown exactly
                            // as typed.
                            obj.msg = message_et.getText().toString();
                            ConversationHelper.insert_message(ctx, obj);
                            return true;
                        }
                    } catch (JSONException e) {
                        error = 3;
                        return false;
                    }
                } else {
                    error = 1;
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            message_et.setEnabled(true);
            send_btn.setEnabled(true);
            send_btn.setVisibility(View.VISIBLE);
            send_loading.setVisibility(View.GONE);
            // Error 2 shows no toast. The controls are simply re-enabled.
            if (error == 1) {
                Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            } else if (error == 3) {
                Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                if (error != 2) {
                    if (result) {
                        // The input is cleared only on success, so text that failed to send stays
                        // available for another try.
                        message_et.setText("");
                        mlist.add(obj);
                        adapter.mList = mlist;
                        if (mlist.size() > 0) {
                            error_msg.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                        // Scrolls with animation so the new bubble slides into view.
                        move_down(true);
                    }
                }
            }
            refreshing_insert = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to open a paid conversation with the peer. On success it stores a
     * "conversation created" entry. When the server refuses, it sends the user to the payment
     * screen.
     */
    public class pay_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            String temp = jsonPostRequest(222004, user_id);
            if (temp == null) {
                error = 1;
                return false;
            } else {
                if (temp != null && !temp.trim().equals("")) {
                    try {
                        JSONObject oneObject = new JSONObject(temp);
                        // Only the exact string "true" counts as success. Anything else becomes
                        // error 4, which onPostExecute treats as too few points.
                        if (oneObject.getString("result").equals("true")) {
                            String date = System.currentTimeMillis() + "";
                            try {
                                date = oneObject.getString("date");
                            } catch (Exception ex) {
                            }
                            ChatObject obj = new ChatObject();
                            try {
                                obj.conversation_image = oneObject.getString("conversation_image");
                                obj.conversation_name = oneObject.getString("conversation_name");
                            } catch (Exception ex) {
                            }
                            obj.user_id = user_id;
                            // "3" tags this as a system-style entry whose text is the
                            // conversation_created string rather than user input.
                            obj.self = "3";
                            obj.name = sp.getString("first_name", "");
                            obj.image = sp.getString("image", "");
                            obj.date = date;
                            obj.msg = ctx.getString(R.string.conversation_created);
                            ConversationHelper.insert_message(ctx, obj);
                            return true;
                        } else {
                            error = 4;
                            return false;
                        }
                    } catch (JSONException e) {
                        error = 3;
                        return false;
                    }
                } else {
                    error = 1;
                    return false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses refreshing, so pull-to-refresh and retry are blocked while the payment
            // request runs.
            refreshing = true;
            findViewById(R.id.pay_loading_cnt).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            findViewById(R.id.pay_loading_cnt).setVisibility(View.GONE);
            refreshing = false;
            if (error == 1) {
                Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            } else if (error == 3) {
                Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else if (error == 4) {
                // Error 4 both warns the user and opens PaymentActivity so more points can be
                // bought.
                Toast.makeText(ctx, ctx.getString(R.string.point_low), Toast.LENGTH_SHORT).show();

                Intent i = new Intent(ctx, PaymentActivity.class);
                startActivity(i);
            } else {
                if (result) {
                    Toast.makeText(ctx, ctx.getString(R.string.payment_chat_complete), Toast.LENGTH_SHORT).show();
                    // Now that a conversation is stored locally, this hides the pay button.
                    check_pay_user();
                }
            }
        }
    }

    /**
     * Reads a page of stored messages for the peer and prepends it to the list. It runs both on
     * the first load and on each pull from the top.
     */
    private class GetDataTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        LinkedList<ChatObject> temp_result;
        boolean is_pullup = false;

        public GetDataTask(boolean is_pullup) {
            super();
            this.is_pullup = is_pullup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // The full-screen loader appears only while the list is empty. Later pulls show only
            // the swipe spinner.
            if (mlist != null && mlist.size() == 0) {
                loading.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // The first load passes "0". After that, the id of the oldest shown message is
                // passed, and the result is prepended as the page before it.
                String first_id = "0";
                if (mlist.size() > 0) {
                    first_id = mlist.get(0).id;
                }
                // An empty id skips the query and yields an empty list, which is then reported as
                // error 2 below.
                temp_result = first_id.equals("") ? new LinkedList<ChatObject>() : ConversationHelper.get_messages(ctx, user_id, first_id);
            } catch (Exception ex) {
                error = 3;
                return false;
            }
            // An empty page is error 2. The no_message text appears only when the list is empty,
            // so a pull that finds nothing new just ends.
            if (temp_result == null || temp_result.size() == 0) {
                error = 2;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            boolean scroll_down = false;
            refreshing = false;
            refresh_layout.setRefreshing(false);
            loading.setVisibility(View.INVISIBLE);
            if (error == 1) {
                Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (mlist.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(ctx.getString(R.string.connection_error));
                }
            } else if (error == 3) {
                if (mlist.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(ctx.getString(R.string.programm_error));
                }
            } else if (error == 2) {
                if (mlist.size() == 0) {
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(ctx.getString(R.string.no_message));
                }
            } else {
                if (result) {
                    if (temp_result.size() != 0) {
                        // Jumps to the bottom only when the first page fills an empty list, so
                        // later pages do not move the view away from what the user is reading.
                        if (mlist.size() == 0) {
                            scroll_down = true;
                        }
                        // Inserting at index 0 keeps the list in order from oldest to newest.
                        mlist.addAll(0, temp_result);
                        adapter.mList = mlist;
                        if (error_msg.getVisibility() == View.VISIBLE) {
                            error_msg.setVisibility(View.GONE);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            if (scroll_down) {
                move_down(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the flag and the loader so later refreshes are not blocked after a cancel.
            super.onCancelled();
            refreshing = false;
            loading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves like the back button.
                onBackPressed();

                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }

        return flag;
    }

    /**
     * Rebuilds the block UI from the "block_users" preference, which stores ids as "*id*" pieces.
     * For example, blocking 7 and 17 gives "*7*17*". Checking for "*7*" then matches only 7, not
     * 17.
     */
    public void check_block_user() {
        if (sp.getString("block_users", "").contains("*" + user_id + "*")) {
            ((ImageView) findViewById(R.id.block_btn)).setImageResource(R.drawable.lock);
            // While the peer is blocked, a tap on the overlay or the lock icon asks whether to
            // unblock.
            findViewById(R.id.block_container).setVisibility(View.VISIBLE);
            findViewById(R.id.block_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_unblock_dialog();
                }
            });
            findViewById(R.id.block_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_unblock_dialog();
                }
            });
        } else {
            ((ImageView) findViewById(R.id.block_btn)).setImageResource(R.drawable.unlock);
            findViewById(R.id.block_container).setVisibility(View.GONE);
            findViewById(R.id.block_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Appends this peer's token and commits. Calling this method again then swaps
                    // the icon and installs the listener for the blocked state.
                    spe.putString("block_users", sp.getString("block_users", "") + "*" + user_id + "*").commit();
                    check_block_user();
                }
            });
        }
    }

    /**
     * Toggles the peer's "*id*" token in the "mute_users" preference the same way the block list
     * does, then re-runs itself to swap the icon and listener.
     */
    public void check_mute_user() {
        if (sp.getString("mute_users", "").contains("*" + user_id + "*")) {
            ((ImageView) findViewById(R.id.mute_btn)).setImageResource(R.drawable.mute);
            findViewById(R.id.mute_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes every occurrence of this peer's token from the string.
                    spe.putString("mute_users", sp.getString("mute_users", "").replace("*" + user_id + "*", "")).commit();
                    check_mute_user();
                }
            });
        } else {
            ((ImageView) findViewById(R.id.mute_btn)).setImageResource(R.drawable.unmute);
            findViewById(R.id.mute_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spe.putString("mute_users", sp.getString("mute_users", "") + "*" + user_id + "*").commit();
                    check_mute_user();
                }
            });
        }
    }

    /**
     * Acts only while the pay button is visible, hiding it once a local conversation exists. This
     * code never shows the button again after that.
     */
    public void check_pay_user() {
        if (findViewById(R.id.pay_btn).getVisibility() == View.VISIBLE) {
            if (!ConversationHelper.conversation_exist(ctx, user_id)) {
                findViewById(R.id.pay_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.pay_btn).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the list lays out new rows, so getCount already includes them. If anim is true it
     * smooth-scrolls, otherwise it jumps straight to the last row.
     */
    public void move_down(final boolean anim) {
        listview.post(new Runnable() {
            @Override
            public void run() {
                if (anim) {
                    listview.smoothScrollToPosition(listview.getCount() - 1);
                } else {
                    listview.setSelection(listview.getCount() - 1);
                }
            }
        });
    }

    /**
     * Asks whether to unblock. "Yes" removes every "*id*" token for the peer, then refreshes the
     * block UI. "No" just closes the dialog.
     */
    public void show_unblock_dialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        spe.putString("block_users", sp.getString("block_users", "").replace("*" + user_id + "*", "")).commit();
                        check_block_user();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.unblock_desc)).setPositiveButton(ctx.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(ctx.getString(R.string.no), dialogClickListener);
        Dialog dialog = builder.create();
        dialog.show();
        // The buttons exist only after show(). This dialog has no neutral button, so the catch
        // absorbs the resulting failure and leaves the other two recolored.
        try {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        // Re-syncs the block, mute and pay state from preferences on every return to the screen.
        check_block_user();
        check_mute_user();
        check_pay_user();
        // Must stay paired with the unregister in onPause. Unregistering a receiver that is not
        // registered throws an IllegalArgumentException.
        ctx.registerReceiver(mMessageReceiver, new IntentFilter("update_activity"));
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        // The screen stays on unless the "wake" preference is explicitly false.
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ctx.unregisterReceiver(mMessageReceiver);
    }

    /**
     * Appends incoming chat messages for this peer while the screen is visible. A failure
     * anywhere, such as a missing type or bad JSON, is swallowed and the message is dropped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("type");
                if (type.equals("chat")) {
                    ChatObject obj = new Gson().fromJson(intent.getStringExtra("msg"), ChatObject.class);
                    // Messages from other conversations are ignored here.
                    if (!obj.user_id.equals(user_id)) return;
                    ConversationHelper.update_unread(ctx, user_id);
                    long cancel_id = 6536;
                    try {
                        cancel_id = Long.valueOf(obj.user_id);
                    } catch (Exception ex) {
                    }
                    notificationManager.cancel((int) cancel_id);
                    // The message is appended at the bottom and the list scrolls to it. The pay
                    // check runs afterwards, since an incoming message can mean a conversation now
                    // exists.
                    mlist.add(obj);
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                    move_down(true);
                    error_msg.setVisibility(View.GONE);
                    check_pay_user();
                }
            } catch (Exception ex) {
            }
        }
    };
}
