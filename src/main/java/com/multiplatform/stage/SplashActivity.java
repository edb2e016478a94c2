/*
 * Runs the launch screen: it plays a logo animation, starts push registration when Google Play
 * services are present, and asks the web service whether this app version may continue. Two gates
 * must both open before moving on. A 4-second handler message sets timerDone, and a successful
 * background check sets versionCheckDone; whichever finishes second calls goto_next. goto_next
 * opens the home screen for signed-in users and registration otherwise. A failed check instead
 * shows a dialog chosen by an error code, and show_msg_dialog keeps that code and its texts in
 * fields so onResume can show the dialog again.
 */
package com.multiplatform.stage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.multiplatform.helper.MultiPlatformHelper;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Preferences file "init"; the keys read or written here are new_user, delete_music,
     * chat_point and login.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Handler handler;
    Context ctx;
    String URL;
    /**
     * Set by the 4-second handler message and paired with versionCheckDone as the gate for
     * goto_next. Both flags are only touched on the main thread, so exactly one of the two
     * callbacks sees both true and navigates.
     */
    boolean timerDone = false;
    boolean versionCheckDone = false;
    public Tracker mTracker;
    /**
     * Address from the last server reply, opened by the Yes button for codes 5 and 6.
     */
    public String link = "";
    String webservice = "";
    /**
     * Server message shown for code 7; it keeps its previous value when a reply has no message
     * key.
     */
    public String msg = "";
    /**
     * Code of the message dialog for onResume to rebuild, with the three texts below; -1 means
     * there is none. The background task keeps its own separate error field.
     */
    int error = -1;
    String dialogMessage = "";
    String negativeButtonText = "";
    String positiveButtonText = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        //google analytics
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        //google analytics
        webservice = getString(R.string.webservice);

        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        ctx = this;
        URL = getString(R.string.gcm_webservice);
        // Push registration starts only when Play services report SUCCESS; the splash carries on
        // either way.
        if (isGooglePlayServicesAvailable()) {
            startService(new Intent(ctx, GCMRegistrationIntentService.class));
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The message's what value is ignored, so any message opens the timer half of the gate.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                timerDone = true;
                if (versionCheckDone) {
                    goto_next();
                }

            }
        };
        // Timer and check start together, so the splash lasts at least 4 seconds. For example, a
        // check done at 1 s waits until 4 s, while a check done at 6 s navigates at 6 s.
        handler.sendEmptyMessageDelayed(1, 4000);
        new asynctask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Posts num and new_user (default "1" when never stored) as form fields to the webservice URL
     * and returns the body after convertStandardJSONString. The call is synchronous, so it must
     * stay off the main thread; here only doInBackground calls it. Any exception, including no
     * connection, yields null, which the caller turns into code 1.
     */
    public String jsonPostRequest(int num) {
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", num + "");
        fb.add("new_user", sp.getString("new_user", "1"));


        RequestBody formBody = fb.build();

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
        } catch (Exception e) {
            s = null;
        }
        return s;

    }

    /**
     * Unwraps JSON objects that the server sent as quoted strings: `"{` becomes `{`, `}",` becomes
     * `},` and `}"` becomes `}`. Escapes inside such an object are undone one level first.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }


    /**
     * Generic failure dialog for codes 1, 2 and 3: Try again starts a fresh check task, and Exit
     * closes the activity.
     */
    public void show_exit_dialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        new asynctask().execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked

                        dialog.dismiss();
                        finish();

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.error_internet))
                .setPositiveButton(getString(R.string.try_again), dialogClickListener)
                .setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Back delivers a press and a release; acting only on the release closes
                        // the activity once per press.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                finish();
                            }
                        }
                        return false;

                    }
                });
        Dialog d = builder.create();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and back cannot dismiss the dialog, so the user must pick a button or
        // leave through the key listener above.
        d.setCancelable(false);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {


            }

        });
        d.show();
        // Buttons exist only after show(), so coloring comes after it. No neutral button is set,
        // so getButton gives null for it and that last call lands in the empty catch after the
        // other two are already colored.
        try {

            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));


        } catch (Exception e) {

        }
    }

    /**
     * Shows the version dialog for codes 5 (optional update), 6 (required update) and 7 (server
     * message). The code and texts are stored first so onResume can rebuild the dialog. The
     * listeners read the final parameter error, not the field, so clearing the field for 7 does
     * not change this dialog's behavior.
     */
    public void show_msg_dialog(final int error, String message, String positive_str, String negative_str) {
        this.error = error;
        this.positiveButtonText = positive_str;
        this.negativeButtonText = negative_str;
        this.dialogMessage = message;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        if (error == 5 || error == 6) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(link));
                                startActivity(i);
                            } catch (Exception e) {
                                dialog.dismiss();
                                finish();
                            }

                        }
                        // For 7, Try again re-runs the whole check; onResume rebuilds no
                        // dialog until the new result shows one.
                        if (error == 7) {
                            SplashActivity.this.error = -1;
                            new asynctask().execute();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        if (error == 6 || error == 7) {
                            dialog.dismiss();
                            finish();
                        }
                        if (error == 5) {
                            goto_next();
                        }
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setPositiveButton(positive_str, dialogClickListener)
                .setNegativeButton(negative_str, dialogClickListener)
                .setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (error == 6 || error == 7) {
                                    dialog.dismiss();
                                    finish();
                                }
                                if (error == 5) {
                                    goto_next();
                                }
                            }
                        }
                        return false;

                    }
                });
        Dialog d = builder.create();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }

        });
        d.show();
        try {

            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(ctx,R.color.dialog_btn_color));


        } catch (Exception e) {

        }
    }

    /**
     * finish only schedules teardown, so calling it before startActivity still launches the next
     * screen. Callers are the timer handler, onPostExecute and the decline choice for code 5.
     */
    public void goto_next() {//if user is already sign in goto main else goto register
        if (sp.getBoolean("login", false)) {
            Intent i = new Intent(ctx, StageHomeActivity.class);
            finish();
            startActivity(i);
        } else {
            Intent i = new Intent(ctx, RegisterActivity.class);
            finish();
            startActivity(i);

        }

    }


    /**
     * Runs the one-time cleanup and the version check off the main thread, then on the main thread
     * either opens its half of the gate or picks a dialog. Each run is a new instance, so its
     * error starts at 0.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Shadows the activity's error. doInBackground sets it to 1 (no reply or blank reply), 2
         * (bad version data), 3 (malformed JSON), or 5, 6 or 7, and onPostExecute reads this
         * field.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {

            if (sp.getBoolean("delete_music", true)) {// delete the old download folder once
                try {
                    String path = getExternalFilesDir(null) + File.separator + "Stage";
                    File directory = new File(path);
                    FileUtils.deleteDirectory(directory);

                } catch (Exception e) {

                }
                // The flag is cleared whether or not the folder existed or could be deleted, so
                // the cleanup runs only once.
                spe.putBoolean("delete_music", false).commit();

            }
            String temp = jsonPostRequest(1003);
            if (temp == null) {//network error
                error = 1;
                return false;

            } else if (temp != null && !temp.trim().equals("")) {
                try {

                    // Each object is checked in turn and the first failing one returns at once; an
                    // empty array passes.
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {


                        final JSONObject json_obj = jArray.getJSONObject(i);

                        // state, version and link are read outside the inner try, so a missing key
                        // throws JSONException and ends as code 3.
                        String state = json_obj.getString("state");
                        try {
                            // Optional field: a missing or non-numeric chat_point is skipped,
                            // while " 25" is trimmed and stored as 25.
                            spe.putInt("chat_point", Integer.valueOf(json_obj.getString("chat_point").trim())).commit();
                        } catch (Exception e) {

                        }

                        String min_ver = json_obj.getString("version");
                        link = json_obj.getString("link");
                        try {
                            msg = json_obj.getString("message");
                        } catch (Exception e) {
                        }
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            int current_version = pInfo.versionCode;
                            // A non-numeric version throws here and becomes code 2 through the
                            // catch below.
                            int min_version = Integer.valueOf(min_ver.trim());
                            if (current_version <= 0) {//something is wrong
                                error = 2;
                                return false;

                            }
                            // State "2" is checked before any version comparison. With versionCode
                            // 40 and version "42", state "0" gives 5, state "1" gives 6 and state
                            // "2" gives 7. With versionCode 42, only state "2" fails and the
                            // object otherwise passes.
                            if (state.trim().equals("2")) {
                                error = 7;
                                return false;
                            }
                            if (current_version < min_version && state.trim().equals("1")) {
                                error = 6;
                                return false;
                            }
                            if (current_version < min_version && state.trim().equals("0")) {
                                error = 5;
                                return false;
                            }
                        } catch (Exception e) {
                            error = 2;
                            return false;
                        }
                    }
                } catch (JSONException e1) {
                    error = 3;
                    return false;

                }

            } else {//something is wrong
                error = 1;
                return false;

            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for every run, including retries, and hidden again in onPostExecute.
            findViewById(R.id.loading).setVisibility(View.VISIBLE);


        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.loading).setVisibility(View.GONE);


            super.onPostExecute(result);
            if (result) {
                // This opens the check's half of the gate; the handler's half may already be open.
                versionCheckDone = true;
                if (timerDone) {
                    goto_next();
                }


            } else {
                if (error == 5) {
                    show_msg_dialog(error, getString(R.string.update_available),
                            getString(R.string.yes), getString(R.string.no));
                } else if (error == 6) {
                    show_msg_dialog(error, getString(R.string.upgrade_available),
                            getString(R.string.yes), getString(R.string.exit));
                } else if (error == 7) {
                    show_msg_dialog(error, msg,
                            getString(R.string.try_again), getString(R.string.exit));
                } else {
                    // Codes 1, 2 and 3 all lead to the generic connection dialog.
                    show_exit_dialog();
                }
            }

        }

    }


    /**
     * Back is ignored, so the splash is left only through a dialog choice or goto_next.
     */
    @Override
    public void onBackPressed() {
        //don't allow it
    }

    @Override
    protected void onResume() {
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Rebuilds the stored dialog, for example after returning from the link opened for code 5
        // or 6. On the first resume error is still -1, so nothing is shown.
        if (error != -1) {
            show_msg_dialog(error, dialogMessage, positiveButtonText, negativeButtonText);
        }
        super.onResume();
    }

    int begin = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // begin counts every focus change, gained or lost, so the animation starts only on the
        // first one. The views are laid out by then, which matters because the slide distances use
        // getWidth.
        begin++;
        if (begin <= 1) {
            start_anim2();
        }


    }

    /**
     * Builds the logo entrance. atext fades in over 1.2 s; at 1.1 s the four letters slide in and
     * paye fades; at 1.6 s left and right fade and mic turns from 90 degrees to face forward.
     * Offsets are fractions of each view's width: a 200 px gtext starts 120 px left and a 200 px
     * etext 280 px left, and ttext and stext come from the right by the same fractions.
     */
    public void start_anim2() {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(findViewById(R.id.atext), "alpha", 0f, 1f).setDuration(1200);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(findViewById(R.id.gtext), "translationX", -(0.6f) * findViewById(R.id.gtext).getWidth(), 0).setDuration(850);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(findViewById(R.id.etext), "translationX", -(1.4f) * findViewById(R.id.etext).getWidth(), 0).setDuration(850);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(findViewById(R.id.ttext), "translationX", (0.6f) * findViewById(R.id.ttext).getWidth(), 0).setDuration(850);
        ObjectAnimator anim5 = ObjectAnimator.ofFloat(findViewById(R.id.stext), "translationX", (1.4f) * findViewById(R.id.stext).getWidth(), 0).setDuration(850);
        ObjectAnimator anim6 = ObjectAnimator.ofFloat(findViewById(R.id.paye), "alpha", 0f, 1f).setDuration(700);
        ObjectAnimator anim7 = ObjectAnimator.ofFloat(findViewById(R.id.left), "alpha", 0f, 1f).setDuration(600);
        ObjectAnimator anim8 = ObjectAnimator.ofFloat(findViewById(R.id.right), "alpha", 0f, 1f).setDuration(600);
        ObjectAnimator anim9 = ObjectAnimator.ofFloat(findViewById(R.id.mic), "rotationY", 90, 0).setDuration(1000);
        anim2.setStartDelay(1100);
        anim3.setStartDelay(1100);
        anim4.setStartDelay(1100);
        anim5.setStartDelay(1100);
        anim6.setStartDelay(1100);
        anim7.setStartDelay(1600);
        anim8.setStartDelay(1600);
        anim9.setStartDelay(1600);
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                findViewById(R.id.atext).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // anim2's start listener reveals the four letters and paye and fades the letters over 250
        // ms, so anim3 to anim6 depend on it for visibility.
        anim2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                findViewById(R.id.gtext).setVisibility(View.VISIBLE);
                findViewById(R.id.etext).setVisibility(View.VISIBLE);
                findViewById(R.id.ttext).setVisibility(View.VISIBLE);
                findViewById(R.id.stext).setVisibility(View.VISIBLE);
                findViewById(R.id.paye).setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(findViewById(R.id.stext), "alpha", 0f, 1f).setDuration(250).start();
                ObjectAnimator.ofFloat(findViewById(R.id.ttext), "alpha", 0f, 1f).setDuration(250).start();
                ObjectAnimator.ofFloat(findViewById(R.id.gtext), "alpha", 0f, 1f).setDuration(250).start();
                ObjectAnimator.ofFloat(findViewById(R.id.etext), "alpha", 0f, 1f).setDuration(250).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Likewise, anim7's listener reveals the views that anim8 and anim9 animate.
        anim7.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                findViewById(R.id.left).setVisibility(View.VISIBLE);
                findViewById(R.id.right).setVisibility(View.VISIBLE);
                findViewById(R.id.mic).setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        anim1.start();
        anim2.start();
        anim3.start();
        anim4.start();
        anim5.start();
        anim6.start();
        anim7.start();
        anim8.start();
        anim9.start();


    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other result code returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }


}
