/*
 * Shows the signed-in user's stored profile, lets them change it, then sends the whole profile to
 * the web service. Values start from the "init" SharedPreferences. Text fields are edited inline;
 * gender, age and place are picked from dialogs, with province and city names read from a local
 * SQLite database; a photo comes from the camera or gallery through CropActivity. The int editing
 * marks which inline EditText is open, and set_data commits it back into its TextView before any
 * other edit, save or back press. On save, asynctask posts a multipart form through uploadPhoto
 * and, when the server accepts it, writes the submitted values back into the same preferences,
 * while cam_pic_selected, last_pic and delet_flag decide whether a picture file or a delete
 * request goes with the form.
 */
package com.multiplatform.stage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.DataBaseHelper;
import com.multiplatform.helper.MultiPlatformHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity{

    ProgressDialog loading;
    /**
     * cam_pic_selected is true while the profile shows a picture, either a stored non-blank image
     * URL or a freshly cropped file; it chooses the popup menu in selectImage and gates the upload
     * of the cropped file. refreshing is true while an upload runs, so update_profile refuses to
     * start a second one.
     */
    boolean cam_pic_selected = false;boolean refreshing = false ;
    String [] province_names ;
    Context ctx;String webservice;
    /**
     * sp and spe both point at the "init" preferences; the values shown at start and those saved
     * after a successful upload go through them.
     */
    public Tracker mTracker;SharedPreferences sp; SharedPreferences.Editor spe;String  [] city_names ;
    Dialog dialog; ListView listview_city, listview_province; TextView tv_email,tv_username,tv_pass , tv_status , tv_name, tv_gender ,tv_age, tv_city  ; DataBaseHelper database;
    /**
     * p_id and c_id hold database ids in the same order as province_names and city_names, so a
     * list position maps straight to an id; get_province and get_city empty and refill them each
     * time they run.
     */
    EditText et_email ,et_username,et_pass , et_status , et_name, et_gender ,et_age, et_city ; LinkedList<Integer> c_id, p_id ;  String province_city_str   ;
    ImageView  edit_email,edit_username,edit_pass , edit_status , edit_name, edit_gender ,edit_age, edit_city,profile_image  ;  LinearLayout edit_img;ContentValues values;
    /**
     * city_id and province_id are the ids that get uploaded; temp_province holds the province
     * picked in the first list of select_city until a city is picked. editing is 0 when no inline
     * edit is open, otherwise 1 for username, 2 password, 3 status and 4 name.
     */
    int city_id=-1, province_id = -1  , temp_province = 0 , editing = 0;
    private static  final int      REQUEST_CAMERA = 1888;
    /**
     * The three request codes are distinct so onActivityResult can tell camera, gallery and crop
     * results apart.
     */
    private static  final int     SELECT_FILE=1889   ;  private static final int REQUEST_CROP=1890  ;   static DisplayImageOptions imgDisplayOptions;
    /**
     * delet_flag is sent as delete_img; the delete menu item sets it to 1, and a successful crop
     * or save resets it to 0. toast_flag blocks a new red snackbar until toast_handler clears it.
     */
    static ImageLoaderConfiguration config;  static ImageLoader imageLoader2; boolean toast_flag= false; Uri selectedImageUri; int delet_flag = 0 ;
    /**
     * ImageUri is the MediaStore entry the camera writes into. last_pic becomes true once a crop
     * succeeds and stays so until a save succeeds, so only a newly cropped picture is uploaded.
     */
    Handler toast_handler; Uri ImageUri;boolean last_pic = false;

    /**
     * Builds the screen: restores the camera URI, sets up analytics, image loading and the
     * database, fills the TextViews from preferences and wires the edit buttons and focus
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes to ImageUri, so it must outlive a recreation while the camera is open.
        if (savedInstanceState != null) ImageUri = savedInstanceState.getParcelable("ImageUri");
        setContentView(R.layout.profile_layout);
        setTitle(null);
        Toolbar topToolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        getSupportActionBar().show();

        //analytics...
        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // The session timeout is given in seconds, so 60*5 is a 300 second session.
        mTracker.setSessionTimeout(60*5);
        mTracker.enableAutoActivityTracking(true);
        //End analytics

        ctx=this;
        webservice = getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE); spe= sp.edit();
        loading = new ProgressDialog(ctx);
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.loading));

        tv_username= (TextView)findViewById(R.id.tv_username);tv_pass= (TextView)findViewById(R.id.tv_pass);tv_status= (TextView)findViewById(R.id.tv_status);
        tv_name= (TextView)findViewById(R.id.tv_name);tv_gender= (TextView)findViewById(R.id.tv_gender);tv_age= (TextView)findViewById(R.id.tv_age);
        tv_city= (TextView)findViewById(R.id.tv_city);tv_email= (TextView)findViewById(R.id.tv_email);
        et_username= (EditText)findViewById(R.id.et_username);
        et_pass= (EditText)findViewById(R.id.et_pass);
        et_status= (EditText)findViewById(R.id.et_status);et_name= (EditText)findViewById(R.id.et_name);
        et_gender= (EditText)findViewById(R.id.et_gender);et_age= (EditText)findViewById(R.id.et_age);
        et_city= (EditText)findViewById(R.id.et_city);et_email= (EditText)findViewById(R.id.et_email);
        edit_username = (ImageView)findViewById(R.id.edit_username); edit_pass= (ImageView)findViewById(R.id.edit_pass);
        edit_status= (ImageView)findViewById(R.id.edit_status); edit_name= (ImageView)findViewById(R.id.edit_name);
        edit_gender= (ImageView)findViewById(R.id.edit_gender); edit_age= (ImageView)findViewById(R.id.edit_age);
        edit_city= (ImageView)findViewById(R.id.edit_city);  edit_email= (ImageView)findViewById(R.id.edit_email);
        profile_image= (ImageView)findViewById(R.id.profile_image);  edit_img= (LinearLayout)findViewById(R.id.edit_img);

        //home
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //universal image loader ...
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .build();
        config = new ImageLoaderConfiguration.Builder(ctx).memoryCacheSize(40 * 1024 * 1024) // 40 Mb
                .discCacheSize(100 * 1024 * 1024) // 100 MB
                .threadPoolSize(10)
                .build();
        imageLoader2 = ImageLoader.getInstance();
        imageLoader2.init(config);
        // A non-blank stored image URL means the user already has a picture, which makes
        // selectImage inflate profile_menu1 and lets the delete item act.
        String temp = sp.getString("image", "");
        if(!temp.trim().equals(""))
            cam_pic_selected = true;
        p_id= new LinkedList<Integer>();c_id = new LinkedList<Integer>();
        database = new DataBaseHelper(this);
        // A failure in createDataBase is turned into an Error, so the activity does not carry on
        // without a database.
        try {
            database.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            database.openDataBase();
        } catch(SQLException sqle){
            throw sqle;
        }


        // The only message it receives is the delayed one sent by show_toast; handling it reopens
        // the throttle so the next error snackbar can show.
        toast_handler=    new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                toast_flag= false;

            }
        };
        // Filling province_names here also fills p_id, which select_city reads by position.
        province_names=get_province();

        // Age is shown with the localized year word appended, e.g. stored "25" is shown as "25
        // <year>"; the upload and the save strip that word again to get the bare number back.
        tv_age.setText(sp.getString("birthday", "") + " " + getString(R.string.year));
        tv_email.setText(sp.getString("email", ""));tv_pass.setText(sp.getString("password", ""));
        tv_name.setText(sp.getString("first_name", ""));tv_username.setText(sp.getString("view_name", ""));
        tv_status.setText(sp.getString("status", ""));tv_gender.setText(sp.getString("gender", ""));

        // Both ids default to 1 when missing; if either stored value is not a number, both fall
        // back to 1, e.g. province "abc" with city "7" gives 1 and 1.
        try {
            province_id = Integer.valueOf(sp.getString("province", "1"));
            city_id = Integer.valueOf(sp.getString("city", "1"));
        }catch (Exception ex){    city_id = 1; province_id = 1;}
        // The label is province name, a dash, then city name; an id pair not found in the database
        // yields an empty name on that side.
        tv_city.setText(get_province_name("" + province_id) + " - " + get_city_name("" + province_id , "" + city_id));
        edit_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(edit_img);
            }
        });
        // While the URL loads, or when it is empty or fails, def_profile is shown as set in
        // imgDisplayOptions.
        imageLoader2.displayImage(sp.getString("image", ""), profile_image, imgDisplayOptions);
        edit_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_city();
            }
        });
        edit_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_male_female();
            }
        });
        edit_age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_age();
            }
        });

        // Each of the four inline edit buttons first commits any other open edit through set_data,
        // records its own code in editing, then copies the current text into its EditText and
        // focuses it; gender, age and city use dialogs instead.
        edit_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_data(1);
                editing = 1;
                et_username.setText(tv_username.getText());
                et_username.setVisibility(View.VISIBLE);
                et_username.requestFocus();
            }
        });
        edit_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_data(1);
                editing = 2;
                et_pass.setText(tv_pass.getText());
                et_pass.setVisibility(View.VISIBLE);
                et_pass.requestFocus();
            }
        });
        edit_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_data(1);
                editing = 3;
                et_status.setText(tv_status.getText());
                et_status.setVisibility(View.VISIBLE);
                et_status.requestFocus();
            }
        });
        edit_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_data(1);
                editing = 4;
                et_name.setText(tv_name.getText());
                et_name.setVisibility(View.VISIBLE);
                et_name.requestFocus();
            }
        });


        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_profile();
            }
        });
        // The TextView hides while its EditText has focus and returns when focus leaves, so only
        // one of the pair is visible at a time.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tv_username.setVisibility(View.GONE);
                else
                    tv_username.setVisibility(View.VISIBLE);

            }
        });
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tv_name.setVisibility(View.GONE);
                else
                    tv_name.setVisibility(View.VISIBLE);

            }
        });
        et_status.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tv_status.setVisibility(View.GONE);
                else
                    tv_status.setVisibility(View.VISIBLE);

            }
        });
        et_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tv_pass.setVisibility(View.GONE);
                else
                    tv_pass.setVisibility(View.VISIBLE);

            }
        });



    }

    /**
     * Commits any open inline edit first so validation sees the typed text. After trimming, the
     * username must have at least 3 characters and the password at least 6; e.g. username "ab"
     * fails with error_name_5 and password "12345" fails with error_pass. A new asynctask starts
     * only when every check passes and no upload is running.
     */
    public void update_profile(){

        if(this.refreshing){
            Toast.makeText(ctx, getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }else{
            set_data(1);
            if(this.tv_username.getText().toString().trim().length() == 0){
                this.show_toast(getString(R.string.error_name));
            } else if(this.tv_username.getText().toString().trim().length() <= 2){
                this.show_toast(getString(R.string.error_name_5));
            }else  if(this.tv_pass.getText().toString().trim().length() == 0){
                this.show_toast(getString(R.string.error_pass_empty));
            } else  if(this.tv_pass.getText().toString().trim().length() < 6){
                this.show_toast(getString(R.string.error_pass));
            }else{
                new asynctask().execute();

            }

        }

    }

    /**
     * Copies the open EditText's text into its matching TextView, hides the EditText and resets
     * editing to 0; with editing already 0 it only resets.
     */
    public void set_data(int flag){

        if(editing == 1){tv_username.setText(et_username.getText().toString()); et_username.setVisibility(View.GONE);}
        if(editing == 2){tv_pass.setText(et_pass.getText().toString()); et_pass.setVisibility(View.GONE);  }
        if(editing == 3){tv_status.setText(et_status.getText().toString()); et_status.setVisibility(View.GONE);  }
        if(editing == 4){tv_name.setText(et_name.getText().toString()); et_name.setVisibility(View.GONE);  }
        editing= 0;
    }

    /**
     * Runs the save: onPreExecute locks the editing controls, doInBackground sends the form and
     * stores the accepted values, onPostExecute unlocks and reports. error tells onPostExecute
     * which message to show: 1 for a failed request or empty response, 4 for a server refusal or
     * unparsable JSON.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0 ;
        @Override
        protected Boolean  doInBackground  (Boolean... params) {

            File pic_file= null;
            // The cropped file is attached only when a picture is present and a crop succeeded
            // since the last save; a file that does not exist is treated as no picture.
            if(cam_pic_selected && last_pic){
                pic_file = new File(getExternalFilesDir(null) + File.separator+"Stage/temp2.jpeg");
                if(!pic_file.exists()){
                    pic_file= null;
                }
            }

            // The response is read as a JSON array; null means the request threw, and an empty
            // body is handled as a connection error below.
            String temp = uploadPhoto(pic_file);
            if(temp == null){
                error = 1 ;
                return false;
            }
            else if(temp!= null && !temp.trim().equals("")){
                try
                {
                    JSONArray jArray = new JSONArray(temp);
                    // An element whose result is "false" stops the save with error 4, and later
                    // elements are not read; each accepted element rewrites the same preference
                    // keys, including the server's image_link as the new image URL. An empty array
                    // stores nothing and still returns true.
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        if(oneObject.getString("result").trim().equals("false")){
                            oneObject.getString("error").trim();
                            error = 4;
                            return false;
                        }
                        spe.putString("password", tv_pass.getText().toString()).commit();
                        spe.putString("first_name", tv_name.getText().toString()).commit();
                        spe.putString("province", "" + province_id).commit();
                        spe.putString("city", "" + city_id).commit();
                        spe.putString("gender", tv_gender.getText().toString().trim()).commit();
                        // Birthday is stored as the bare number: "25 <year>" with the year word
                        // removed and trimmed gives "25".
                        String t= tv_age.getText().toString().trim();
                        t= t.replace(getString(R.string.year),"").trim();
                        spe.putString("birthday", t).commit();
                        spe.putString("image",oneObject.getString("image_link").trim()).commit();
                        spe.putString("status", tv_status.getText().toString()).commit();
                        spe.putString("view_name", tv_username.getText().toString()).commit();

                    }

                }catch(JSONException e){
                    error = 4;
                    return false;
                }
                return  true;
            }

            else{
                error = 1 ;                return false;
            }




        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Controls are re-enabled before the result is reported, on success and failure alike.
            refreshing = false;
            edit_age.setEnabled(true);
            edit_name.setEnabled(true);
            edit_pass.setEnabled(true);
            edit_img.setEnabled(true);
            edit_status.setEnabled(true);
            edit_gender.setEnabled(true);
            edit_city.setEnabled(true);
            edit_username.setEnabled(true);
            tv_age.setEnabled(true);
            tv_name.setEnabled(true);
            tv_pass.setEnabled(true);
            tv_status.setEnabled(true);
            tv_gender.setEnabled(true);
            tv_city.setEnabled(true);
            tv_username.setEnabled(true);
            findViewById(R.id.loading_cnt).setVisibility(View.GONE);

            if(result){
                show_toast2(getString(R.string.profile_update_complete));
                // Clearing delet_flag and last_pic means the next save neither repeats the delete
                // nor re-sends the same file; change_profile is then set to true in the
                // preferences.
                delet_flag = 0 ;last_pic = false;
                spe.putBoolean("change_profile", true).commit();
            }
            else if(!result){
                if(error == 1)
                    Toast.makeText(ctx, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if(error == 2)      {}
                if(error == 4)
                    Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            edit_age.setEnabled(false);
            edit_name.setEnabled(false);
            edit_pass.setEnabled(false);
            edit_img.setEnabled(false);
            edit_status.setEnabled(false);
            edit_gender.setEnabled(false);
            edit_city.setEnabled(false);
            edit_username.setEnabled(false);
            tv_age.setEnabled(false);
            tv_name.setEnabled(false);
            tv_pass.setEnabled(false);
            tv_status.setEnabled(false);
            tv_gender.setEnabled(false);
            tv_city.setEnabled(false);
            tv_username.setEnabled(false);
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
        }

    }

    private Bitmap RGB565toARGB888(Bitmap img) throws Exception
    {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get the pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }
    /**
     * Looks up the MediaStore DATA column for the URI and returns the path from the first row;
     * managedQuery ties the cursor to this activity's lifecycle. Failures surface as exceptions,
     * which the extension check in onActivityResult catches and reports as an unsupported format.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * The popup is anchored on the tapped view and themed by CustomPopupTheme; profile_menu1 is
     * used when a picture is present and profile_menu2 otherwise.
     */
    private void selectImage(View view) {
        Context wrapper = new ContextThemeWrapper(ctx, R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper,view);
        PopupMenu.OnMenuItemClickListener eventListener = new PopupMenu.OnMenuItemClickListener() {

            // Set an OnMenuItemClickListener
            // for handling menu item clicks
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.camera) {
                    // Inserting a new MediaStore row yields a content URI that the camera app
                    // writes the full-size photo into, since EXTRA_OUTPUT points there; the URI is
                    // kept in ImageUri for onActivityResult.
                    values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Camera");
                    ImageUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                    startActivityForResult(intentPicture, REQUEST_CAMERA);
                } else if
                        (item.getItemId() == R.id.gallery) {

                    Intent intentPicture = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentPicture.setType("image/*");
                    intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                    startActivityForResult(Intent.createChooser(intentPicture, getString(R.string.gallery)), SELECT_FILE);

                } else if
                        (item.getItemId() == R.id.delete) {
                    sp.getString("image", "");
                    // Delete only changes the screen and sets delet_flag; the server learns of it
                    // on the next save as delete_img=1.
                    if(cam_pic_selected){
                        cam_pic_selected = false;
                        profile_image.setImageResource(R.drawable.def_profile);
                        delet_flag = 1 ;
                    }

                }
                return true;
            }
        };
        popupMenu.setOnMenuItemClickListener(eventListener);

        sp.getString("image", "");
        if(cam_pic_selected){
            popupMenu.inflate(R.menu.profile_menu1);
        }
        else  {
            popupMenu.inflate(R.menu.profile_menu2);

        }
        popupMenu.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote into ImageUri, so that is what gets copied; this relies on
                // ImageUri surviving any recreation through onSaveInstanceState.
                savefile(ImageUri);
                try{
                    String imageurl = getRealPathFromURI(ImageUri);
                    imageurl.split(Pattern.quote("/"));
                }catch (Exception ex){
                    Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
                }

                startActivityForResult(new Intent(this,CropActivity.class), REQUEST_CROP);

            }

            else if (requestCode == SELECT_FILE) {
                // Only png, jpg and jpeg, judged by the text after the last dot of the resolved
                // path and ignoring case, may continue; e.g. "/sdcard/a.photo.JPG" gives "JPG",
                // lowercased to "jpg" and accepted, while "b.gif" or a path that cannot be
                // resolved shows no_format_support and stops.
                selectedImageUri = data.getData();
                try{
                    String imageurl = getRealPathFromURI(selectedImageUri);
                    String [] temp = imageurl.split(Pattern.quote("/"));
                    String file_name = temp[temp.length -1 ];
                    String [] name_parts = file_name.split(Pattern.quote("."));
                    String extention = name_parts[name_parts.length - 1];
                    if(extention.toLowerCase().equals("png") || extention.toLowerCase().equals("jpg") || extention.toLowerCase().equals("jpeg") ){

                    }else{
                        Toast.makeText(ctx,getString(R.string.no_format_support),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }catch (Exception ex){  Toast.makeText(ctx,getString(R.string.no_format_support),Toast.LENGTH_SHORT).show(); return;      }
                savefile(selectedImageUri);
                try {
                    String imageurl = getRealPathFromURI(selectedImageUri);
                    String[] temp = imageurl.split(Pattern.quote("/"));
                    String file_name = temp[temp.length - 1];
                }catch (Exception ex){  Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show(); }
                // Only this gallery path puts "file" as true on the CropActivity intent; the
                // camera path launches it without that extra.
                startActivityForResult(new Intent(this,CropActivity.class).putExtra("file", true), REQUEST_CROP);

            }
            try{
                if(requestCode == REQUEST_CROP){
                    // CropActivity reports success through a boolean "ok" extra; when it is
                    // missing or false the old picture stays. Setting last_pic and
                    // cam_pic_selected makes the next save upload Stage/temp2.jpeg, and clearing
                    // delet_flag keeps that upload from also being a delete.
                    Boolean result = data.getBooleanExtra("ok", false);
                    if(result){
                        delet_flag= 0;
                        Bitmap thumbnail = BitmapFactory.decodeFile(getExternalFilesDir(null) + File.separator+"Stage/temp2.jpeg");
                        profile_image.setImageBitmap(thumbnail);
                        cam_pic_selected = true ;
                        profile_image.setVisibility(View.VISIBLE);
                        last_pic = true;
                    }
                }}catch (Exception ex){
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Copies the file behind the URI into Stage/temp.jpeg under the app's external files
     * directory, creating the folder and removing any earlier copy first. Bytes move in 1 KB
     * chunks until read returns -1; an IOException ends the copy without notice, leaving temp.jpeg
     * partial or absent, and both streams are closed in finally.
     */
    void savefile(Uri sourceuri)
    {
        File directory = new File(getExternalFilesDir(null) + File.separator+"Stage");
        if( !directory.exists() )
            directory.mkdirs();
        File file2 = new File(getExternalFilesDir(null) + File.separator+"Stage/temp.jpeg");
        if (file2.exists ()) file2.delete ();
        String sourceFilename= this.getRealPathFromURI(sourceuri);
        String destinationFilename =getExternalFilesDir(null)+ File.separator+"Stage/temp.jpeg";

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
            byte[] buf = new byte[1024];
            int len;
            while((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {

            }
        }
    }

    public boolean  validateEmailAddress (String emailAddress) {
        Pattern regexPattern;
        Matcher regMatcher;
        regexPattern = Pattern.compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@[(a-z-A-z)]+\\.[(a-zA-z)]{2,3}$");
        regMatcher   = regexPattern.matcher(emailAddress);
        return regMatcher.matches();
    }

    /**
     * A two-step picker in one dialog: the province list shows first, and a tap loads that
     * province's cities and slides the city list in over it. The ids are committed only when a
     * city is tapped, so closing the dialog after choosing only a province leaves province_id and
     * city_id as they were.
     */
    public void select_city() {
        dialog= new Dialog(ctx);
        dialog.setContentView(R.layout.dialog_city_layout);
        listview_province = (ListView)dialog.findViewById(R.id.listview_province);
        listview_city = (ListView)dialog.findViewById(R.id.listview_city);
        province_names=get_province();
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, province_names);
        listview_province.setAdapter(adapter);
        dialog.setCancelable(true);dialog.setTitle(getString(R.string.select_province));
        listview_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dialog.setTitle( province_names[(int) id]);province_city_str= province_names[(int)id];
                // id here is the list position, which indexes p_id because get_province filled
                // both arrays in the same row order; get_city then refills c_id for the city list.
                temp_province = p_id.get((int) id);city_names=get_city(temp_province);
                ArrayAdapter<String> adapter= new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, city_names);
                listview_city.setAdapter(adapter);listview_city.setVisibility(View.VISIBLE);
                Animation anim_in =  AnimationUtils.loadAnimation(ctx, R.anim.slide_in);
                Animation anim_out =  AnimationUtils.loadAnimation(ctx, R.anim.slide_out);
                // fillAfter keeps each view at its end position, and the province list is set to
                // GONE when its slide-out ends so it no longer takes taps.
                anim_in.setFillAfter(true);anim_out.setFillAfter(true);
                anim_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override   public void onAnimationStart(Animation animation) {  }
                    @Override  public void onAnimationRepeat(Animation animation) { }
                    @Override public void onAnimationEnd(Animation animation) {
                        listview_province.setVisibility(View.GONE);
                    }
                });listview_city.startAnimation(anim_in);listview_province.startAnimation(anim_out);
            }
        });
        listview_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                province_id = temp_province ;
                // c_id was filled by the get_city call for this province, so the tapped position
                // maps to that city's id.
                city_id  = c_id.get((int)id);
                tv_city.setText(province_city_str + " - " +  city_names[(int) id]);
            }
        });
        dialog.show();
    }

    /**
     * Sets tv_gender to the localized male or female word, and that text is what gets uploaded and
     * stored as gender. Any failure while recolouring the dialog buttons is ignored.
     */
    private void select_male_female() {
        final CharSequence[] items = {getString(R.string.male), getString(R.string.female)};
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getString(R.string.male_female));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.male))) {
                    tv_gender.setText(getString(R.string.male));
                }
                else if (items[item].equals(getString(R.string.female))) {
                    tv_gender.setText(getString(R.string.female));
                }
            }
        });
        Dialog ad=builder.create();
        ad.show();
        try {
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        }catch (Exception ex){}

    }

    /**
     * Reuses the city dialog layout but only its first list. The entries are ages 10 to 99, 90 in
     * all, so position id maps to age 10 + id; e.g. id 15 sets "25 <year>".
     */
    public void select_age(){
        dialog= new Dialog(ctx);
        dialog.setContentView(R.layout.dialog_city_layout);
        listview_province = (ListView)dialog.findViewById(R.id.listview_province);
        String [] age_string = new String[90];for(int i = 10 ; i < 100; i++){ age_string[i-10] = i + " " + getString(R.string.year); }
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, age_string);
        listview_province.setAdapter(adapter);dialog.setCancelable(true);dialog.setTitle(getString(R.string.age));
        listview_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss(); int temp = 10 + (int)id;
                tv_age.setText(temp + " " + getString(R.string.year));
            }
        });
        dialog.show();
    }

    /**
     * Builds the full profile form from the current TextViews and fields, except user_id and
     * email, which come from preferences with "0" as fallback. With a file, the image part carries
     * it as profile_image.jpg of type image/jpg; without one, image is sent as an empty text
     * field. The call blocks, so it runs off the main thread inside asynctask; any exception
     * yields null, otherwise the body passed through convertStandardJSONString.
     */
    public String  uploadPhoto(File image) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("num", "4");
        builder.addFormDataPart("user_id", sp.getString("user_id", "0")  );
        builder.addFormDataPart("email", sp.getString("email", "0"));
        builder.addFormDataPart("password",tv_pass.getText().toString() );
        builder.addFormDataPart("first_name", tv_name.getText().toString());
        builder.addFormDataPart("last_name", "");
        builder.addFormDataPart("view_name", tv_username.getText().toString());
        builder.addFormDataPart("status", tv_status.getText().toString());
        String temp= "" +  province_id;
        builder.addFormDataPart("province", temp);
        temp= "" +  city_id;
        builder.addFormDataPart("city", temp);
        builder.addFormDataPart("gender",  tv_gender.getText().toString().trim());
        temp= tv_age.getText().toString().trim() ;
        temp= temp.replace(getString(R.string.year),"").trim();
        builder.addFormDataPart("birthday", temp);
        // delete_img is "1" after the delete menu item and "0" otherwise.
        builder.addFormDataPart("delete_img", "" + delet_flag);
        MediaType MEDIA_TYPE = MediaType.parse("image/jpg");
        if(image != null)
            builder.addFormDataPart("image", "profile_image.jpg", RequestBody.create(MEDIA_TYPE, image));
        else
            builder.addFormDataPart("image", "");
        RequestBody formBody = builder.build();
        String s= null;   OkHttpClient client = null; Request request;
        try {
            client = new OkHttpClient();
            request = new Request.Builder().url(  webservice  ).post(formBody).build();
            try {
                Response response = client.newCall(request).execute();
                s = response.body().string();
                if(s != null){
                    s=  convertStandardJSONString(s);
                }

            } catch (Exception ex) {
                s = null;
            }
        } catch (Exception ex) {
            s = null;
        }

        return s;
    }

    /**
     * After MultiPlatformHelper.unquote_objects, strips the quotes around embedded objects so they
     * parse as nested objects: a quote before { is dropped, and a quote after } is dropped whether
     * or not a comma follows; e.g. the fragment "{x}", becomes {x},.
     */
    public String convertStandardJSONString(String data_json){
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    @Override
    public void onBackPressed() {


        // While an inline edit is open, back commits it and stays on the screen; a second back
        // then leaves.
        if(editing== 0)
            super.onBackPressed();
        else{
            set_data(1);
        }

    }

    /**
     * Reads every province name (fa column) and id in cursor order into a name array and p_id;
     * with no rows it returns an empty array and p_id stays empty.
     */
    public String [] get_province(){
        String query=  "SELECT  fa , p_id   FROM  province ";
        ArrayList<String> result= new ArrayList<> ();
        p_id.clear();
        Cursor cursor = database.getWritableDatabase().rawQuery(query, null);cursor.moveToFirst();
        if (cursor.moveToFirst()){
            do{
                result.add(cursor.getString(0));
                p_id.add(cursor.getInt(1));
            }
            while (cursor.moveToNext());
        }cursor.close();
        String s[]= new String[result.size()];
        for(int i=0;i<result.size();i++)
            s[i]=result.get(i);
        return s ;
    }

    /**
     * Same shape as get_province for the cities of province id, refilling c_id in step with the
     * returned names.
     */
    public String [] get_city(int id){
        String query=  "SELECT  fa , c_id   FROM  city where p_id =  " + id;
        ArrayList<String> result= new ArrayList<> ();
        c_id.clear();
        Cursor cursor = database.getWritableDatabase().rawQuery(query, null);cursor.moveToFirst();
        if (cursor.moveToFirst()){
            do{
                result.add(cursor.getString(0));
                c_id.add(cursor.getInt(1));
            }
            while (cursor.moveToNext());
        }cursor.close();
        String s[]= new String[result.size()];
        for(int i=0;i<result.size();i++)
            s[i]=result.get(i);
        return s ;
    }

    /**
     * Returns the fa name of the row matching both ids, or "" when none match; if several match,
     * the last row read wins. It also empties c_id.
     */
    public String get_city_name(String id , String city_id){
        String query=  "SELECT  fa , c_id   FROM  city where p_id =  " + id + " and c_id = " + city_id;
        String result="";
        c_id.clear();
        Cursor cursor = database.getWritableDatabase().rawQuery(query, null);cursor.moveToFirst();
        if (cursor.moveToFirst()){
            do{
                result=(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }cursor.close();

        return result ;
    }

    /**
     * Returns the province's fa name, or "" if the id is unknown; like get_city_name, it empties
     * c_id as a side effect.
     */
    public String get_province_name(String id){
        String query=  "SELECT  fa    FROM  province where p_id =  " + id ;
        String result="";
        c_id.clear();
        Cursor cursor = database.getWritableDatabase().rawQuery(query, null);cursor.moveToFirst();
        if (cursor.moveToFirst()){
            do{
                result=(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }cursor.close();
        return result ;
    }
    /**
     * A red error snackbar with a throttle: toast_flag blocks further calls until toast_handler
     * gets the message sent after time + 2 = 4002 ms, while the snackbar itself is given 5500 ms.
     * Calls made while it is blocked are dropped, not queued.
     */
    public void show_toast(String msg){
        //SNACK BAR
        Short time= 4000;
        if(!toast_flag){
            toast_flag= true;
            toast_handler.sendEmptyMessageDelayed(1, time + 2);
            time= 5500;
            new SnackBar.Builder(this)
                    .withMessage(msg)
                    .withBackgroundColorId(R.color.red)
                    .withDuration(time)
                    .show();
        }
        //END SNACKBAR


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * A green success snackbar shown for 6000 ms, with no throttle.
     */
    public void show_toast2(String msg){
        //SNACK BAR
        Short time= 6000;
        new SnackBar.Builder(this)
                .withMessage(msg)
                .withBackgroundColorId(R.color.green)
                .withDuration(time)
                .show();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so the camera's target URI survives a recreation.
        outState.putParcelable("ImageUri", ImageUri);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate before the activity goes away.
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-reads the preferences on each resume and keeps the screen on unless "wake" is false,
        // with a missing key counting as true; a screen view named after this class is sent when
        // the tracker exists.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        if(sp.getBoolean("wake",true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }
}
