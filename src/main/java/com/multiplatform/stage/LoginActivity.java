/*
 * Signs a user in with an identifier and password: the input is checked locally, then posted to
 * the web service on a background AsyncTask, and the returned profile is stored in the "init"
 * preferences. The login button's listener validates the fields in a fixed order and only then
 * starts asynctask. Its doInBackground calls jsonPostRequest, which sends the form and cleans the
 * reply with convertStandardJSONString. Its onPostExecute either opens StageHomeActivity or shows
 * a message picked by the task's error code. The register button and the back key both lead to
 * RegisterActivity, and an in-app billing inventory listener ends login the same way after
 * checking the stored level against owned purchases.
 */
package com.multiplatform.stage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.stage.util.IabHelper;
import com.multiplatform.stage.util.IabResult;
import com.multiplatform.stage.util.Inventory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText email,pass;
    TextView error_msg;
    RelativeLayout error_cnt;
    Button login,register;
    Context ctx;
    static final String TAG="";
    boolean mIsPremium=false;
    /**
     * Endpoint URL, read from the webservice string resource in onCreate; every request in
     * jsonPostRequest posts to it.
     */
    String webservice;
    /**
     * Private "init" preferences file, which holds the login flag and the profile copied from the
     * server; spe is its single editor, and every write below is committed at once.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public Tracker mTracker;
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // The analytics session ends after 300 seconds (five minutes) without hits.
        mTracker.setSessionTimeout(300L);
        mTracker.enableAutoActivityTracking(true);
        // Kept so the anonymous listeners and the AsyncTask can reach the activity as a Context
        // for toasts, intents and the dialog.
        ctx=this;
        webservice=getString(R.string.webservice);
        sp=getSharedPreferences("init", MODE_PRIVATE);
        spe=sp.edit();
        login= (Button)findViewById(R.id.login_btn);
        register= (Button)findViewById(R.id.register_btn);
        Typeface type = Typeface.createFromAsset(getAssets(),"font1.ttf");
        login.setTypeface(type);
        register.setTypeface(type);

        pass=(EditText)findViewById(R.id.pass_et);
        email=(EditText)findViewById(R.id.email_et);
        error_msg=(TextView)findViewById(R.id.error_msg);
        error_cnt=(RelativeLayout)findViewById(R.id.error_cnt);
        loading=new ProgressDialog(ctx);
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.loading));
        // INVISIBLE rather than GONE keeps the error box's space in the layout, so showing a
        // message later does not shift the form.
        error_cnt.setVisibility(View.INVISIBLE);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register button reuses onBackPressed, which is what opens RegisterActivity.
                onBackPressed();
            }

        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and only the first failing one is shown: both empty,
                // identifier empty, password empty, identifier under 11 characters, password under
                // 6. Lengths are measured after trim, so a field of spaces counts as empty; an
                // 11-character identifier with a 5-character password stops at the password-length
                // check.
                if(email.getText().toString().trim().length()==0&&pass.getText().toString().trim().length()==0)
                {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_all_empty));
                }
                else
                if(email.getText().toString().trim().length()==0)
                {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_mobile_empty));
                }
                else
                if(pass.getText().toString().trim().length()==0)
                {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_pass_empty));
                }
                else
                if(email.getText().toString().trim().length()<11)
                {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_mobile));
                }
                else
                if(pass.getText().toString().trim().length()<6)
                {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_pass));
                }
                else
                {

                     // A fresh task is created on each click, because an AsyncTask instance can be
                     // executed only once.
                     new asynctask().execute();

                }
            }

        });

    }
    /**
     * Returns true only when the whole string matches the pattern, since matches() anchors at both
     * ends instead of searching inside the text.
     */
    public boolean validateEmailAddress(final String mailAddress)
    {
        final Pattern regexPattern;
        final Matcher regMatcher;
        regexPattern = Pattern
                .compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@[(a-z-A-z)]+\\.[(a-zA-z)]{2,3}$");
        regMatcher = regexPattern.matcher(mailAddress);
        if (regMatcher.matches())
            return true;
        else
            return false;
    }

    /**
     * Runs the login request off the main thread and reports the outcome through the error field.
     * 1 means no reply or a blank reply, 2 means the server answered result false, and 4 means the
     * reply could not be parsed. onPostExecute reads that code to pick the message.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean b;
            // 2 is sent as the num form field alongside the typed credentials.
            String temp=jsonPostRequest(2);
            // A null return means jsonPostRequest caught an exception, such as a network failure.
            if(temp==null)
            {
                error=1;
                b=false;
            }
            else
            if(temp!=null&&!temp.trim().equals(""))
            {
                try
                {
                    // The cleaned reply must be a JSON array; a bare object or other text throws
                    // JSONException and ends in error 4.
                    JSONArray jArray = new JSONArray(temp);

                    // Every element is processed, so with several objects the later ones overwrite
                    // the same keys; an empty array writes nothing yet still returns true.
                    for(int i=0;i<jArray.length();i++)
                    {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        // getString throws JSONException when a key is missing, which also ends in
                        // error 4; values already written for earlier elements stay saved.
                        if(oneObject.getString("result").trim().equals("false"))
                        {
                            error=2;
                            b=false;
                            return b;
                        }
                        // Each commit() writes the preferences file synchronously on this worker
                        // thread before the next put. The typed email and password are saved
                        // untrimmed, while the server values are trimmed.
                        spe.putString("email", email.getText().toString()).commit();
                        spe.putString("password", pass.getText().toString()).commit();
                        spe.putString("image", oneObject.getString("image_user_app").trim()).commit();
                        // music_type_price is stored as level, which the inventory listener below
                        // compares with "1", "2" and "3".
                        spe.putString("level", oneObject.getString("music_type_price").trim()).commit();
                        spe.putString("first_name", oneObject.getString("first_name_app").trim()).commit();
                        spe.putString("view_name", oneObject.getString("view_name_app").trim()).commit();
                        spe.putString("status", oneObject.getString("status_app").trim()).commit();
                        spe.putString("birthday", oneObject.getString("birthday_app").trim()).commit();
                        spe.putString("province", oneObject.getString("province_app").trim()).commit();
                        spe.putString("city", oneObject.getString("city_app").trim()).commit();
                        spe.putString("gender", oneObject.getString("gender_app").trim()).commit();
                        spe.putString("singer_counter", oneObject.getString("singer_counter_app").trim()).commit();
                        spe.putString("profile_like", oneObject.getString("profile_like_app").trim()).commit();
                        spe.putString("singer_like", oneObject.getString("singer_like_app").trim()).commit();
                        spe.putString("user_id", oneObject.getString("user_id").trim()).commit();
                        // Every successful login resets sixteen help flags, help0 to help15, to
                        // true, sets score_repeat to 0 and sets set_score to false.
                        spe.putBoolean("help0", true).commit();
                        spe.putBoolean("help1", true).commit();
                        spe.putBoolean("help2", true).commit();
                        spe.putBoolean("help3", true).commit();
                        spe.putBoolean("help4", true).commit();
                        spe.putBoolean("help5", true).commit();
                       spe.putBoolean("help6", true).commit();
                       spe.putBoolean("help7", true).commit();
                       spe.putBoolean("help8", true).commit();
                       spe.putBoolean("help9", true).commit();
                       spe.putBoolean("help10", true).commit();
                        spe.putBoolean("help11", true).commit();
                       spe.putBoolean("help12", true).commit();
                       spe.putBoolean("help13",true).commit();
                        spe.putBoolean("help14", true).commit();
                        spe.putBoolean("help15", true).commit();
                        spe.putInt("score_repeat",0).commit();
                        spe.putBoolean("set_score", false).commit();
                    }
                    b=true;
                    return b;
                }
                catch (JSONException e)
                {
                    error=4;
                    b=false;
                    return b;
                }
            }
            else
            {
                // A reply that is empty or only whitespace is treated like a connection failure.
                error=1;
                b=false;
            }
            return b;
        }
        /**
         * Starts at 0 and is set only inside doInBackground; onPostExecute runs afterwards on the
         * main thread and sees the final value.
         */
        int error=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Inputs are locked while the request runs, so the values read in doInBackground match
            // what is being sent.
            email.setEnabled(false);
            pass.setEnabled(false);
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            email.setEnabled(true);
            pass.setEnabled(true);
            // The fields are re-enabled on both outcomes, so a failed attempt can be retried.
            findViewById(R.id.loading_cnt).setVisibility(View.GONE);
            if(result==true)
            {
                // The login flag is written only here and in the inventory listener, after
                // doInBackground has already saved the profile fields.
                spe.putBoolean("login", true).commit();
                error_msg.setText(getString(R.string.login_complete));
                Toast.makeText(ctx, getString(R.string.login_complete),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ctx, StageHomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StageHomeActivity
                // in the task, and finish() drops this screen so back does not return to the login
                // form.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
            {
                error_cnt.setVisibility(View.VISIBLE);

                // Each code maps to its own string resource, shown both in the error box and as a
                // toast.
                if(error==1)
                {
                    error_msg.setText(getString(R.string.connection_error));
                    Toast.makeText(ctx, getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
                }
                if(error==2)
                {
                    error_msg.setText(getString(R.string.login_fail));
                    Toast.makeText(ctx, getString(R.string.login_fail),Toast.LENGTH_SHORT).show();
                }
                if(error==4)
                {
                    error_msg.setText(getString(R.string.programm_error));
                    Toast.makeText(ctx, getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
                }
                if(error==5)
                {
                    error_msg.setText(getString(R.string.imei_error));
                    Toast.makeText(ctx, getString(R.string.imei_error),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds a URL-encoded form with num, imei, email and password, posts it synchronously with a
     * new OkHttpClient, and returns the cleaned body text. The call blocks, so it must run off the
     * main thread, as it does from doInBackground. Any exception while sending or reading gives
     * null, which the caller reports as error 1.
     */
    public String jsonPostRequest(int num)
    {
        String data_json;
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", ""+num);
        fb.add("imei", "");
        // Both credentials are trimmed before sending, matching the trimmed lengths checked in the
        // click listener.
        fb.add("email", ""+email.getText().toString().trim());
        fb.add("password", ""+pass.getText().toString().trim());
        RequestBody formBody = fb.build();
        try
        {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            data_json=response.body().string();
            if(data_json!=null)
            {
                data_json=convertStandardJSONString(data_json);
            }
        }
        catch(Exception e)
        {
            data_json=null;
        }

        return data_json;
    }
    /**
     * Turns JSON objects that arrive wrapped in quotes back into bare objects, after
     * MultiPlatformHelper.unquote_objects has run. For example, the text "{x}" with its quotes
     * first loses the quote before { to become {x}", then the trailing }" becomes }, giving {x}. A
     * }", between array items becomes },.
     */
    public String convertStandardJSONString(String data_json)
    {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;

    }
    @Override
    protected void onResume() {
        // Re-read on each resume, so a wake setting changed on another screen applies on return;
        // it defaults to true, which keeps the screen on.
        sp=getSharedPreferences("init", MODE_PRIVATE);
        if(sp.getBoolean("wake", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(ctx, RegisterActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    IabHelper mHelper;
    static final int RC_REQUEST = 10001;
    /**
     * Handles the result of an in-app billing inventory query. A failed query shows the store
     * connection error and stops. Otherwise the stored level decides which purchase must exist:
     * "1" needs bronze, "2" silver and "3" gold. If that purchase is missing, the
     * duplicate-account message is shown and login is not completed. Any other level, including
     * the default "0", skips the check and completes login as onPostExecute does.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {

                error_msg.setText(getString(R.string.error_connection_bazaar));
                Toast.makeText(ctx, getString(R.string.error_connection_bazaar),Toast.LENGTH_SHORT).show();
                return;
            }

            if(sp.getString("level", "0").trim().equals("1"))
            {

                if ((inventory.getPurchase("bronze")==null)) {
                    error_msg.setText(getString(R.string.duplicate_account));
                    Toast.makeText(ctx, getString(R.string.duplicate_account),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if(sp.getString("level", "0").trim().equals("2"))
            {

                if ((inventory.getPurchase("silver")==null)) {
                    error_msg.setText(getString(R.string.duplicate_account));
                    Toast.makeText(ctx, getString(R.string.duplicate_account),Toast.LENGTH_SHORT).show();
                    return;
                }


            }
            if(sp.getString("level", "0").trim().equals("3"))
            {

                if ((inventory.getPurchase("gold")==null)) {
                    error_msg.setText(getString(R.string.duplicate_account));
                    Toast.makeText(ctx, getString(R.string.duplicate_account),Toast.LENGTH_SHORT).show();
                    return;
                }

            }

            spe.putBoolean("login", true).commit();
            error_msg.setText(getString(R.string.login_complete));
            Toast.makeText(ctx, getString(R.string.login_complete),Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ctx, StageHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
}
