/*
 * Renders a post's CommentObject list as rows and lets the viewer open an author's profile or
 * delete a comment. getView binds each row from mList through a holder cached in the row's tag. A
 * delete tap goes through dialog_delete, which starts delete_asynctask. That task's background
 * step calls jsonPostRequest and convertStandardJSONString, and its UI step removes the row from
 * the hosting CommentListActivity's list. The "init" preferences supply the signed-in user_id, and
 * data supplies the post's id and owner.
 */
package com.multiplatform.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.TimeHelper;
import com.multiplatform.models.CommentObject;
import com.multiplatform.models.RemixObject;
import com.multiplatform.stage.CommentListActivity;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Static, so every CommentAdapter shares one loader setup; each constructor call rebuilds it
	 * and passes it again to the ImageLoader singleton.
	 */
	static ImageLoaderConfiguration config;
	static ImageLoader imageLoader;
	static DisplayImageOptions imgDisplayOptions;
	public boolean anim_running;
	int lastposition = 0;
	public LinkedList<CommentObject> mList;
	private LayoutInflater mLayoutInflater = null;
	public boolean scrollup_diretion, favorit;
	public Context ctx;
	/**
	 * Refers to the same list object as mList at construction; after a delete mList is repointed
	 * at the activity's list, and orginalList is not.
	 */
	public LinkedList<CommentObject> orginalList;
	/**
	 * The post these comments belong to: its id is sent as post_id and its user_id decides whether
	 * delete is offered; it starts as an empty RemixObject.
	 */
	public RemixObject data = new RemixObject();
	int textsize;
	SharedPreferences sp;
	SharedPreferences.Editor spe;

	public CommentAdapter(LinkedList<CommentObject> list, Context c) {
		ctx = c;
		mList = list;
		orginalList = list;
		mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.showImageOnFail(R.drawable.def_profile).showImageOnLoading(R.drawable.def_profile)
				.showImageForEmptyUri(R.drawable.def_profile).imageScaleType(ImageScaleType.NONE).build();
		// Memory cache of 41943040 bytes (40 MiB), disc cache of 104857600 bytes (100 MiB), and 10
		// loader threads.
		config = new ImageLoaderConfiguration.Builder(ctx).memoryCacheSize(41943040).discCacheSize(104857600)
				.threadPoolSize(10).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
		spe = sp.edit();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final int pos = position;

		final cmHolder1 viewHolder1;
		// A recycled row already carries its holder as tag, so inflation and view lookups run only
		// for new rows.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_stage_comment, null);
			viewHolder1 = new cmHolder1(v);
			v.setTag(viewHolder1);
		} else {
			viewHolder1 = (cmHolder1) v.getTag();
		}
		cmHolder1 vh = viewHolder1;
		// The level badge shows only when MultiPlatformHelper.get_level accepts the comment's
		// level.
		if (MultiPlatformHelper.get_level(mList.get(pos).level)) {
			vh.lvl.setVisibility(View.VISIBLE);
		} else
			vh.lvl.setVisibility(View.GONE);

		imageLoader.displayImage(mList.get(position).comment_author_image, viewHolder1.thumbnail, imgDisplayOptions);
		if (mList.get(pos).comment_author_name != null && mList.get(pos).comment_author_name.trim().length() == 0) {
		}
		// U+200F right-to-left mark
		viewHolder1.txt.setText("\u200f" + mList.get(pos).comment_content);

		// Delete is offered to the post owner or to the comment's author. With no stored user_id
		// the default "-1" is compared, and if the post owner and the stored id are both "15",
		// every row shows it.
		if (data.user_id.equals(sp.getString("user_id", "-1")) || mList.get(pos).comment_author_id.equals(sp.getString("user_id", "-1"))) {
			viewHolder1.delete_tv.setVisibility(View.VISIBLE);
		} else
			viewHolder1.delete_tv.setVisibility(View.GONE);

		// Listeners are set on every bind because a recycled row would otherwise keep the pos of
		// the item it showed before.
		viewHolder1.delete_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_delete(pos);
			}
		});

		viewHolder1.date.setText(TimeHelper.get_time(mList.get(position).comment_date));

		 viewHolder1.name.setText(mList.get(pos).comment_author_name);

		viewHolder1.name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goto_profile(pos);
			}
		});
		viewHolder1.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goto_profile(pos);
			}
		});
		lastposition = position;

		return v;
	}

	public void goto_profile(int pos) {
		Intent i;
		// The stored user_id (default "0") is compared with the trimmed author id. A match opens
		// the viewer's own profile with my_profile true; otherwise the untrimmed author id is
		// passed with my_profile false.
		if (sp.getString("user_id", "0").equals(mList.get(pos).comment_author_id.trim())) {
			i = new Intent(ctx, StageProfileActivity.class);
			i.putExtra("user_id", sp.getString("user_id", "0"));
			i.putExtra("my_profile", true);
			ctx.startActivity(i);
		} else {
			i = new Intent(ctx, StageProfileActivity.class);
			i.putExtra("user_id", mList.get(pos).comment_author_id);
			i.putExtra("my_profile", false);
			ctx.startActivity(i);
		}
	}

	public void dialog_delete(final int pos) {
		// Yes starts the delete in the background; No only closes the dialog.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					delete_asynctask task = new delete_asynctask(pos);
					task.execute();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getString(R.string.delete_comment_desc))
				.setPositiveButton(ctx.getString(R.string.yes), dialogClickListener)
				.setNegativeButton(ctx.getString(R.string.no), dialogClickListener);
		Dialog ad = builder.create();
		ad.show();
		// Dialog buttons are reachable only after show(), so recoloring follows it; any failure
		// here is ignored and the default colors stay.
		try {
			((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
					ContextCompat.getColor(ctx, R.color.dialog_btn_color));
			((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
					ContextCompat.getColor(ctx, R.color.dialog_btn_color));
			((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(
					ContextCompat.getColor(ctx, R.color.dialog_btn_color));
		} catch (Exception e) {

		}
	}

	/**
	 * Deletes the comment at pos on the server, then from the list. error records why it failed: 1
	 * for no reply or a blank one, 2 when a reply element reports result "false", and 4 for JSON
	 * that cannot be parsed.
	 */
	public class delete_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
		int error = 0;
		int pos = 0;

		public delete_asynctask(int pos) {
			this.pos = pos;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Boolean b = true;
			// The blocking request runs here, off the main thread, and the comment id is read from
			// mList at pos when the task runs.
			String temp = jsonPostRequest(222005, mList.get(pos).id);

			if (temp == null) {
				error = 1;
				b = false;
			} else if (temp != null && !temp.trim().equals("")) {
				// The delete succeeds unless some element has result "false". [{"result":"true"}]
				// passes, and [] passes too because the loop never runs; an element lacking result
				// throws and sets error 4.
				try {
					JSONArray jArray = new JSONArray(temp);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						if (json_data.getString("result").trim().equals("false")) {
							error = 2;
							b = false;
							break;
						}
					}
				} catch (JSONException e) {
					error = 4;
					b = false;
				}
			} else {
				error = 1;
				b = false;
			}
			return b;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only errors 1 and 4 show a message; with error 2 the task fails silently and the row
			// stays.
			if (result == false) {
				if (error == 1)
					Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				if (error == 4)
					Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
			} else {
				// ctx must be a CommentListActivity or the cast throws. The row is removed from
				// its mListItems, and mList is repointed at that list so getCount and getView see
				// the change.
				Toast.makeText(ctx, ctx.getString(R.string.delete_comment_complete), Toast.LENGTH_SHORT).show();
				((CommentListActivity) ctx).mListItems.remove(pos);
				mList = ((CommentListActivity) ctx).mListItems;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts a form with num, post_id from data, comment_id and the stored user_id (default "0") to
	 * the webservice URL, and returns the unwrapped reply body. Any exception, including a network
	 * failure, yields null. execute() blocks, so callers must run it off the main thread, as
	 * doInBackground does.
	 */
	public String jsonPostRequest(int num, String comment_id) {
		RequestBody formBody = null;
		FormBody.Builder fb = new FormBody.Builder();
		fb.add("num", "" + num);
		fb.add("post_id", data.id);
		fb.add("comment_id", comment_id);
		fb.add("user_id", "" + sp.getString("user_id", "0"));
		formBody = fb.build();
		String s = null;
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(ctx.getString(R.string.webservice)).post(formBody).build();
			Response response = client.newCall(request).execute();
			s = response.body().string();
			if (null != s)
				s = convertStandardJSONString(s);

		} catch (Exception e) {
			s = null;
		}
		return s;
	}

	/**
	 * Unwraps quoted objects, for example ["{"r":1}","{"r":2}"] becomes [{"r":1},{"r":2}].
	 * Escapes inside such an object are undone one level first.
	 */
	public String convertStandardJSONString(String data_json) {
		// Nested escapes are undone first so that the replaces below touch only object boundaries.
		// They drop the quote before each opening brace, then after each brace followed by a
		// comma, then after any remaining closing brace, such as the last one before ].
		data_json = MultiPlatformHelper.unquote_objects(data_json);
		data_json = data_json.replace("\"{", "{");
		data_json = data_json.replace("}\",", "},");
		data_json = data_json.replace("}\"", "}");
		return data_json;
	}
}
