/*
 * Shows three purchasable tiers loaded from a web service and sells them through an in-app billing
 * helper. On create, asynctask posts request 1396, stores the user's level and fills the titles,
 * contents and prices arrays, then binds the views and sets up mHelper; mGotInventoryListener then
 * sets enable and reveals the tier list. A tier click launches the purchase flow with a fresh
 * random payload, mPurchaseFinishedListener checks payload and SKU and consumes the purchase, and
 * consumer saves its token and starts payment_register_asynctask, which posts request 1395. On
 * success that task closes the screen; on failure retry_dialog offers to resend. The flags
 * refreshing, payment_refreshing and enable, plus payload and token, carry state between these
 * callbacks.
 */
package com.multiplatform.stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.stage.util.IabHelper;
import com.multiplatform.stage.util.IabResult;
import com.multiplatform.stage.util.Inventory;
import com.multiplatform.stage.util.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.security.SecureRandom;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback and task below is an inner class, so they all read and write this activity's
 * fields directly on the main thread, except the doInBackground bodies.
 */
public class PaymentActivity extends AppCompatActivity {

    public  Tracker mTracker;
    Dialog help_dialog;
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;
    static DisplayImageOptions imgDisplayOptions;
    /**
     * Request code handed to launchPurchaseFlow; onActivityResult passes results back to mHelper,
     * which completes the flow started with this code.
     */
    static final int RC_REQUEST = 10001;
    static final String TAG = "";

    /**
     * Set true when either background task starts and cleared in asynctask.onPostExecute; while
     * true, tapping error_msg does not start another catalog load.
     */
    boolean refreshing = false;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    View loading ;

    View btn1 ;
    View btn2 ;
    View btn3 ;

    ImageView header;

    TextView title1;
    TextView title2;
    TextView title3;

    TextView content1;
    TextView content2;
    TextView content3;

    TextView price1;
    TextView price2;
    TextView price3;

    /**
     * Slot i holds the i-th post from the server (0 to 2); a slot the response never fills keeps
     * its previous value, which is null on the first load.
     */
    String[] titles =  new  String[3];
    String[] contents =  new  String[3];
    String[] prices =  new  String[3];


    TextView error_msg;

    String webservice;


    ProgressDialog loading_payment;
    ProgressDialog loading_payment2;

    /**
     * Becomes true only after a successful inventory query, so tier clicks do nothing until
     * billing is ready.
     */
    boolean enable = false;
    /**
     * Whether the billing store app is installed, checked once in onCreate; when false a tier
     * click only shows a message.
     */
    boolean bazaar_install = false;

    boolean allow1 = true;
    boolean allow2 = true;
    boolean allow3 = true;

    boolean opr1 = false;
    boolean opr2 = false;
    boolean opr3 = false;

    /**
     * Blocks a second purchase flow while one is open; set true on a tier click and cleared as
     * soon as mPurchaseFinishedListener runs.
     */
    boolean payment_refreshing = false;
    boolean payment_register = false;

    int current_opr = 0;

    /**
     * Banner image URL, taken from the third post only; stays empty if the server sends fewer than
     * three posts.
     */
    String banner = "";

    /**
     * Five random digits made fresh for each purchase attempt and compared with the developer
     * payload the store returns, in both the purchase and the consume callbacks.
     */
    private String payload = "";


    Context ctx;

    /**
     * Token of the last consumed purchase; sent as purchase_token on every request, so the first
     * catalog request sends the empty string.
     */
    private String token = "";

    boolean mIsPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);
        setTitle(null);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("");
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        ctx = this;

        // Any failed, loading or empty-URI banner shows the R.drawable.non placeholder instead.
        imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageOnFail(R.drawable.non)
                .showImageOnLoading(R.drawable.non).showImageForEmptyUri(R.drawable.non)
                .build();

        // 41943040 bytes is 40 MiB of memory cache (40 × 1048576) and 104857600 is 100 MiB of disc
        // cache, loaded by up to 10 threads.
        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(41943040)
                .discCacheSize(104857600)
                .threadPoolSize(10).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        webservice = getString(R.string.webservice);

        // The "init" preferences supply user_id to jsonPostRequest, level to clear_view and wake
        // to onResume; asynctask writes level.
        sp = getSharedPreferences("init",MODE_PRIVATE);
        spe = sp.edit();

        // loading_payment covers server registration of a purchase, while loading_payment2 covers
        // the store purchase and consume steps; neither can be dismissed by the user.
        loading_payment = new ProgressDialog(ctx);
        loading_payment.setCancelable(false);
        loading_payment.setMessage(getString(R.string.loading_payment));

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentActivity.this.onBackPressed();
            }
        });
        loading_payment2 = new ProgressDialog(ctx);
        loading_payment2.setCancelable(false);
        loading_payment2.setMessage(getString(R.string.loading_payment2));

        loading = findViewById(R.id.loading);
        error_msg = (TextView) findViewById(R.id.error_msg);

        title1 = (TextView) findViewById(R.id.title1);
        title2 = (TextView) findViewById(R.id.title2);
        title3 = (TextView) findViewById(R.id.title3);
        content1 = (TextView) findViewById(R.id.content1);
        content2 = (TextView) findViewById(R.id.content2);
        content3 = (TextView) findViewById(R.id.content3);
        price1 = (TextView) findViewById(R.id.price1);
        price2 = (TextView) findViewById(R.id.price2);
        price3 = (TextView) findViewById(R.id.price3);
        header = (ImageView) findViewById(R.id.header);

        btn1 = findViewById(R.id.gold_cnt);
        btn2 = findViewById(R.id.silver_cnt);
        btn3 = findViewById(R.id.bronze_btn);

        // Checked once here, so installing the store app while this screen is open has no effect
        // until it is recreated.
        bazaar_install = isAppInstalled("com.farsitel.bazaar");

        // The error text doubles as a retry button that reloads the catalog, ignored while a load
        // is already running.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (refreshing == false) {
                    error_msg.setVisibility(View.GONE);
                    new asynctask().execute(false);
                }
            }
        });
        // Buttons 1, 2 and 3 buy GOLD, SILVER and BRONZE respectively; each needs enable, the
        // store app and no purchase already in progress.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (enable) {
                    if (bazaar_install) {
                        if (payment_refreshing == false) {
                            // A new payload per attempt means a purchase result only passes the
                            // check if it came from this attempt.
                            payload = generate_payload();

                            // Dismissed in mPurchaseFinishedListener, which runs once the store
                            // flow returns through onActivityResult.
                            loading_payment2.show();
                            payment_refreshing = true;
                            mHelper.launchPurchaseFlow((Activity) PaymentActivity.this.ctx, GOLD, RC_REQUEST,
                                    mPurchaseFinishedListener, payload);

                        }
                    }else{
                        error_msg.setText(getString(R.string.bazaar_not_install));
                        Toast.makeText(PaymentActivity.this.ctx,getString(R.string.bazaar_not_install),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (enable) {
                    if (bazaar_install) {
                        if (payment_refreshing == false) {
                            payload = generate_payload();

                            loading_payment2.show();
                            payment_refreshing = true;
                            mHelper.launchPurchaseFlow((Activity) PaymentActivity.this.ctx, SILVER, RC_REQUEST,
                                    mPurchaseFinishedListener, payload);

                        }
                    }else{
                        error_msg.setText(getString(R.string.bazaar_not_install));
                        Toast.makeText(PaymentActivity.this.ctx, getString(R.string.bazaar_not_install), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (enable) {
                    if (bazaar_install) {
                        if (payment_refreshing == false) {
                            payload = generate_payload();

                            loading_payment2.show();
                            payment_refreshing = true;
                            mHelper.launchPurchaseFlow((Activity) PaymentActivity.this.ctx, BRONZE, RC_REQUEST,
                                    mPurchaseFinishedListener, payload);

                        }
                    }else{
                        error_msg.setText(getString(R.string.bazaar_not_install));
                        Toast.makeText(PaymentActivity.this.ctx, getString(R.string.bazaar_not_install),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Initial catalog load; the Boolean argument is not read by doInBackground.
        new asynctask().execute(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed =true;
        } catch (PackageManager.NameNotFoundException e) {
            installed =false;
        }
        return installed;
    }

    /**
     * Builds exactly five decimal digits, each 0 to 9, for example "40719"; kept as text so
     * leading zeros such as "00712" survive.
     */
    private String generate_payload(){
        String result = "";
        for (int i = 0; i < 5 ; i++) {
            SecureRandom rand = new SecureRandom();
            result += rand.nextInt(10);
        }
        return  result;
    }






    /**
     * Reports a consumed purchase to the server; purchase_type is one of the SKU constants and is
     * also sent as product_id.
     */
    public class payment_register_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 1 means no or blank response (connection error); 4 means a result other than "true" or
         * unparseable JSON.
         */
        int error = 0;
        String purchase_type = "";
        public payment_register_asynctask(String type) {
            purchase_type = type;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Relies on token having been set by consumer just before this task was started.
            String temp = jsonPostRequest(1395,purchase_type);

            if (temp == null) {
                error = 1;
                return false;
            } else if (temp == null || temp.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONArray jArray = new JSONArray(temp);

                // Only the first array element is examined, because every branch returns; an empty
                // array skips the loop and counts as success.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_obj = jArray.getJSONObject(i);
                    String temp_result = json_obj.getString("result");

                    // The trimmed result must be exactly "true"; "false" and any other value both
                    // give error 4.
                    if (temp_result.trim().equals("true")) {
                        return true;
                    } else if (temp_result.trim().equals("false")) {
                        error = 4;
                        return false;
                    } else {
                        error = 4;
                        return false;
                    }
                }
            } catch (JSONException e) {
                error = 4;
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            refreshing = true;
            loading_payment.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loading_payment.dismiss();
            if (result == false) {
                if (error == 1)
                   Toast.makeText(ctx,ctx.getString(R.string.connection_error),Toast.LENGTH_SHORT).show();

                if (error == 4)
                    Toast.makeText(ctx,ctx.getString(R.string.programm_error),Toast.LENGTH_SHORT).show();

                retry_dialog(purchase_type);
            } else  {
                Toast.makeText(ctx,ctx.getString(R.string.payment_complete),Toast.LENGTH_SHORT).show();
                PaymentActivity.this.finish();
            }

        }
    }


    /**
     * Hides tiers the user already has, by stored level: "1" hides bronze, "2" hides silver and
     * bronze, "3" hides all three, and any other value, including the default "0", hides none.
     */
    public void clear_view(){
        if(sp.getString("level","0").trim().equals("1")){
            findViewById(R.id.bronze_btn).setVisibility(View.GONE);
        }else if(sp.getString("level","0").trim().equals("2")){
            findViewById(R.id.silver_cnt).setVisibility(View.GONE);
            findViewById(R.id.bronze_btn).setVisibility(View.GONE);
        }else if(sp.getString("level","0").trim().equals("3")){
            findViewById(R.id.gold_cnt).setVisibility(View.GONE);
            findViewById(R.id.silver_cnt).setVisibility(View.GONE);
            findViewById(R.id.bronze_btn).setVisibility(View.GONE);
        }

    }

    /**
     * Loads the tier catalog with request 1396 and, on success, starts billing setup.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 1 means no or blank response, 2 means the posts array is missing, 4 means result "false"
         * or malformed JSON.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String temp = jsonPostRequest(1396,"");

            if (temp == null) {
                error = 1;
                return false;
            } else if (temp == null || temp.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONArray jArray = new JSONArray(temp);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_obj = jArray.getJSONObject(i);
                    String temp_result = json_obj.getString("result");
                    // Level is saved before result is checked, so it is stored even when the
                    // result is "false"; a missing music_type_price throws and becomes error 4.
                    spe.putString("level",json_obj.getString("music_type_price")).commit();
                    if (temp_result.trim().equals("false")) {
                        error = 4;
                        return false;
                    }
                    JSONArray jArray2 = null;
                    try {
                        // A missing or non-array posts value leaves jArray2 null, which gives
                        // error 2.
                        jArray2 = json_obj.getJSONArray("posts");
                    } catch (Exception ex) {
                    }
                    if (jArray2 == null) {
                        error = 2;
                        return false;
                    }
                    for (int j = 0; j < jArray2.length(); j++) {
                        try {
                            JSONObject oneObject = jArray2.getJSONObject(j);

                            // Only the first three posts are kept; a post missing a key stops
                            // filling its slot part-way, because the inner catch swallows the
                            // exception.
                            if (j < 3) {
                                titles[j] = oneObject.getString("title");
                                contents[j] = oneObject.getString("content");
                                prices[j] = oneObject.getString("price");
                                // The banner URL comes from the third post alone.
                                if(j == 2 ){
                                    banner = oneObject.getString("link_banner");
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            } catch (JSONException e) {
                error = 4;
                return false;
            }

            return  true;
        }

        @Override
        protected void onPreExecute() {
            refreshing = true;
            loading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared before the result check so a tap on error_msg can retry after any failure.
            refreshing = false;
            if (result == false) {
                error_msg.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);

                if (error == 1){
                    error_msg.setText(PaymentActivity.this.ctx.getString(R.string.connection_error));
                    Toast.makeText(PaymentActivity.this.ctx,PaymentActivity.this.ctx.getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
                }

                if (error == 4){
                    error_msg.setText(PaymentActivity.this.ctx.getString(R.string.programm_error));
                    Toast.makeText(PaymentActivity.this.ctx,PaymentActivity.this.ctx.getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
                }
            } else {

                // An empty banner falls back to the empty-URI placeholder from imgDisplayOptions.
                imageLoader.displayImage(banner, header, imgDisplayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            header.setImageBitmap(loadedImage);
                        }
                    }
                });

                // Views are bound in reverse: with posts [A, B, C], the gold row (title1) shows C
                // and the bronze row (title3) shows A, so the server lists bronze first.
                title1.setText(titles[2]);
                title2.setText(titles[1]);
                title3.setText(titles[0]);

                content1.setText(contents[2]);
                content2.setText(contents[1]);
                content3.setText(contents[0]);

                price1.setText(prices[2]);
                price2.setText(prices[1]);
                price3.setText(prices[0]);

                // mHelper exists only after a successful catalog load, so it stays null if the
                // catalog fails.
                try{
                    String base64EncodedPublicKey = "YOUR_BAZAAR_PUBLIC_KEY";
                    mHelper = new IabHelper(ctx, base64EncodedPublicKey);

                    Log.d("", "Starting setup.");
                    // Inventory is queried whatever the setup result; only mGotInventoryListener
                    // decides between showing the error and enabling the tiers.
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            Log.d("", "Setup finished.");
                            if (!result.isSuccess()) {
                                Log.d("", "Problem setting up In-app Billing: " + result);
                            }
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                }catch (Exception ex) {
                    loading.setVisibility(View.INVISIBLE);
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_connection_bazaar));
                    Toast.makeText(PaymentActivity.this.ctx, getString(R.string.error_connection_bazaar), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }
    /**
     * Sends num, post_id 63, purchase_token, user_id (default "0"), and for num 1395 also
     * product_id; a gold registration posts num=1395 and product_id=gold. The call blocks, so it
     * runs from doInBackground, and any exception returns null.
     */
    public String jsonPostRequest(int num , String type){
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", "" + num);
        fb.add("post_id","63");
        fb.add("purchase_token",token);
        fb.add("user_id",sp.getString("user_id","0"));
        if(num ==1395){
            fb.add("product_id",type);
        }

        RequestBody formBody = fb.build();
        String s = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            // The body text is normalised before the caller parses it as a JSON array.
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
     * Unwraps JSON objects that arrive as quoted strings: ["{"result":"true"}"] becomes
     * [{"result":"true"}], since "{ loses its quote, then }" does too; "}\"," is handled first so
     * the comma is kept.
     */
    public String convertStandardJSONString(String data_json){

        data_json = data_json.replace("\\", "/");
        data_json = data_json.replace("\\", "");
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");

        return data_json;
    }


    // The helper object
    IabHelper mHelper;






    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Stored even when the query failed.
            inv = inventory;
            Log.d("", "Query inventory finished.");
            if (result.isFailure()) {
                // handle error
                error_msg.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
                error_msg.setText(getString(R.string.error_connection_bazaar));
                Toast.makeText(PaymentActivity.this.ctx, getString(R.string.error_connection_bazaar),Toast.LENGTH_SHORT).show();
                return;
            }else{
                enable = true;
                loading.setVisibility(View.INVISIBLE);
                findViewById(R.id.loading_cnt).setVisibility(View.GONE);
                findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                clear_view();
                Log.d("", "Initial inventory query finished; enabling main UI.");
            }
        }
    };
    /**
     * SKU ids compared against purchase.getSku() and also sent to the server as product_id.
     */
    static final String GOLD = "gold";
    static final String SILVER = "silver";
    static final String BRONZE = "bronze";

    Inventory inv;


    /**
     * Runs after the store consumes a purchase; rechecks the payload, saves the purchase token and
     * starts server registration for the matching SKU.
     */
    IabHelper.OnConsumeFinishedListener consumer = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
           // Closes the dialog reopened before consumeAsync; a SKU outside the three constants
           // ends here with nothing further done.
           loading_payment2.dismiss();

            if (result.isSuccess()) {
                if(purchase.getDeveloperPayload().equals(payload)){
                    if (purchase.getSku().equals(GOLD)) {
                        token = purchase.getToken();
                        new payment_register_asynctask(GOLD).execute(false);

                    } else  if(purchase.getSku().equals(SILVER)){
                        token = purchase.getToken();
                        new payment_register_asynctask(SILVER).execute(false);
                    }else  if(purchase.getSku().equals(BRONZE)){
                        token = purchase.getToken();
                        new payment_register_asynctask(BRONZE).execute(false);
                    }
                }else{
                    Toast.makeText(ctx,PaymentActivity.this.getString(R.string.buy_error),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ctx,PaymentActivity.this.getString(R.string.buy_error),Toast.LENGTH_SHORT).show();

            }
        }
    };



    /**
     * Called when the store flow ends, whether it succeeded or not.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Closed and the purchase guard cleared first, so any failure path leaves the tier
            // buttons usable again.
            loading_payment2.dismiss();
            payment_refreshing = false;


            // quit if the helper is gone
            if (mHelper == null) return;

            if (result.isFailure()) {
                Toast.makeText(ctx,PaymentActivity.this.getString(R.string.buy_error),Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("", "Purchase successful.");

            // A payload that differs from this attempt's value rejects the purchase without
            // consuming it.
            if (!purchase.getDeveloperPayload().equals(payload)) {
                Toast.makeText(ctx,PaymentActivity.this.getString(R.string.buy_error),Toast.LENGTH_SHORT).show();
            } else if (purchase.getSku().equals(GOLD)) {
                // The dialog is reopened to cover the consume step; consumer closes it again.
                loading_payment2.show();
                mHelper.consumeAsync(purchase, consumer);
            } else if (purchase.getSku().equals(SILVER)) {
                loading_payment2.show();
                mHelper.consumeAsync(purchase, consumer);
            } else if (purchase.getSku().equals(BRONZE)) {
                loading_payment2.show();
                mHelper.consumeAsync(purchase, consumer);
            }

        }
    };












    /**
     * Non-cancelable, so the user must choose: the positive button resends registration with the
     * same type and the still-saved token, and the negative button shows payment_error and closes
     * the screen.
     */
    public void retry_dialog(final String purchase_type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new payment_register_asynctask(purchase_type).execute(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(ctx, ctx.getString(R.string.payment_error), Toast.LENGTH_LONG).show();
                        PaymentActivity.this.finish();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.payment_register_error)).setPositiveButton(ctx.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(ctx.getString(R.string.payment_exit), dialogClickListener);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // Buttons are coloured after show(); the try keeps the dialog usable if any of the three
        // buttons cannot be coloured.
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        }catch (Exception ex){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper, so pass it on
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d("", "onActivityResult handled by IABUtil.");
            }
        }
    }


    @Override
    protected void onResume() {
        sp = getSharedPreferences("init",MODE_PRIVATE);

        if (sp.getBoolean("wake", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }

}
