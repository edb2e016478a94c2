/*
 * Runs the registration screen: it gathers a name, the email field, a password, a province and
 * city from the bundled SQLite database, a gender, an age and an optional photo, then posts them
 * as a multipart form to the web service. The photo goes from selectImage to onActivityResult,
 * which copies the camera or gallery image to Stage/temp.jpeg through savefile and hands it to
 * CropActivity, then back to onActivityResult, which shows the cropped preview. The register
 * button checks the text fields and starts asynctask, which wipes the "init" preferences with
 * clean_data, sends the form through uploadPhoto, stores the returned profile, and then opens
 * StageHomeActivity or shows an error. Fields such as city_id, province_id and cam_pic_selected
 * carry choices from the dialogs and the photo flow into that request.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.DataBaseHelper;
import com.multiplatform.helper.MultiPlatformHelper;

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

public class RegisterActivity extends AppCompatActivity {
    /**
     * Analytics tracker taken from the application; onCreate sets its session timeout and
     * automatic activity tracking, and onResume sends a screen view named after this class when it
     * is non-null.
     */
    public Tracker mTracker;

    Context ctx;
    Dialog dialog;
    /**
     * The "init" preferences file supplies the first-run and keep-screen-on flags, is cleared by
     * clean_data, and is filled with the new profile by asynctask; spe is its single editor, and
     * every write through it is committed at once.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    ProgressDialog  loading;

    /**
     * ImageUri is the MediaStore row created just before the camera starts; the camera writes the
     * photo there, and onActivityResult copies it from that Uri. values only carries the title and
     * description for that insert.
     */
    ContentValues values;
    Uri ImageUri;

    Button register_btn;
    ImageView pic;
    EditText name;
    EditText email;
    EditText pass;
    RelativeLayout error_cnt;
    TextView error_msg;
    TextView city_tv;
    TextView male_female_tv;
    TextView age_tv;
    RelativeLayout city_btn;

    /**
     * These request codes let onActivityResult tell a camera, gallery or crop result apart, so
     * they must stay distinct from each other.
     */
    private static final int REQUEST_CAMERA = 1888;
    private static final int SELECT_FILE = 1889;
    private static final int REQUEST_CROP = 1890;
    Uri selectedImageUri;
    /**
     * Set only after a cropped image has been decoded into pic. While it is true, tapping pic
     * resets it to the default drawable instead of opening the picker, and asynctask attaches a
     * photo file only when it is true.
     */
    boolean cam_pic_selected =  false;
    String webservice;

    /**
     * The committed selection stays -1 until a city is tapped in select_city. temp_province holds
     * the province tapped in the open dialog, so dismissing the dialog after a province but before
     * a city leaves province_id and city_id unchanged.
     */
    int city_id = -1;
    int province_id = -1;
    int temp_province = 0;
    String province_city_str;

    /**
     * Both lists live in the city dialog; select_age also reuses listview_province for its age
     * list.
     */
    ListView listview_city;
    ListView listview_province;

    String[] province_names;
    String[] city_names;

    /**
     * p_id and c_id run parallel to province_names and city_names: the id at index i belongs to
     * the name at index i. get_province and get_city clear and refill them together with the
     * arrays.
     */
    LinkedList<Integer> p_id;
    LinkedList<Integer> c_id;
    DataBaseHelper database;

    /**
     * Sets up analytics, preferences, views and the bundled SQLite database, then wires the click
     * handlers; registration only starts from the register button once its checks pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes to ImageUri, so it must outlive a recreation while the camera is open.
        if (savedInstanceState != null) ImageUri = savedInstanceState.getParcelable("ImageUri");
        setContentView(R.layout.register_layout);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        // The timeout is in seconds, so 300 is five minutes.
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        ctx = this;
        webservice = getString(R.string.webservice);
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        // The dialog is built so it cannot be cancelled and shows the loading text.
        loading = new ProgressDialog(ctx);
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.loading));

        city_btn = (RelativeLayout) findViewById(R.id.city_btn);
        error_cnt = (RelativeLayout) findViewById(R.id.error_cnt);
        error_msg = (TextView) findViewById(R.id.error_msg);
        city_tv = (TextView) findViewById(R.id.city);
        male_female_tv = (TextView) findViewById(R.id.male_female);
        age_tv = (TextView) findViewById(R.id.age);
        city_tv = (TextView) findViewById(R.id.city);
        pic = (ImageView) findViewById(R.id.pic);

        register_btn = (Button) findViewById(R.id.register_btn);
        name = (EditText) findViewById(R.id.name_et);
        email  = (EditText) findViewById(R.id.email_et);
        pass  = (EditText) findViewById(R.id.pass_et);

        // font1.ttf from assets is applied to the register button only.
        Typeface type = Typeface.createFromAsset(getAssets(),"font1.ttf");
        register_btn.setTypeface(type);

        p_id = new LinkedList<Integer>();
        c_id = new LinkedList<Integer>();
        // createDataBase must run before openDataBase. An IOException during creation becomes a
        // fatal Error and an SQLException on open is rethrown, so the activity stops here rather
        // than running without its province and city tables.
        database = new DataBaseHelper(ctx);
        try {
            database.createDataBase();
        }
        catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            database.openDataBase();
        }catch(SQLException sqle){
            throw sqle;
        }

        // The "first" flag defaults to true, so a fresh install shows RulesActivity on top of this
        // screen; this class does not change the flag.
        if (sp.getBoolean("first", true)) {
            Intent i = new Intent(ctx, RulesActivity.class);
            startActivity(i);
        }

        // The error box stays hidden until a validation or request failure shows it, and nothing
        // in this class hides it again.
        error_cnt.setVisibility(View.INVISIBLE);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chosen photo is cleared back to the default drawable; otherwise the
                // camera/gallery sheet opens.
                if (cam_pic_selected) {
                    pic.setImageResource(R.drawable.def_profile);
                    cam_pic_selected = false;
                } else {
                    selectImage();
                }
            }
        });

        city_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_city();
            }
        });

        male_female_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_male_female();
            }
        });

        age_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_age();
            }
        });

        // finish() drops this screen so going back from login does not return here, and the fade
        // pair replaces the default transition.
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, LoginActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        });

        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run top to bottom on trimmed text, and the first failure sets the
                // message: all six inputs empty, then the name empty or 2 characters or fewer,
                // then the email field empty or under 11 characters, then the password empty or
                // under 6. For example, name "Ali", an 11-character email field and password
                // "abc12" pass the earlier checks and then fail on password length. City, gender
                // and age appear only in the all-empty test, so a form that passes the text checks
                // is sent with province and city as -1, and with empty gender and birthday, if
                // they were never chosen.
                if (name.getText().toString().trim().length() == 0 && email.getText().toString().trim().length() == 0 && pass.getText().toString().trim().length() == 0 && (city_id == -1) && male_female_tv.getText().toString().trim().length() == 0 && age_tv.getText().toString().trim().length() == 0) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_all_empty));

                } else if (name.getText().toString().trim().length() == 0) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_name));

                } else if (name.getText().toString().trim().length() <= 2) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_name_5));

                } else if (email.getText().toString().trim().length() == 0) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_mobile_empty));

                } else if (email.getText().toString().trim().length() < 11) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_mobile));

                } else if (pass.getText().toString().trim().length() == 0) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_pass_empty));

                } else if (pass.getText().toString().trim().length() < 6) {
                    error_cnt.setVisibility(View.VISIBLE);
                    error_msg.setText(getString(R.string.error_pass));

                } else {
                    new asynctask().execute();
                }
            }
        });
    }


    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first row
     * through an activity-managed cursor. With no matching row, getString throws; the
     * onActivityResult callers catch that and show a toast.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Shows a bottom action sheet with camera at index 0 and gallery at index 1, plus a cancel
     * button; touching outside the sheet also dismisses it.
     */
    private void selectImage() {
        ActionSheet.Builder builder = ActionSheet.createBuilder(ctx, getSupportFragmentManager());
        builder.setCancelButtonTitle(getString(R.string.cancel));
        builder.setCancelableOnTouchOutside(true);
        builder.setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                actionSheet.dismiss();
                if (index == 0) {
                    // Inserting an empty MediaStore row gives a content Uri that the camera app
                    // can write the full-size photo to.
                    values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Camera");
                    ImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (index == 1) {
                    // Any image type can be picked here; the extension is checked only after the
                    // result comes back.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery)), SELECT_FILE);
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }
        });
        // The order of these titles fixes the indexes handled above: camera is 0 and gallery is 1.
        builder.setOtherButtonTitles(getString(R.string.camera), getString(R.string.gallery));
        builder.show();
    }

    /**
     * Only successful results are handled. Camera and gallery results are copied into
     * Stage/temp.jpeg and then sent to CropActivity; a crop result whose "ok" extra is true shows
     * Stage/temp3.jpeg in pic and sets cam_pic_selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The photo is copied before the crop screen starts; the path lookup after it only
                // shows an error toast when the Uri cannot be resolved.
                savefile(ImageUri);
                try {
                    String imageurl = getRealPathFromURI(ImageUri);
                    String[] temp = imageurl.split(Pattern.quote("/"));
                } catch (Exception e) {
                    Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
                startActivityForResult(new Intent(ctx, CropActivity.class), REQUEST_CROP);

            } else if (requestCode == SELECT_FILE) {

                // Only png, jpg and jpeg file names pass. For "/storage/DCIM/a.b.JPG", the last
                // path segment is "a.b.JPG", its last dot part is "JPG", which lowercases to "jpg"
                // and is accepted. "photo.gif", or a name without a dot, fails and returns before
                // anything is copied, and a failed path lookup is handled the same way.
                selectedImageUri = data.getData();
                String imageurl = null;
                String[] temp = null;
                try {
                    imageurl = getRealPathFromURI(selectedImageUri);
                    temp = imageurl.split(Pattern.quote("/"));
                    String file_name = temp[temp.length - 1];
                    String[] parts = file_name.split(Pattern.quote("."));
                    String extention = parts[parts.length - 1];
                    if (!(extention.toLowerCase().equals("png") || extention.toLowerCase().equals("jpg") || extention.toLowerCase().equals("jpeg"))) {
                        Toast.makeText(ctx, getString(R.string.no_format_support), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, getString(R.string.no_format_support), Toast.LENGTH_SHORT).show();
                    return;
                }

                savefile(selectedImageUri);
                try {
                    imageurl = getRealPathFromURI(selectedImageUri);
                    temp = imageurl.split(Pattern.quote("/"));
                    String s = temp[temp.length - 1];
                } catch (Exception e) {
                    Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
                // Unlike the camera branch, this one starts the crop screen with the boolean extra
                // "file" set to true.
                startActivityForResult(new Intent(ctx, CropActivity.class).putExtra("file", true), REQUEST_CROP);
            }
            // This check sits outside the if/else above but only matches REQUEST_CROP. If data is
            // null, the exception is caught and a toast is shown; a false "ok" leaves pic as it
            // was.
            try {
                if (requestCode == REQUEST_CROP && data.getBooleanExtra("ok", false)) {
                    Bitmap thumbnail = BitmapFactory.decodeFile(getExternalFilesDir(null) + File.separator + "Stage/temp3.jpeg");
                    pic.setImageBitmap(thumbnail);
                    cam_pic_selected = true;
                }
            } catch (Exception e) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the file behind sourceuri into Stage/temp.jpeg under the app's external files
     * directory, creating the folder and removing any older copy first. It streams 1 KB chunks
     * until read returns -1. IOExceptions are caught without a message, so the caller cannot tell
     * a failed copy from a finished one.
     */
    void savefile(Uri sourceuri) {
        File directory = new File(getExternalFilesDir(null) + File.separator + "Stage");
        if (!directory.exists())
            directory.mkdirs();

        File file = new File(getExternalFilesDir(null) + File.separator + "Stage/temp.jpeg");
        if (file.exists())
            file.delete();


        String sourceFilename = getRealPathFromURI(sourceuri);
        String destinationFilename = getExternalFilesDir(null) + File.separator + "Stage/temp.jpeg";

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
            byte[] buf = new byte[1024];
            int len = bis.read(buf);
            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }
        } catch (IOException e) {
        } finally {
            // Both streams are closed in finally whether or not the copy finished; either may
            // still be null if opening failed.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Resets the stored profile, the score values and the help flags so no earlier account data
     * remains. asynctask calls it before every registration request, so these values are gone even
     * when that request fails. Each put is committed on its own, which is a synchronous write.
     */
    public void clean_data() {
        spe.putInt("score_repeat", 0).commit();
        spe.putBoolean("set_score", false).commit();

        spe.putString("email", "").commit();
        spe.putString("password", "").commit();
        spe.putString("image", "").commit();
        spe.putString("level", "").commit();
        spe.putString("first_name", "").commit();
        spe.putString("view_name", "").commit();
        spe.putString("status", "").commit();
        spe.putString("birthday", "").commit();
        spe.putString("province", "").commit();
        spe.putString("city", "").commit();
        spe.putString("gender", "").commit();
        spe.putString("singer_counter", "").commit();
        spe.putString("profile_like", "").commit();
        spe.putString("singer_like", "").commit();
        spe.putString("user_id", "").commit();

        // All sixteen help flags, help0 through help15, go back to false.
        spe.putBoolean("help0", false).commit();
        spe.putBoolean("help1", false).commit();
        spe.putBoolean("help2", false).commit();
        spe.putBoolean("help3", false).commit();
        spe.putBoolean("help4", false).commit();
        spe.putBoolean("help5", false).commit();
        spe.putBoolean("help6", false).commit();
        spe.putBoolean("help7", false).commit();
        spe.putBoolean("help8", false).commit();
        spe.putBoolean("help9", false).commit();
        spe.putBoolean("help10", false).commit();
        spe.putBoolean("help11", false).commit();
        spe.putBoolean("help12", false).commit();
        spe.putBoolean("help13", false).commit();
        spe.putBoolean("help14", false).commit();
        spe.putBoolean("help15", false).commit();
    }

    public boolean validateEmailAddress(String emailAddress) {
        Pattern regexPattern;
        regexPattern = Pattern.compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@[(a-z-A-z)]+\\.[(a-zA-z)]{2,3}$");
        Matcher regMatcher = regexPattern.matcher(emailAddress);
        return regMatcher.matches();
    }


    /**
     * Opens a two-step dialog that lists provinces from the local database first, then the cities
     * of the tapped province. The long id given to the click listeners equals the row position for
     * an ArrayAdapter, so it indexes the parallel name and id lists directly.
     */
    public void select_city() {
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_city_layout);
        listview_province = (ListView) dialog.findViewById(R.id.listview_province);
        listview_city = (ListView) dialog.findViewById(R.id.listview_city);
        province_names = get_province();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, province_names);
        listview_province.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.select_province));

        listview_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long pos) {
                // For example, tapping row 2 sets province_names[2] as the title, keeps
                // p_id.get(2) in temp_province and loads that province's cities into the second
                // list; nothing is committed yet.
                dialog.setTitle(province_names[(int) pos]);
                province_city_str = province_names[(int) pos];
                temp_province = p_id.get((int) pos);
                city_names = get_city(temp_province);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, city_names);
                listview_city.setAdapter(adapter);
                listview_city.setVisibility(View.VISIBLE);
                // Fill-after keeps each list at its final animated position, and the province list
                // is set GONE when its slide-out ends so it no longer takes taps.
                Animation anim_in = AnimationUtils.loadAnimation(ctx, R.anim.slide_in);
                Animation anim_out = AnimationUtils.loadAnimation(ctx, R.anim.slide_out);
                anim_in.setFillAfter(true);
                anim_out.setFillAfter(true);
                anim_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listview_province.setVisibility(View.GONE);
                    }
                });
                listview_city.startAnimation(anim_in);
                listview_province.startAnimation(anim_out);
            }
        });

        // Picking a city commits both ids and writes the province name, " - " and the city name
        // into city_tv.
        listview_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long pos) {
                dialog.dismiss();
                province_id = temp_province;
                city_id = c_id.get((int) pos);
                city_tv.setText(province_city_str + " - " + city_names[(int) pos]);
            }
        });
        dialog.show();
    }

    /**
     * Shows a two-item list; the tapped item's text is copied into male_female_tv, and uploadPhoto
     * later sends that text as the gender.
     */
    private void select_male_female() {
        final CharSequence[] items = {getString(R.string.male), getString(R.string.female)};

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.male))) {
                    male_female_tv.setText(getString(R.string.male));
                } else if (items[item].equals(getString(R.string.female))) {
                    male_female_tv.setText(getString(R.string.female));
                }
            }
        });
        Dialog ad = builder.create();
        ad.show();

        // The builder sets no buttons, so getButton may return null; any exception from
        // recolouring is ignored and the dialog stays as shown.
        try {
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the city dialog layout and fills its province list with 90 entries for ages 10 to 99.
     * Position p maps back to age 10 + p, so tapping row 25 sets "35" plus the year word;
     * uploadPhoto later strips that word and sends "35".
     */
    public void select_age() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.dialog_city_layout, null);
        builder.setView(view);

        TextView title = new TextView(this);
        title.setText(getString(R.string.age));
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(10, 21, 11, 21);
        title.setGravity(Gravity.RIGHT);
        title.setTextColor(Color.rgb(85, 177, 206));
        title.setTextSize(17);
        dialog = builder.create();

        listview_province = (ListView) view.findViewById(R.id.listview_province);
        // age_string[i-10] fills indexes 0 to 89 as i runs from 10 to 99.
        String[] age_string = new String[90];
        for (int i = 10; i < 100; i++)
            age_string[i-10] = i + " " + getString(R.string.year);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_list_item_1, age_string);
        listview_province.setAdapter(adapter);
        dialog.setCancelable(true);
        listview_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long pos) {
                dialog.dismiss();
                int temp = 10 + (int) pos;
                age_tv.setText(temp + " " + getString(R.string.year));
            }
        });
        dialog.show();

        // As in select_male_female, the button recolouring is wrapped because no buttons are set.
        try {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        } catch (Exception e) {
        }
    }

    /**
     * Builds the registration request as a multipart form and posts it synchronously to the
     * configured web service URL, so it must run off the main thread, as asynctask runs it. It
     * returns the response body after convertStandardJSONString, or null on any exception, which
     * asynctask reports as a connection error.
     */
    public String uploadPhoto(File image) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("num", "3");
        // When called from asynctask, clean_data has just stored an empty user_id, so this sends
        // "" rather than the "0" default.
        builder.addFormDataPart("user_id", sp.getString("user_id", "0"));
        builder.addFormDataPart("email", email.getText().toString());
        builder.addFormDataPart("password", pass.getText().toString());
        builder.addFormDataPart("first_name", name.getText().toString());
        builder.addFormDataPart("last_name", "");
        builder.addFormDataPart("view_name", name.getText().toString());
        // The ids are sent as decimal text, and as "-1" when nothing was chosen.
        String temp = "" + province_id;
        builder.addFormDataPart("province", temp);
        temp = "" + city_id;
        builder.addFormDataPart("city", temp);
        builder.addFormDataPart("gender", male_female_tv.getText().toString().trim());

        // The age label loses its year word, so "35 year" becomes "35".
        temp = age_tv.getText().toString().trim();
        temp = temp.replace(getString(R.string.year),"").trim();

        builder.addFormDataPart("birthday", temp);
        builder.addFormDataPart("imei", "");

        // With a photo, the file goes as an image/jpg part named profile_image.jpg; without one,
        // the image field is sent as empty text.
        final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");
        if (image!= null)
            builder.addFormDataPart("image", "profile_image.jpg", RequestBody.create(MEDIA_TYPE, image));
        else
            builder.addFormDataPart("image", "");

        RequestBody formBody = builder.build();
        String response;
        try
        {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice).post(formBody).build();
            Response response1 = client.newCall(request).execute();
            response = response1.body().string();

            if (response != null)
                response = convertStandardJSONString(response);

       } catch (Exception e)
        {
            response = null;
        }
        return response;
    }


    /**
     * Turns embedded JSON objects that arrive as quoted strings into real objects, working on the
     * text that MultiPlatformHelper.unquote_objects returns. For example, ["{"k":1}","{"k":2}"]
     * first loses the quote before each brace to give [{"k":1}",{"k":2}"]. Then the quote-comma
     * after the first object is dropped, and the last closing-brace quote becomes a plain brace,
     * giving [{"k":1},{"k":2}].
     */
    public String convertStandardJSONString(String data_json) {
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads every province name (column fa) with its p_id in table order, refilling p_id in step
     * with the returned array; an empty table gives an empty array. The database is opened and
     * closed inside each call.
     */
    public String[] get_province() {
        String query = "SELECT  fa , p_id   FROM  province ";
        ArrayList<String> result = new ArrayList<String>();
        p_id.clear();
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(0));
                p_id.add(cursor.getInt(1));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        String[] s = new String[result.size()];
        for (int i = 0; i < result.size(); i++)
            s[i] = result.get(i);
        return s;
    }

    /**
     * Uses the same pattern for the cities whose p_id equals id, refilling c_id in step with the
     * returned names; id is an int, so it enters the query text as a plain number.
     */
    public String[] get_city(int id) {
        String query = "SELECT  fa , c_id   FROM  city where p_id =  " + id;
        ArrayList<String> result = new ArrayList<String>();
        c_id.clear();
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(0));
                c_id.add(cursor.getInt(1));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        String[] s = new String[result.size()];
        for (int i = 0; i < result.size(); i++)
            s[i] = result.get(i);
        return s;
    }

    /**
     * Stores ImageUri for the restore at the top of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ImageUri", ImageUri);
    }

    @Override
    protected void onResume() {
        // Preferences are reread so the current "wake" value applies on every return to this
        // screen; it defaults to true, which keeps the screen on.
        sp  = getSharedPreferences("init", MODE_PRIVATE);
        if (sp.getBoolean("wake", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onResume();
    }

    /**
     * Runs the registration. onPreExecute clears the stored data and locks the form,
     * doInBackground posts the form and stores the new profile from the reply, and onPostExecute
     * unlocks the form and either opens StageHomeActivity or shows the error for the code.
     */
    public class asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        // 1: no or empty response, 2: user exists, 3: registered but image upload failed, 4: unreadable response
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // A photo is attached only if one was chosen and Stage/temp2.jpeg exists; this reads
            // temp2.jpeg while the preview decodes temp3.jpeg, and neither file is written in this
            // class.
            File pic_file = null;
            if (cam_pic_selected) {
                pic_file = new File(getExternalFilesDir(null) + File.separator + "Stage/temp2.jpeg");
                if (!pic_file.exists())
                    pic_file = null;
            }

            Boolean ok = true;
            String temp = uploadPhoto(pic_file);

            // A null from uploadPhoto means the request threw; a blank body leads to the same
            // error 1 in the final else.
            if (temp == null) {
                error = 1;
                ok = false;
            }
            else if (temp != null && !temp.trim().equals("")) {
                // The reply must be a JSON array of objects that each have "result". A "false"
                // result whose error mentions "upload" stores the profile without an image and
                // returns true with error 3; any other "false" gives error 2. Otherwise the
                // profile, image_link and user_id are stored and login is set, and a later element
                // overwrites an earlier one. An empty array returns true with nothing stored, and
                // bad JSON or a missing key gives error 4.
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        if (oneObject.getString("result").trim().equals("false")) {
                            if (oneObject.getString("error").trim().contains("upload")) {
                                error = 3;
                                spe.putString("email", email.getText().toString()).commit();
                                spe.putString("password", pass.getText().toString()).commit();
                                spe.putString("first_name", name.getText().toString()).commit();
                                spe.putString("province", "" + province_id).commit();
                                spe.putString("city", "" + city_id).commit();
                                spe.putString("gender", male_female_tv.getText().toString().trim()).commit();
                                String t = age_tv.getText().toString().trim();
                                t = t.replace(getString(R.string.year),"").trim();
                                spe.putString("birthday",t).commit();
                                spe.putString("user_id", oneObject.getString("user_id").trim()).commit();
                                spe.putString("view_name", name.getText().toString()).commit();
                                spe.putBoolean("login", true).commit();
                                return true;
                            } else {
                                error = 2;
                                return false;
                            }

                        } else {
                            ok = true;
                            spe.putString("email", email.getText().toString()).commit();
                            spe.putString("password", pass.getText().toString()).commit();
                            spe.putString("first_name", name.getText().toString()).commit();
                            spe.putString("province", "" + province_id).commit();
                            spe.putString("city", "" + city_id).commit();
                            spe.putString("gender", male_female_tv.getText().toString().trim()).commit();
                            String t = age_tv.getText().toString().trim();
                            t = t.replace(getString(R.string.year),"").trim();
                            spe.putString("birthday", t).commit();
                            spe.putString("image", oneObject.getString("image_link").trim()).commit();
                            spe.putString("user_id", oneObject.getString("user_id").trim()).commit();
                            spe.putString("view_name", name.getText().toString()).commit();
                            spe.putBoolean("login", true).commit();
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    ok = false;
                }
            }
            else {
                error = 1;
                ok = false;
            }
            return ok;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: stored account data is wiped first, then
            // the inputs are disabled and the loading overlay stays shown until onPostExecute.
            super.onPreExecute();
            clean_data();
            name.setEnabled(false);
            email.setEnabled(false);
            pass.setEnabled(false);
            male_female_tv.setEnabled(false);
            age_tv.setEnabled(false);
            city_tv.setEnabled(false);

            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, it opens StageHomeActivity with CLEAR_TOP and the "register" extra and
            // finishes this screen; error 3 only changes the message shown.
            super.onPostExecute(result);
            name.setEnabled(true);
            email.setEnabled(true);
            pass.setEnabled(true);
            male_female_tv.setEnabled(true);
            age_tv.setEnabled(true);
            city_tv.setEnabled(true);

            findViewById(R.id.loading_cnt).setVisibility(View.GONE);

            if (result) {
                if (error == 3) {
                    error_msg.setText(getString(R.string.error_upload));
                    Toast.makeText(ctx, getString(R.string.error_upload), Toast.LENGTH_SHORT).show();
                }
                else {
                    error_msg.setText(getString(R.string.register_complete));
                    Toast.makeText(ctx, getString(R.string.register_complete), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(ctx, StageHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("register", true);
                startActivity(intent);
                finish();
            } else {
                // Every false result from doInBackground sets code 1, 2 or 4, so exactly one of
                // the branches below sets the message.
                error_cnt.setVisibility(View.VISIBLE);
                if (error == 1) {
                    error_msg.setText(getString(R.string.connection_error));
                    Toast.makeText(ctx, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 2) {
                    error_msg.setText(getString(R.string.error_user_exist));
                    Toast.makeText(ctx, getString(R.string.error_user_exist), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {
                    error_msg.setText(getString(R.string.programm_error));
                    Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
