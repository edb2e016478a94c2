/*
 * Lets the user crop and rotate a photo stored as Stage/temp.jpeg under the app's external files
 * directory, then writes two derived images. temp2.jpeg is the crop scaled down toward 470 by 264,
 * and temp3.jpeg is a centred square cut from it. onCreate downsamples the source with reduce_size
 * before showing it in the crop view, and the save button runs save_file through the SaveData
 * task. The shared finish field carries the outcome to onPostExecute and onBackPressed, and only a
 * value of 0 makes onBackPressed return RESULT_OK with the "ok" and "file" extras.
 */
package com.multiplatform.stage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {
    Button save_btn,
            rotate_btn,
            cancel_btn;
    private static final String ASPECT_RATIO_X
            = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y
            = "ASPECT_RATIO_Y";
    /**
     * Both ratio values start at 10, and equal values passed to setAspectRatio describe a 1:1
     * frame.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES
            = 10;
    private int mAspectRatioX
            = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY
            = DEFAULT_ASPECT_RATIO_VALUES;
    Context ctx;
    CropImageView cropImageView;
    ProgressDialog dialog;
    String path1, path2, path3, directory;
    Bitmap pic;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Boolean from_file = false;
    /**
     * -1 means nothing has been saved yet, so onBackPressed then leaves without setting a result.
     */
    int finish = -1;//0=ok, 1=image too small, 2=error
    public Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        ctx = this;

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);
        // The incoming "file" flag, false by default, is returned unchanged in the result intent.
        from_file = getIntent().getBooleanExtra("file", false);
        //--initiate variables and objects
        dialog = new ProgressDialog(ctx);
        // The user cannot dismiss the dialog, so it blocks interaction while SaveData runs.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading));

        path1 = getExternalFilesDir(null) + File.separator + "Stage/temp.jpeg";
        path2 = getExternalFilesDir(null) + File.separator + "Stage/temp2.jpeg";
        path3 = getExternalFilesDir(null) + File.separator + "Stage/temp3.jpeg";
        directory = getExternalFilesDir(null) + File.separator + "Stage";

        // This first full decode is used only for its dimensions: reduce_size reads pic's size and
        // replaces it with a downsampled decode of the same file, so temp.jpeg must exist and
        // decode here.
        pic = BitmapFactory.decodeFile(getExternalFilesDir(null) + File.separator + "Stage/temp.jpeg");
        reduce_size();

        //--initiate objects
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        rotate_btn = (Button) findViewById(R.id.rotate);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        save_btn = (Button) findViewById(R.id.save_btn);

        //--set type face
        Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
        save_btn.setTypeface(type);
        cancel_btn.setTypeface(type);
        rotate_btn.setTypeface(type);

        cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        //--set bitmap object
        cropImageView.setImageBitmap(pic);


        rotate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });


        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData mytask = new SaveData();
                mytask.execute();

            }
        });


        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
    }

    /**
     * Runs on SaveData's background thread and reports through finish: 1 when the crop is narrower
     * than 470 pixels, 2 on any exception, and 0 when both files were written.
     */
    public void save_file() {

        //create directory when isn't exist
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Any earlier temp2 is removed before the new crop is written.
        File file = new File(path2);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            //croping
            Bitmap bm = cropImageView.getCroppedImage();
            out = new FileOutputStream(path2);
            // The full crop is written first, and its width is then read back from the file by a
            // bounds-only decode.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            //--determine size of image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path2, options);
            int imageWidth = options.outWidth;
            // Crops narrower than 470 pixels stop here with finish 1: temp2 keeps the full-size
            // crop and temp3 is not written. The finally block still closes the stream.
            if (imageWidth < 470) {
                finish = 1;
                return;
            }
            //--saving resized file
            bm = ShrinkBitmap(path2, 470, 264);
            out.close();
            out = new FileOutputStream(path2);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            //--creating temp3
            int bmHeight = bm.getHeight();
            int bmWidth = bm.getWidth();

            // square cut from the middle, 80% of the height
            bm = Bitmap.createBitmap(bm, bmWidth / 2 - (int) (bmHeight * 0.80) / 2, bmHeight / 2 - (int) (bmHeight * 0.80) / 2, (int) (bmHeight * 0.80), (int) (bmHeight * 0.80));

            //--saving file 3
            File f3 = new File(path3);
            if (f3.exists()) {
                f3.delete();
            }
            out.close();
            out = new FileOutputStream(path3);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

            finish = 0;
        } catch (Exception e) {
            e.printStackTrace();
            finish = 2;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close also sets the outcome to error, even after a successful write.
                finish = 2;
            }
        }

    }

    public void reduce_size() {

        // The source pixel count is divided by 3, and the first i from 1 to 100 with that value /
        // i ≤ 1,000,000 becomes the sample size. For a 4000 by 3000 image, 12,000,000 / 3 =
        // 4,000,000, so i = 4 is chosen. Sources above 300 million pixels leave inSampleSize
        // unset.
        int pixels = pic.getHeight() * pic.getWidth();

        double new_pixel = pixels / (double) 3;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        for (int i = 1; i <= 100; i++) {
            if (new_pixel / i <= 1000000) {
                options.inSampleSize = i;
                break;
            }
        }


        // path1 is the same temp.jpeg decoded in onCreate, now decoded with the chosen sample
        // size.
        pic = BitmapFactory.decodeFile(path1, options);
    }

    @Override
    public void onBackPressed() {
        // On success the result is set and finish() is called, and super.onBackPressed() still
        // runs afterwards. Otherwise the activity closes with no result set.
        if (finish == 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("file", from_file);
            returnIntent.putExtra("ok", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        super.onBackPressed();
    }


    Bitmap ShrinkBitmap(String file, int width, int height) {

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // The bounds-only decode returns no pixels and only fills outWidth and outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

        // Both ratios round up and the larger one is used. For example, a 1880 by 1056 file gives
        // width ratio 4 and height ratio 4, so it decodes with sample size 4. Images already
        // within 470 by 264 keep the default sample size.
        int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
        int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);

        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }

        bmpFactoryOptions.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
        return bitmap;
    }

    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", MODE_PRIVATE);
        // Same "wake" rule as the contact screen: the default of true keeps the screen on.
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

    //######################class from save and make temp2 and temp3
    private class SaveData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show progress dialog
            dialog.show();

        }

        /**
         * save_file runs here, off the UI thread, while the blocking dialog is shown.
         */
        @Override
        protected Void doInBackground(Void... params) {
            save_file();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Codes 2 and 1 each show a toast. onBackPressed then runs for every outcome, so the
            // screen closes even when saving failed.
            if (finish == 2) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            }
            if (finish == 1) {
                Toast.makeText(ctx, getString(R.string.error_size), Toast.LENGTH_SHORT).show();
            }

            onBackPressed();

        }
    }
}
