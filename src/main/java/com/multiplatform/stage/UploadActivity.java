/*
 * Uploads a file, whose path comes from the launching intent, as a multipart POST to the
 * configured webservice URL, and shows the upload's progress on a spinner. Track details come from
 * intent extras and user details from the "init" preferences. onCreate reads this user's stored
 * "date*count" record and starts the background task. Its request body writes progress into
 * overal_progress, which a main-thread handler polls to redraw the spinner. Success bumps the
 * count and saves it with today's date; results go back through make_result, and cancelling by
 * button or back reports code 5.
 */
package com.multiplatform.stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.abysmel.dashspinner.DashSpinner;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.ProgressRequestBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadActivity extends AppCompatActivity {
	Context ctx;

	public Tracker mTracker;

	DashSpinner upload_progress;

	Handler upload_handler;

	String webservice = "";

	Intent returnIntent;

	/**
	 * Set by cancel_request; onPostExecute checks and clears it so a cancelled upload skips its
	 * own result handling.
	 */
	boolean cancel_flag = false;

	SharedPreferences sp;
	SharedPreferences.Editor spe;

	/**
	 * date and time hold the stored per-user record and its date part; for a stored "yyyyMMdd*3",
	 * date is the part before '*' and repeat becomes 3.
	 */
	private String date;
	private String time;
	int repeat = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_layout);

		getSupportActionBar().hide();

		ctx = this;

		webservice = getString(R.string.webservice);

		sp = getSharedPreferences("init", MODE_PRIVATE);
		spe = sp.edit();

		AppDef application = (AppDef) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setSessionTimeout(300);
		mTracker.enableAutoActivityTracking(true);

		// Polls every 100 ms while overal_progress is below 100, scaling 0–100 to a 0–1 fraction
		// (45 becomes 0.45). onPreExecute starts the chain; onPostExecute and onDestroy remove
		// pending messages to stop it.
		upload_handler =new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				upload_progress.setProgress(overal_progress/100.0f);

				if (overal_progress<100) {
					upload_handler.sendEmptyMessageDelayed(0, 100);
				}

			}
		};


		try {

			upload_progress = (DashSpinner) findViewById(R.id.upload_progress);

			upload_progress.setProgress(0.0f);

			Button cancel = (Button) findViewById(R.id.cancel_btn);

			Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
			cancel.setTypeface(type);



			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel_request();
				}
			});

			// The user id itself is the preference key of the record; a missing id falls back to
			// "0", and a missing record reads as "0".
			time = sp.getString(sp.getString("user_id", "0").trim(), "0");



			// A record without '*', such as the default "0", throws on index 1, leaving date and
			// time empty and repeat at 0.
			try {
				date = time.split(Pattern.quote("*"))[0];
				repeat = Integer.valueOf(time.split(Pattern.quote("*"))[1]);
			} catch (Exception e) {
				date = "";
				time = "";
			}



			upload_progress.setProgress(0);

			background_task = new asynctask();
			background_task.execute();

		} catch (Exception e) {
			// Any failure while wiring views or starting the task ends the screen with code 4.
			make_result(4);
		}

	}

	asynctask background_task;

	public void cancel_request() {
		try {

			cancel_flag = true;

			if (background_task != null) {
				background_task.cancel(true);
			}

			make_result(5);

		} catch (Exception e) {
			make_result(4);
		}
	}

	/**
	 * Code 0 shows the success animation and finishes after a delay. Code 1 shows a
	 * connection-error toast, 5 shows no toast, and any other code shows a program-error toast.
	 * Every path returns RESULT_OK with the code in the "code" extra.
	 */
	public void make_result(int code) {
		returnIntent = new Intent();

		if (code==0) {
			// The 1900 ms delay lets the success animation play before the toast and finish.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Toast.makeText(ctx, getString(R.string.share_complete),
							Toast.LENGTH_SHORT).show();
					returnIntent.putExtra("code", code);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			};

			upload_progress.setProgress(100.0f);
			upload_progress.showSuccess();
			handler.sendEmptyMessageDelayed(0, 1900);
		} else {

			if (code==1) {
				Toast.makeText(ctx, getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
			} else {
				if (code==4) {
					Toast.makeText(ctx, getString(R.string.programm_error),
							Toast.LENGTH_SHORT).show();
				} else if (code!=5) {
					Toast.makeText(ctx, getString(R.string.programm_error),
							Toast.LENGTH_SHORT).show();
				}
			}

			returnIntent.putExtra("code", code);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		cancel_request();
	}

	@Override
	protected void onResume() {

		// Re-reads "wake" on each resume, so a changed setting applies; the default true keeps the
		// screen on.
		sp = getSharedPreferences("init", MODE_PRIVATE);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (upload_handler!=null) {
			upload_handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * error tells onPostExecute why the upload failed: 1 for a null or blank response, 4 for
	 * exceptions, unparsable JSON or a "false" result.
	 */
	public class asynctask extends AsyncTask<Boolean, Integer, Boolean> {

		int error = 0;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {
				File mp3 = new File(getIntent().getStringExtra("final"));

				String temp = upload(mp3);

				if (temp == null) {
					error = 1;
					return false;
				} else {

					if (temp == null || temp.trim().equals("")) {
						error = 1;
						return false;
					}

					try {
						// The response must be a JSON array of objects with a "result" field; any
						// "false" fails the upload, while an empty array counts as success.
						JSONArray jArray = new JSONArray(temp);
						for (int i = 0; i < jArray.length(); i++) {
							if (jArray.getJSONObject(i).getString("result")
									.trim().equals("false")) {
								error = 4;
								return false;
							}
						}
					} catch (JSONException e) {
						error = 4;
						return false;
					}
				}

			} catch (Exception e) {
				error = 4;
				return false;
			}



			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			upload_progress.resetValues();

			upload_handler.sendEmptyMessageDelayed(0, 100);



		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (upload_handler!=null) {
				upload_handler.removeCallbacksAndMessages(null);
			}

			try {

				if (cancel_flag) {
					cancel_flag = false;

				} else {

					if (result) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMdd", Locale.ENGLISH);
						String cDateTime = dateFormat.format(new Date());

						// After a success with repeat 2, the user's record becomes today's date
						// followed by "*3".
						repeat++;

						spe.putString(sp.getString("user_id", "0").trim(),
								cDateTime+"*"+repeat).commit();

						spe.putBoolean("help9", true).commit();

						make_result(0);

					} else {


						if (error == 1) {
							make_result(1);
						}

						if (error == 2) {

						}

						if (error == 4) {
							make_result(4);
						}
					}
				}
			} catch (Exception e) {
				make_result(4);
			}
		}



		public String upload(File mp3) {

			String res = "";

			String category = "";

			try {
				category =getIntent().getStringExtra("cat")  ;
			} catch (Exception e) {
				category = "";
			}

			// A null category becomes a single space so the contains checks below cannot throw; a
			// label that contains none of the three category strings is sent unchanged.
			if (category==null) {
				category = " ";
			}

			if (category.contains(getString(R.string.cat_pop))) {
				category = "2";
			}

			if (category.contains(getString(R.string.cat_old))) {
				category = "3";
			}

			if (category.contains(getString(R.string.cat_speak))) {
				category = "4";
			}

			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			builder.addFormDataPart("num", "15");
			builder.addFormDataPart("user_name",sp.getString("view_name", "0") );
			builder.addFormDataPart("music_orginal_name",getIntent().getStringExtra("name") );
			builder.addFormDataPart("music_singer_name",getIntent().getStringExtra("singer_name") );
			builder.addFormDataPart("music_orginal_id",getIntent().getStringExtra("id") );
			builder.addFormDataPart("user_id", sp.getString("user_id", "0"));
			builder.addFormDataPart("post_category", category);
			builder.addFormDataPart("user_music_link", "");
			builder.addFormDataPart("content", getIntent().getStringExtra("content"));
			final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");
			if(mp3 !=null)
				builder.addFormDataPart("music_file", "profile_image.jpg",RequestBody.create(MEDIA_TYPE, mp3));
			else
				builder.addFormDataPart("music_file", "");


			RequestBody body = builder.build();
			// Each progress callback stores its value in overal_progress, which upload_handler
			// reads on the main thread.
			ProgressRequestBody formBody = new ProgressRequestBody(body, new ProgressRequestBody.Listener() {
				@Override
				public void onProgress(int progress) {
					overal_progress = progress;
				}
			});

			String s ;
			try {
				OkHttpClient client = new  OkHttpClient();

				Request request = new Request.Builder()
						.url(webservice)
						.post(formBody)
						.build();
				// Runs synchronously on the task's worker thread; any failure sets s to null,
				// which doInBackground turns into error 1.
				Response response = client.newCall(request).execute();

				s= response.body().string();
				if (s!=null && !s.equals("")){
					s = convertStandardJSONString(s);
				}
			}
			catch (Exception e){
				s=null;
			}
			res = s;
			return res;
		}

		// Unwraps objects that the server sends as quoted strings
		public String convertStandardJSONString(String data_json) {
			// After the helper call, the quotes around embedded objects are removed:
			// ["{"result":"true"}"] becomes [{"result":"true"}].
			data_json = MultiPlatformHelper.unquote_objects(data_json);
			data_json = data_json.replace("\"{", "{");
			data_json = data_json.replace("}\",", "},");
			data_json = data_json.replace("}\"", "}");
			return data_json;
		}
	}

	/**
	 * Written by the upload callback on the worker thread and read by upload_handler; values run
	 * from 0 to 100.
	 */
	float overal_progress = 0;

}
