/*
 * Runs a three-page intro walkthrough that ends by closing the activity. Each Continue tap in
 * goto_next slides the next page in with the shared anim_in and the current page out with
 * anim_out, swaps the title and body text through title_animation, and cross-fades the background.
 * The anim_in listener owns the page counter: it raises page_num when a slide starts, then hides
 * the old page and moves the indicator dots when it ends, while is_animating blocks taps in
 * between. Skip, or Continue on the last page, finishes the activity, and onResume reports a
 * screen view to Analytics.
 */
package com.multiplatform.stage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class IntroActivity extends AppCompatActivity {

    /**
     * Analytics tracker taken from the application object; onResume sends a screen view through it
     * whenever it is set.
     */
    public Tracker mTracker;

    String webservice = "";

    Context ctx;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    TextView title_tv,welcome_tv1,welcome_tv2;

    Button continue_btn;

    Animation anim_in,anim_out;

    View page1,page2,page3;

    /**
     * True from the start to the end of anim_in; goto_next ignores taps while it is set, so one
     * slide cannot begin before the previous one lands.
     */
    boolean is_animating = false;

    /**
     * Page on screen, 1 to 3. It is raised by anim_in's start callback, not by goto_next, so code
     * that runs after a slide has begun already sees the new page.
     */
    int page_num = 1;

    ImageView bg_image;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);


        ctx = this;

        sp = getSharedPreferences("init", Activity.MODE_PRIVATE);
        spe = sp.edit();

        webservice = getString(R.string.webservice);

        Toolbar topToolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().hide();
        getSupportActionBar().setTitle("");

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // The session timeout is given in seconds, so this is five minutes.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);


        anim_in = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_in);
        anim_out = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_out);
        // Fill-after holds each page at its end position once its animation stops, so the outgoing
        // page stays out of view until onAnimationEnd sets it GONE, and the incoming page does not
        // snap back.
        anim_in.setFillAfter(true);
        anim_out.setFillAfter(true);

        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        page3 = findViewById(R.id.page3);

        bg_image = (ImageView)findViewById(R.id.bg_image);

        title_tv = (TextView)findViewById(R.id.intro_title_tv);

        continue_btn = (Button)findViewById(R.id.next_btn);

        // One listener serves both slides, because anim_in is reused for page 2 and page 3; it
        // tells them apart by page_num.
        anim_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                is_animating = true;

                // show the incoming page depending on current page number
                if (page_num == 1)
                {
                    page2.setVisibility(View.VISIBLE);
                }
                if (page_num  == 2)
                {
                    page3.setVisibility(View.VISIBLE);
                }

                // Example: the first tap starts anim_in on page2 while page_num is 1; this line
                // makes it 2, and onAnimationEnd then hides page1 and lights the second dot.
                page_num = page_num + 1;

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                is_animating = false;

                // page_num was already raised at the start, so a value of 2 here means the slide
                // onto page 2 has just finished.
                if (page_num == 2)
                {
                    page1.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.indicator2)).setImageResource(R.drawable.indicator_active);
                    ((ImageView)findViewById(R.id.indicator1)).setImageResource(R.drawable.indicator_deactive);
                }
                if (page_num == 3)
                {
                    page2.setVisibility(View.GONE);
                    // On the last page the button becomes the leave-intro button; the next tap
                    // reaches the page 3 branch of goto_next and finishes.
                    continue_btn.setText(getString(R.string.goto_app));
                    ((ImageView)findViewById(R.id.indicator3)).setImageResource(R.drawable.indicator_active);
                    ((ImageView)findViewById(R.id.indicator2)).setImageResource(R.drawable.indicator_deactive);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });




        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goto_next();
            }
        });

        findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip closes the intro from any page without waiting for a running animation.
                finish();
            }
        });

       welcome_tv1 = (TextView)findViewById(R.id.welcome_tv1);
       welcome_tv2 = (TextView)findViewById(R.id.welcome_tv2);
    }


    public void goto_next()
    {
        // Taps made during a slide are dropped, not queued.
        if (!is_animating)
        {
            if (page_num == 1)
            {
                // The incoming page is made visible first so that it is drawn while it slides in.
                page2.setVisibility(View.VISIBLE);

                page2.startAnimation(anim_in);
                page1.startAnimation(anim_out);

                // title animation
                title_animation();

                // change background
                background_animation(R.drawable.guidlance_bg1,R.drawable.guidlance_bg2);


            }
            else if (page_num == 2)
            {
                page3.setVisibility(View.VISIBLE);

                page3.startAnimation(anim_in);
                page2.startAnimation(anim_out);

                // title animation
                title_animation();

                // change background
                background_animation(R.drawable.guidlance_bg2,R.drawable.guidlance_bg3);
            }
            else if (page_num == 3)
            {

                // Continue on the last page leaves the intro the same way Skip does.
                finish();
            }
        }
    }

    /**
     * Fades the title block out, and when that fade ends fills in the title and both text lines
     * for the current page and animates them back in.
     */
    public void title_animation()
    {
        Animation anim = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_title_out);
        // The 200 ms delay plus the fade itself means onAnimationEnd runs after anim_in has
        // started and raised page_num, so the text chosen below belongs to the new page.
        anim.setStartOffset(200);
        anim.setInterpolator(ctx, android.R.anim.accelerate_interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The two text animations are loaded separately from the same resource because
                // text1 gets its own start offset below.
                Animation anim_title = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_title_in);
                Animation text2_anim = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_text_in);
                Animation text1_anim = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.intro_text_in);

                text2_anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
                anim_title.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
                text1_anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
                // The first line enters 200 ms after the second, which gives a staggered entrance.
                text1_anim.setStartOffset(200);

                if (page_num == 2)
                {
                    title_tv.setText(getString(R.string.guid2));
                    welcome_tv1.setText(getString(R.string.intro21));
                    welcome_tv2.setText(getString(R.string.intro22));

                    welcome_tv2.startAnimation(text2_anim);
                    welcome_tv1.startAnimation(text1_anim);

                }
                if (page_num == 3)
                {
                    title_tv.setText(getString(R.string.guid3));
                    welcome_tv1.setText(getString(R.string.intro31));
                    welcome_tv2.setText(getString(R.string.intro32));

                    welcome_tv2.startAnimation(text2_anim);
                    welcome_tv1.startAnimation(text1_anim);
                }
                (findViewById(R.id.register_title_cnt)).startAnimation(anim_title);



            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        (findViewById(R.id.register_title_cnt)).startAnimation(anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker != null) {
            // The screen name is the class's simple name, IntroActivity.
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    /**
     * Cross-fades bg_image over 700 ms between two drawables. The caller passes the previous
     * page's background as from_background and the new page's background as to_background.
     */
    public void background_animation(int from_background,int to_background)
    {

        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(ctx,from_background);

        layers[1] = ContextCompat.getDrawable(ctx,to_background);


        // The new drawable replaces whatever bg_image held, so each call starts from
        // from_background regardless of what was showing before.
        TransitionDrawable trans = new TransitionDrawable(layers);

        bg_image.setImageDrawable(trans);

        trans.reverseTransition(700);

    }
}
