/*
 * Opens full screen and loads the picture from the "pic" extra into its one ImageView through the
 * shared Universal Image Loader singleton. onCreate sets up the window, the analytics tracker and
 * the loader before it asks for the image. A tap closes the screen by playing the shared-element
 * transition in reverse. onResume applies the "wake" preference from the "init" preferences and
 * reports a screen view each time the screen comes back to the foreground.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Shows the picture at the URL "pic" full screen. StageProfileActivity and
 * StageRemixPlayerActivity open it with a shared-element transition named "image_tag", which the
 * layout's ImageView carries as its transitionName. A tap closes it.
 */
public class ShowImageActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;

    ImageView image;

    /**
     * These fields are static, yet every onCreate builds them again; the options go along with
     * each displayImage call.
     */
    static DisplayImageOptions imgDisplayOptions;
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // Set before setContentView, so the layout is built without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.show_image_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // An analytics session ends after 300 seconds without activity.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        image = (ImageView) findViewById(R.id.image);

        // EXACTLY scales the picture down to the screen instead of decoding it at full size.
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(41943040) // 40 MB
                .discCacheSize(104857600) // 100 MB
                .threadPoolSize(10)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // A missing extra gives a null link, which the loader treats as an empty URI and answers
        // with def_profile.
        String link = getIntent().getStringExtra("pic");
        imageLoader.displayImage(link, image, imgDisplayOptions);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Where the platform supports it, the image transitions back into the opening
                // screen before this activity finishes; otherwise the activity just finishes.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    protected void onResume() {
        // Read again on each resume, so a change made in the settings screen applies on return; a
        // missing "wake" key counts as true and keeps the screen on.
        sp = getSharedPreferences("init", MODE_PRIVATE);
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
