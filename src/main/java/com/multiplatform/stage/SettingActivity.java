/*
 * Settings screen that loads three preferences from the "init" file into two switches and a text
 * field, writes each change back at once with commit, and applies the keep-screen-on flag to its
 * own window. It also shows the last stored push message. That message is refreshed on create, on
 * resume, on a new intent, and whenever a "gcm" broadcast arrives while the screen is in the
 * foreground. The receiver is registered in onResume and removed in onPause, so those two calls
 * must stay paired.
 */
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Writes the preferences the other screens read: "wake" (keep the screen on, default true),
 * "mute_chat" (no chat notifications, default false) and "copy" (the folder under external
 * storage where songs are saved, default "StageMusic"). It also shows the last plain push
 * message, which GCMListenerService stores in AppDef.preferences and which opens this screen
 * with "gcm" = true.
 */
public class SettingActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;
    /**
     * One editor, taken from the first sp, is shared by every listener; each put is committed
     * immediately rather than batched.
     */
    SharedPreferences.Editor spe;

    CompoundButton wake_switch, mute_switch;
    EditText copy_et;
    TextView notify_title_tv, notify_content_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.setting_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.home_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // Session timeout is given in seconds, so 300 means five minutes.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        wake_switch = (CompoundButton) findViewById(R.id.wake_switch);
        mute_switch = (CompoundButton) findViewById(R.id.mute_switch);
        copy_et = (EditText) findViewById(R.id.copy_et);
        notify_title_tv = (TextView) findViewById(R.id.notify_title_tv);
        notify_content_tv = (TextView) findViewById(R.id.notify_content_tv);

        // The "wake" default of true here must match the default set_wake reads, or the switch and
        // the window flag would disagree on first run.
        wake_switch.setChecked(sp.getBoolean("wake", true));
        mute_switch.setChecked(sp.getBoolean("mute_chat", false));
        copy_et.setText(sp.getString("copy", "StageMusic"));

        wake_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The commit must come before set_wake, because set_wake reads "wake" back from sp
                // instead of using isChecked; swapped, it would apply the previous value.
                spe.putBoolean("wake", isChecked).commit();
                set_wake();
            }
        });
        mute_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spe.putBoolean("mute_chat", isChecked).commit();
            }
        });

        // The folder name is joined to the external storage path by ShareActivity and
        // MyFileActivity, so it must be one plain folder name.
        findViewById(R.id.copy_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so "  Songs " is stored as "Songs" and written
                // back into the field at the success branch.
                String folder = copy_et.getText().toString().trim();
                if (folder.length() == 0) {
                    Toast.makeText(ctx, getString(R.string.error_all_empty), Toast.LENGTH_SHORT).show();
                } else if (folder.contains("/") || folder.contains("\\") || folder.equals(".") || folder.equals("..")) {
                    // Input such as "a/b", "x\y", "." or ".." is rejected with this message and
                    // nothing is stored.
                    Toast.makeText(ctx, getString(R.string.setting_copy_error), Toast.LENGTH_SHORT).show();
                } else {
                    spe.putString("copy", folder).commit();
                    copy_et.setText(folder);
                    Toast.makeText(ctx, getString(R.string.edit_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });

        show_notify();
    }

    /**
     * Shows the title and content of the last plain push message.
     */
    public void show_notify() {
        // These keys are read from AppDef.preferences, not from sp; a missing key yields "".
        String title = AppDef.preferences.getString("notify_title", "");
        String content = AppDef.preferences.getString("notify_content", "");
        // Whitespace-only text counts as empty; only when both parts are empty does the
        // placeholder show and the content line collapse.
        if (title.trim().length() == 0 && content.trim().length() == 0) {
            notify_title_tv.setText(getString(R.string.setting_no_notify));
            notify_content_tv.setText("");
            notify_content_tv.setVisibility(View.GONE);
        } else {
            notify_title_tv.setText(title);
            notify_content_tv.setText(content);
            notify_content_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored flag (default true) is read rather than the switch state, and the flag is added
     * to or cleared from this activity's window only.
     */
    public void set_wake() {
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent; the reused screen then
        // re-reads the message.
        setIntent(intent);
        show_notify();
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
        // sp is re-fetched before set_wake so the window flag follows the stored value each time
        // the screen returns.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        set_wake();
        // Broadcasts sent while paused are missed, so show_notify is called again just below to
        // catch up.
        ctx.registerReceiver(mMessageReceiver, new IntentFilter("gcm"));
        super.onResume();
        show_notify();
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
     * GCMListenerService sends "gcm" (with an empty "message") after it stored a new push text.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored; the message is always re-read from the stored
            // preferences.
            show_notify();
        }
    };
}
