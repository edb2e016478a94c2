/*
 * Shows a searchable list of MusicObject tracks, starts playback through a StageSingsPlayer when a
 * row's image or play button is tapped, and handles likes through a background POST. getView binds
 * each row via StageMusicViewHolder and wires its listeners; a single tap on the like icon changes
 * the count at once and starts like_asynctask, whose doInBackground calls jsonPostRequest and
 * whose onPostExecute either flips the liked flag or rolls the count back. NewsFilter replaces
 * mList with a filtered list drawn from orginalList, and resetData puts the full list back; the
 * class is abstract, so instances come from subclasses.
 */
package com.multiplatform.adapters;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageSingsPlayer;
import com.multiplatform.models.MusicObject;
import com.multiplatform.stage.LikeListActivity;
import com.multiplatform.stage.R;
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

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public abstract class StageChatListAdapter extends BaseAdapter implements
		Filterable {
	public Context ctx;
	public LinkedList<MusicObject> mList;
	public LinkedList<MusicObject> orginalList;
	public StageSingsPlayer player;
	int lastposition = 0;
	public boolean anim_running, scrollup_diretion;
	String webservice = "";
	private LayoutInflater mLayoutInflater = null;
	static DisplayImageOptions imgDisplayOptions, imgDisplayOptions_profile;
	static ImageLoaderConfiguration config;
	static ImageLoader imageLoader;
	public boolean refreshing = false;
	public boolean favorit;
	ObjectAnimator ob5, ob4;
	public StageChatListAdapter(LinkedList<MusicObject> list,
			StageSingsPlayer player, Context c) {
		ctx = c;
		webservice = ctx.getString(R.string.webservice);
		this.player = player;
		mList = list;
		// Both names point at one list at first; filtering later replaces only mList, leaving
		// orginalList as the full set.
		orginalList = list;
		mLayoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Static like the config and loader, so every constructor call rebuilds them for all
		// instances; def_music1 is the placeholder image.
		imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.NONE)
				.showImageOnFail(R.drawable.def_music1)
				.showImageOnLoading(R.drawable.def_music1)
				.showImageForEmptyUri(R.drawable.def_music1).build();

		config = new ImageLoaderConfiguration.Builder(ctx)
				.memoryCacheSize(41943040).discCacheSize(104857600)
				.threadPoolSize(10).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);

		spe = sp.edit();
		// Lets the inner like task call notifyDataSetChanged on this adapter.
		adapter = this;

	}

	SharedPreferences sp;
	SharedPreferences.Editor spe;
	ProgressDialog dialog;
	StageChatListAdapter adapter;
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

	int textsize;

	Dialog report_dialog, edit_dialog;
	EditText report, edit;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final int pos = position;

		StageMusicViewHolder viewHolder1 = null;
		if (convertView == null) {

			LayoutInflater li = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.row_stage_sing, null);
			viewHolder1 = new StageMusicViewHolder(v);
			v.setTag(viewHolder1);
		} else {
			viewHolder1 = (StageMusicViewHolder) v.getTag();

		}
		final StageMusicViewHolder vh = viewHolder1;
		imageLoader.displayImage(mList.get(pos).thumbnail,
				viewHolder1.thumbnail, imgDisplayOptions);

		viewHolder1.name.setText(mList.get(pos).singer_name);
		viewHolder1.music_name.setText(mList.get(pos).title);
		viewHolder1.cat_name.setText(mList.get(pos).category_name);
		
		
		//check active:
				if (mList.get(pos).active.trim().equals("1")) {
					viewHolder1.special_txt.setText(ctx.getString(R.string.purchased));
				} else {
					if (mList.get(pos).point.trim().equals("0")) {
						viewHolder1.special_txt.setText(ctx.getString(R.string.free));
					} else {
						viewHolder1.special_txt.setText(mList.get(pos).point

						+ " " + ctx.getString(R.string.point));
					}
				}
		// While a like request runs, the icon is hidden behind the spinner, so the same row can't
		// start a second request until onPostExecute clears the flag.
		if (mList.get(pos).is_like_loading) {
			viewHolder1.like_loading.setVisibility(View.VISIBLE);
			viewHolder1.like.setVisibility(View.GONE);
		} else {
			viewHolder1.like_loading.setVisibility(View.GONE);
			viewHolder1.like.setVisibility(View.VISIBLE);

		}
		if (mList.get(pos).is_loading) {
			viewHolder1.loading.setVisibility(View.VISIBLE);
		} else {
			viewHolder1.loading.setVisibility(View.GONE);
		}
		if (mList.get(pos).liked.equals("1")) {
			viewHolder1.like.setImageResource(R.drawable.like_icon_on);
		} else {
			viewHolder1.like.setImageResource(R.drawable.like_icon);
		}

		// Listeners are attached again on every bind because convertView may last have shown
		// another position; each one captures this bind's pos.
		viewHolder1.thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play(pos);
			}
		});

		viewHolder1.like_count.setText(mList.get(pos).music_like_counter);
		viewHolder1.play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play(pos);

			}
		});
		viewHolder1.like.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {//like
				int temp = 0;
				// A missing or unparsable counter is treated as 0, so "abc" becomes 0 before the
				// change.
				try {
					temp = Integer.valueOf(mList.get(pos).music_like_counter
							.trim());
				} catch (Exception e) {
				}
				// The num sent depends on the current liked state: 40 when it contains "1", 12
				// otherwise; onPostExecute reads num back to undo the count on failure.
				int num = 12;
				if (mList.get(pos).liked.trim().contains("1")) {
					num = 40;
					// The count changes before the request: counter "5" on an unliked item shows 6
					// at once, and an unlike never takes it below 0.
					if (--temp < 0) {
						temp = 0;
					}

				} else {
					num = 12;
					temp++;
				}
				new like_asynctask(vh.like_count, num, pos)
						.execute();
				vh.like_count.setText("" + temp);
				mList.get(pos).music_like_counter = "" + temp;

			}

			@Override
			public void onDoubleClick(View v) {
				// A double tap opens the list of likers for this post instead of liking it.
				Intent i = new Intent(ctx, LikeListActivity.class);
				i.putExtra("post_id", mList.get(pos).id);
				i.putExtra("user_id", sp.getString("user_id", "0"));
				ctx.startActivity(i);

			}
		});

		return v;
	}

	/**
	 * Clears is_loading on every item so no earlier row keeps its spinner, then gives the player
	 * the current mList, filtered or not, so pos indexes the same list the player holds.
	 */
	public void play(int pos) {
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).is_loading = false;
		}
		player.mlist = mList;
		player.adapter = StageChatListAdapter.this;
		player.start(mList.get(pos).id, mList.get(pos).music_low_link, pos);
	}

	public class like_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

		int error = 0;// 1=no or empty response 2=webservice failure 4=json
		TextView tv;
		int num, pos = 0;
		// The list that pos indexes, as shown when the row was tapped; a filter may swap mList.
		LinkedList<MusicObject> mList = StageChatListAdapter.this.mList;

		public like_asynctask(TextView tv, int num, int pos) {
			super();
			this.tv = tv;
			this.num = num;
			this.pos = pos;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Runs the blocking POST off the UI thread; the body has already passed through
			// convertStandardJSONString.
			String temp = jsonPostRequest(num, mList.get(pos).id, pos);
			if (temp == null) {
				error = 1;

				return false;
			} else {

				// A blank body is treated like a null one; an empty array, or one where no
				// element's result is "false", counts as success, and a missing result key throws
				// JSONException, giving error 4.
				if (temp != null && !temp.trim().equals("")) {
					try {
						JSONArray jArray = new JSONArray(temp);
						for (int i = 0; i < jArray.length(); i++) {

							JSONObject object = jArray.getJSONObject(i);
							if (object.getString("result").trim()
									.equals("false")) {
								error = 2;
								return false;
							}

						}

					} catch (JSONException e) {
						error = 4;
						return false;

					}
				} else {
					error = 1;
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the request, so the next getView swaps the like icon for
			// the spinner.
			mList.get(pos).is_like_loading = true;
			adapter.notifyDataSetChanged();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mList.get(pos).is_like_loading = false;

			// On failure the change made in onSingleClick is reversed: an unlike (num 40) adds one
			// back, a like (num 12) takes one off without going below 0, so 6 returns to 5.
			if (!result) {
				int temp = 0;
				try {
					temp = Integer.valueOf(mList.get(pos).music_like_counter
							.trim());
				} catch (Exception e) {
				}
				if (num == 40) {
					temp = temp + 1;
				}
				if (num == 12) {
					if (--temp < 0) {
						temp = 0;
					}
				}
				tv.setText("" + temp);
				mList.get(pos).music_like_counter = "" + temp;

			} else {
				// liked is flipped only here, after a response that parsed with no false result.
				if (mList.get(pos).liked.trim().contains("1")) {
					mList.get(pos).liked = "0";

				} else {
					mList.get(pos).liked = "1";
				}
			}

			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Blocks on the network and is called from doInBackground; any exception, including a network
	 * error or a null body, makes it return null.
	 */
	public String jsonPostRequest(int num, String id, int pos) {
		String s = null;
		FormBody.Builder fb = new FormBody.Builder()
				.add("num", "" + num)

				.add("post_id", id)

				.add("user_id", "" + sp.getString("user_id", "0"));

		// For num 18 and 16 the item title and the text of report or edit are added, so those
		// EditTexts must be set before such a call; the like path sends 12 or 40 and needs
		// neither.
		if (num == 18) {
			fb.add("title", "" + mList.get(pos).title).add("content",
					"" + report.getText().toString().trim());
		}
		if (num == 16) {
			fb.add("title", "" + mList.get(pos).title).add("content",
					"" + edit.getText().toString().trim());
		}

		RequestBody formBody = fb.build();
		try {

			// A new OkHttpClient is built for each request.
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(webservice)
					.post(formBody).build();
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
	 * Quoted objects are unwrapped, so "{...}" inside a string
	 * parses as an object. Example: "{"a":1}", becomes {"a":1},.
	 */
	public String convertStandardJSONString(String data_json) {
		data_json = MultiPlatformHelper.unquote_objects(data_json);
		data_json = data_json.replace("\"{", "{");
		data_json = data_json.replace("}\",", "},");
		data_json = data_json.replace("}\"", "}");

		return data_json;
	}

	private Filter Filter;

	@Override
	public Filter getFilter() {
		// Created on first use and reused for every later filter call.
		if (Filter == null)
			Filter = new NewsFilter();

		return Filter;
	}

	public void resetData() {
		// Restores the full list directly, without running the filter.
		mList = orginalList;
		notifyDataSetChanged();
	}

	private class NewsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			// Matching is a case-insensitive substring test on title, lowercased with the default
			// locale. An empty or whitespace constraint returns the full list. The shown list
			// changes only in publishResults, on the UI thread.
			LinkedList<MusicObject> mList = orginalList;

			if (constraint == null || constraint.toString().trim().length() == 0) {

				results.values = orginalList;
				results.count = orginalList.size();
			}

			else {
				LinkedList<MusicObject> nList = new LinkedList<MusicObject>();

				for (int i = 0; i < mList.size(); i++) {

					// A constraint of "RAIN" keeps a title "Purple Rain".
					if (mList.get(i).title.toLowerCase().contains(constraint.toString().toLowerCase())
							|| mList.get(i).title.toLowerCase().contains(
									constraint.toString().toLowerCase())) {
						// The same MusicObject instances are shared, so like state changed on a
						// filtered row also holds in orginalList.
						nList.add(mList.get(i));
					}
				}
				results.values = nList;
				results.count = nList.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread; from here getCount and getView read the new list.
			mList = (LinkedList<MusicObject>) results.values;
			notifyDataSetChanged();
		}

	}

}
