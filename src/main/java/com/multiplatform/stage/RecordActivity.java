package com.multiplatform.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The recording screen that RecordSettingActivity opens. For now it keeps the song and the
 * options it was given and shows the song's name; recording comes later.
 */
public class RecordActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * The song id (untrimmed; "vocal_remove" for a track made in StageMakeMusicActivity), and the
     * strings ShareActivity reads later.
     */
    String id = "";
    String singer_name = "";
    String name = "";
    String image = "";
    String cat = "";
    boolean option_lyric = true;
    /**
     * opt0..opt9: true when that option's switch was on in RecordSettingActivity.
     */
    boolean[] opt = new boolean[10];
    /**
     * Ten "0*" (free) or "1*" (premium) tokens, one per option.
     */
    String value = "";

    TextView record_title_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.record_layout);

        sp = getSharedPreferences("init", 0);
        spe = sp.edit();

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        id = string_extra("id");
        singer_name = string_extra("singer_name");
        name = string_extra("name");
        image = string_extra("image");
        cat = string_extra("cat");
        value = string_extra("value");
        option_lyric = getIntent().getBooleanExtra("option_lyric", true);
        for (int n = 0; n < opt.length; n++) {
            opt[n] = getIntent().getBooleanExtra("opt" + n, false);
        }

        record_title_tv = (TextView) findViewById(R.id.record_title_tv);
        record_title_tv.setText(name);
    }

    /**
     * A missing string extra becomes "", since ShareActivity later needs non-null id and name.
     */
    String string_extra(String key) {
        String s = getIntent().getStringExtra(key);
        return s == null ? "" : s;
    }

    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", 0);
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
