package com.multiplatform.stage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.adapters.ChatListAdapter;
import com.multiplatform.helper.ConversationHelper;
import com.multiplatform.models.ChatObject;

import java.util.LinkedList;

/**
 * The conversations stored in conversation.db, newest first. The chat notification opens it with
 * "msg" (the sender's newest message) and "type"; "msg" is not used to pick a conversation. A row
 * opens ChatActivity for that user.
 */
public class ChatListActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;

    ListView listview;
    TextView empty_tv;
    ChatListAdapter adapter;
    LinkedList<ChatObject> mListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.chat_list_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);

        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.home_chats));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        listview = (ListView) findViewById(R.id.listview);
        empty_tv = (TextView) findViewById(R.id.empty_tv);

        mListItems = new LinkedList<>();
        adapter = new ChatListAdapter(mListItems, ctx);
        listview.setAdapter(adapter);
        listview.setEmptyView(empty_tv);

        // The adapter handles only its delete and profile clicks; the rest of a row opens the
        // conversation.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < adapter.mList.size()) {
                    Intent i = new Intent(ctx, ChatActivity.class);
                    i.putExtra("user_id", adapter.mList.get(position).user_id);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Rereads the conversation list. ChatActivity clears the unread counts and the delete button
     * removes rows, so this runs on every resume, new intent and incoming message.
     */
    public void load_list() {
        LinkedList<ChatObject> temp = null;
        try {
            temp = ConversationHelper.get_chatlist(ctx);
        } catch (Exception e) {
        }
        mListItems.clear();
        if (temp != null) {
            mListItems.addAll(temp);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load_list();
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
        sp = getSharedPreferences("init", MODE_PRIVATE);
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        ctx.registerReceiver(mMessageReceiver, new IntentFilter("update_activity"));
        super.onResume();
        load_list();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ctx.unregisterReceiver(mMessageReceiver);
    }

    /**
     * GCMListenerService stores each incoming chat message before it sends "update_activity", so
     * a reload shows it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load_list();
        }
    };
}
