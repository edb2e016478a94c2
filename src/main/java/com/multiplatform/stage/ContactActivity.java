/*
 * Contact-us screen that lets the user pick a problem category from a popup menu, type a message
 * and post both to the web service, together with stored account values and device details. The
 * send button checks the message length on the UI thread. request_asynctask then calls
 * jsonPostRequest in the background, which builds the form, runs the blocking HTTP call and
 * normalizes the reply with convertStandardJSONString. The task inspects the returned JSON array:
 * on success it clears the message and closes the activity, and on failure it shows a toast and
 * leaves the screen open. The "init" preferences supply the user fields and the keep-screen-on
 * setting read in onResume.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity {

    /**
     * Any message dispatched to this handler starts a new send task, without the send button's
     * length check.
     */
    Handler handler;
    Context ctx;
    TextView problem_tv;
    EditText message_et;
    Button send_btn;
    /**
     * Endpoint URL taken from the webservice string resource; every send posts to it.
     */
    String webservice;
    /**
     * Location values start empty, so the location line in the form then reads "lat=<br>lng=".
     */
    String lat = "";
    String lng = "";
    /**
     * Opened on the "init" preferences file; onResume reopens it, and jsonPostRequest reads
     * user_id, email and view_name from it.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_layout);
        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("");
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // The analytics session times out after 300 seconds; onResume also sends a screen view hit
        // named after this class.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        // Kept so the anonymous listeners and the inner task can reach the activity for intents,
        // strings and toasts.
        ctx = this;

        webservice = getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();


        problem_tv = (TextView) findViewById(R.id.problem_tv);
        message_et = (EditText) findViewById(R.id.message_et);
        send_btn = (Button) findViewById(R.id.send_btn);

        Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
        send_btn.setTypeface(type);


        // The msg view opens the FAQ screen instead of sending anything.
        findViewById(R.id.msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ctx, FAQActivity.class);
                startActivity(i);
            }
        });
        // Both the problem row and its text view open the same category popup, anchored at
        // whichever view was tapped.
        findViewById(R.id.problem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show_dialog(v);
            }
        });
        problem_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show_dialog(v);
            }
        });
        //~~~home
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        send_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Messages shorter than 30 characters after trimming are rejected locally, so 29
                // letters padded with spaces still fail and no request is made.
                if (message_et.getText().toString().trim().length() < 30) {
                    Toast.makeText(ctx, ctx.getString(R.string.contact_error), Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh task instance is created on each tap, because an AsyncTask can be
                    // executed only once.
                    new request_asynctask().execute();
                }

            }
        });
        // dispatchMessage is overridden directly, so the message's what, data and any posted
        // callback are ignored.
        handler = new Handler() {
            public void dispatchMessage(Message msg) {
                new request_asynctask().execute();
            }
        };


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item behaves like the back button; every other item goes to the
        // default handling.
        boolean ret = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    //******************************************************************************show dialog for select type of problem

    public void show_dialog(View v) {

        // The themed wrapper makes the popup use CustomPopupTheme instead of the activity theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(ctw, v);
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The chosen item's label string replaces problem_tv's text, which is later sent
                // as the form's title. Ids other than contact0 to contact4 leave the text
                // unchanged but still count as handled.
                if (item.getItemId() == R.id.contact0) {

                    problem_tv.setText(getString(R.string.contact0));
                } else if (item.getItemId() == R.id.contact1) {

                    problem_tv.setText(getString(R.string.contact1));
                } else if (item.getItemId() == R.id.contact2) {

                    problem_tv.setText(getString(R.string.contact2));
                } else if (item.getItemId() == R.id.contact3) {

                    problem_tv.setText(getString(R.string.contact3));
                } else if (item.getItemId() == R.id.contact4) {

                    problem_tv.setText(getString(R.string.contact4));
                }
                //handling menu item click event
                return true;
            }
        };
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.inflate(R.menu.contact_menu);
        popupMenu.show();
    }
    //------------------------------------------------------------Send Json Request To Server

    public String jsonPostRequest(int num) {

        // Builds the form from the current views and preferences, then blocks on the HTTP call. It
        // must therefore run off the main thread, as it does inside request_asynctask.
        FormBody.Builder fb = new FormBody.Builder();
        String os = "OS.Version=" + System.getProperty("os.version");
        String sdk = "" + Build.VERSION.SDK;
        String device = "" + Build.DEVICE;
        String model = "" + Build.MODEL;
        String product = "" + Build.PRODUCT;
        String manufactor = "" + Build.MANUFACTURER;
        String location = "lat=" + lat + "<br>lng=" + lng;


        // networkType throws for network codes it does not list, so any failure there falls back
        // to "unknown" instead of aborting the send.
        String netType = "unknown";
        try {
            netType = networkType();
        } catch (Exception e) {
            netType = "unknown";
        }
        // num tells the server which request this is; request_asynctask always passes 31.
        fb.add("num", "" + num);
        fb.add("title", problem_tv.getText().toString());
        fb.add("content", message_et.getText().toString());
        // Missing preferences fall back to user_id "0" and to an empty email and view_name.
        fb.add("user_id", "" + sp.getString("user_id", "0"));
        fb.add("email", "" + sp.getString("email", ""));
        fb.add("view_name", "" + sp.getString("view_name", ""));
        // device_info is added twice, first with the view_name value and then with the joined
        // device details; FormBody keeps both pairs in that order.
        fb.add("device_info", "" + sp.getString("view_name", ""));
        // The details are joined with <br> in this order: the os line, SDK string, device, model,
        // product, manufacturer, network type and the location line.
        fb.add("device_info", os + "<br>" + sdk + "<br>" + device + "<br>" + model + "<br>" + product + "<br>" + manufactor + "<br>" + netType + "<br>" + location);

        RequestBody formBody = fb.build();
        String data = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            // execute() blocks until the response arrives, and the body is read whatever the HTTP
            // status is.
            Response response = client.newCall(request).execute();

            data = response.body().string();

            if (data != null) {
                data = convertStandardJSONString(data);
            }

        } catch (Exception ex) {

            // Any exception from building, sending or reading yields null, which request_asynctask
            // reports as a connection error.
            data = null;
        }
        return data;
    }

    /**
     * Strips the quote before "{" and after "}" (undoing the escapes inside) so objects sent as
     * quoted strings parse as nested objects. Only these exact character pairs are touched.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    private String networkType() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";

            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO rev. B";

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "Unknown";
            default:
                // Codes not listed above throw here, and jsonPostRequest catches the exception.
                throw new RuntimeException("New type of network");
        }
    }

    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", MODE_PRIVATE);
        // The "wake" preference defaults to true, so the screen stays on unless it is set to
        // false. It is checked on every resume, so a change made elsewhere applies on return.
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

    //############################################################request_asynctask
    public class request_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Failure code read by onPostExecute: 1 means a null or blank reply, 4 means the reply
         * failed to parse or reported failure. It stays 0 on success.
         */
        int error = 0;

        @Override
        protected void onPreExecute() {
            // The loading overlay stays visible until onPostExecute hides it, whatever the
            // outcome.
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp = jsonPostRequest(31);
            if (temp == null) {
                error = 1;
                return false;
            } else if (temp != null && !temp.trim().equals("")) {

                try {

                    // The reply must be a JSON array of objects. Any element whose "result" trims
                    // to "false" fails the whole send, and a missing result key or a non-array
                    // reply throws and also gives code 4. An empty array counts as success.
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        if (obj.getString("result").trim().equals("false")) {
                            error = 4;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
                return true;
            } else {
                // A reply of only whitespace is treated like null, as a connection error.
                error = 1;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            findViewById(R.id.loading_cnt).setVisibility(View.GONE);
            if (result == false) {

                if (error == 1) {

                    Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {

                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // On success the typed message is cleared before finish() closes the screen.
                Toast.makeText(ctx, ctx.getString(R.string.request_complete), Toast.LENGTH_LONG).show();
                message_et.setText("");
                finish();
            }

        }
    }

}
