/*
 * Lists LikeObject entries as rows showing an avatar, a name, a level badge and a time; tapping
 * the name or avatar opens that user's profile. getView binds rows from mList through LikeHolder1
 * views cached in each row's tag. goto_profile compares the row's id with the stored user_id to
 * decide whether the profile is the viewer's own.
 */
package com.multiplatform.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.TimeHelper;
import com.multiplatform.models.LikeObject;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class LikeAdapter extends BaseAdapter {

	/**
	 * Static, so all LikeAdapter instances share one loader setup; each constructor rebuilds it
	 * with a 40 MiB memory cache, a 100 MiB disc cache and 10 threads.
	 */
	static ImageLoaderConfiguration config;
	static ImageLoader imageLoader;
	static DisplayImageOptions imgDisplayOptions;
	public boolean anim_running;
	int lastposition = 0;
	public LinkedList<LikeObject> mList;
	private LayoutInflater mLayoutInflater = null;
	public boolean scrollup_diretion, favorit;
	public Context ctx;
	int mode = 0;
	public LinkedList<LikeObject> orginalList;
	int textsize;
	SharedPreferences sp;
	SharedPreferences.Editor spe;

	public LikeAdapter(LinkedList<LikeObject> list, Context c, int md) {
		ctx = c;
		mode = md;
		mList = list;
		orginalList = list;
		mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showImageOnFail(R.drawable.def_profile).showImageOnLoading(R.drawable.def_profile)
				.showImageForEmptyUri(R.drawable.def_profile).imageScaleType(ImageScaleType.NONE).build();
		config = new ImageLoaderConfiguration.Builder(ctx)
				.memoryCacheSize(41943040).discCacheSize(104857600)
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

		final LikeHolder1 viewHolder1;
		// Rows are inflated only when no recycled view is offered; otherwise the holder is taken
		// from the tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_stage_like, null);
			viewHolder1 = new LikeHolder1(v);
			v.setTag(viewHolder1);
		} else {
			viewHolder1 = (LikeHolder1) v.getTag();
		}
		LikeHolder1 vh = viewHolder1;
		// The badge shows only when MultiPlatformHelper.get_level accepts the entry's level.
		if (MultiPlatformHelper.get_level(mList.get(pos).level)) {
			vh.lvl.setVisibility(View.VISIBLE);
		} else
			vh.lvl.setVisibility(View.GONE);

		imageLoader.displayImage(mList.get(position).image, viewHolder1.thumbnail, imgDisplayOptions);
		// A null or blank name, such as "  ", shows the no_name string instead.
		if (mList.get(pos).name == null || mList.get(pos).name.trim().length() == 0) {
			viewHolder1.name.setText(ctx.getString(R.string.no_name));
		} else
			viewHolder1.name.setText(mList.get(pos).name);
		// The time text is derived from the status field through TimeHelper.get_time.
		viewHolder1.date.setText(TimeHelper.get_time(mList.get(position).status));

		// Rebound on every call so a recycled row opens the profile for its current pos.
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

		return v;
	}


	public void goto_profile(int pos) {
		Intent i;
		// The stored user_id (default "0") is compared with the trimmed entry id. A match opens
		// the viewer's own profile with my_profile true; otherwise the untrimmed id is passed with
		// my_profile false.
		if (sp.getString("user_id", "0").equals(mList.get(pos).id.trim())) {
			i = new Intent(ctx, StageProfileActivity.class);
			i.putExtra("user_id", sp.getString("user_id", "0"));
			i.putExtra("my_profile", true);
			ctx.startActivity(i);
		} else {
			i = new Intent(ctx, StageProfileActivity.class);
			i.putExtra("user_id", mList.get(pos).id);
			i.putExtra("my_profile", false);
			ctx.startActivity(i);
		}
	}
}
