/*
 * Feeds a ranking ListView with two row layouts: position 0 is a header for the signed-in user,
 * built from values stored in the "init" SharedPreferences plus the image and score of list item
 * 0, and every later position shows one RankObject with its place number. getItemViewType and
 * getViewTypeCount tell the ListView which layout a recycled row holds, and getView inflates or
 * reuses that layout through RankHolder1 or RankHolder2. Images load through the Universal Image
 * Loader singleton, which each constructor configures anew.
 */
package com.multiplatform.adapters;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.RankObject;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class RankAdapter extends BaseAdapter {
	public Context ctx;
	public LinkedList<RankObject> mList;
	public LinkedList<RankObject> orginalList;
	int lastposition = 0;
	public boolean anim_running;
	public boolean scrollup_diretion;
	String webservice = "";
	private LayoutInflater mLayoutInflater = null;
	static DisplayImageOptions imgDisplayOptions;
	static ImageLoaderConfiguration config;
	static ImageLoader imageLoader;
	private static final int TYPE_ITEM0 = 0;
	private static final int TYPE_ITEM1 = 1;
	public boolean refreshing = false;
	public boolean favorit;
	ObjectAnimator ob5, ob4;
	public RankAdapter(LinkedList<RankObject> list, Context c) {
		ctx = c;
		webservice = ctx.getString(R.string.webservice);
		this.mList = list;
		// mList and orginalList start as the same list reference, so a change made through one is
		// seen through the other.
		orginalList = list;
		mLayoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// These options and the config are static, so constructing any RankAdapter replaces them
		// for every instance; def_profile is shown while loading, on failure and for an empty URI.
		imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.NONE)
				.showImageOnFail(R.drawable.def_profile)
				.showImageOnLoading(R.drawable.def_profile)
				.showImageForEmptyUri(R.drawable.def_profile).build();

		// Memory and disc cache sizes are given in bytes, and up to ten threads load images in
		// parallel.
		config = new ImageLoaderConfiguration.Builder(ctx)
				.memoryCacheSize(41943040).discCacheSize(104857600)
				.threadPoolSize(10).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);

		spe = sp.edit();
	}

	SharedPreferences sp;
	SharedPreferences.Editor spe;
	ProgressDialog dialog;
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
	public int getItemViewType(int position) {
		int type;

		// Only position 0 gets the header type, so a one-item list shows just the header, and an
		// empty list shows no rows because getCount is the list size.
		if (position == 0) {
			type = TYPE_ITEM0;
		} else {
			type = TYPE_ITEM1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two types from getItemViewType; the ListView then passes getView only a
		// convertView of the same type, which keeps the getTag casts below matching the layout.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final int pos = position;

		RankHolder1 viewHolder1 = null;
		RankHolder2 viewHolder2 = null;
		if (convertView == null) {

			LayoutInflater li = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getItemViewType(position) == TYPE_ITEM0) {
				v = li.inflate(R.layout.row_rank1, null);
				viewHolder1 = new RankHolder1(v);
				v.setTag(viewHolder1);
			} else {
				v = li.inflate(R.layout.row_rank2, null);
				viewHolder2 = new RankHolder2(v);
				v.setTag(viewHolder2);

			}
		} else {
			if (getItemViewType(position) == TYPE_ITEM0) {
				viewHolder1 = (RankHolder1) v.getTag();
			} else {
				viewHolder2 = (RankHolder2) v.getTag();

			}
		}
		if (getItemViewType(position) == TYPE_ITEM0) {
			final RankHolder1 vh = viewHolder1;

			// Set again on every bind because a recycled header row keeps its old listener; it
			// opens the stored user's own profile, with user_id falling back to "0".
			vh.image_cnt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ctx, StageProfileActivity.class);
					i.putExtra("user_id", sp.getString("user_id", "0"));
					i.putExtra("my_profile", true);
					ctx.startActivity(i);

				}
			});

			imageLoader.displayImage(mList.get(position).image,
					viewHolder1.thumbnail, imgDisplayOptions);

			// Name and level come from preferences rather than from the list, while image and
			// score come from item 0; a score of 120 shows as "120 " followed by the point string.
			viewHolder1.name.setText(sp.getString("view_name", ""));
			viewHolder1.rank.setText(mList.get(pos).score + " "
					+ ctx.getString(R.string.point));
			if (MultiPlatformHelper.get_level(sp.getString("level", "0"))) {
				viewHolder1.lvl.setVisibility(View.VISIBLE);
			} else {
				viewHolder1.lvl.setVisibility(View.GONE);
			}
		} else {
			final RankHolder2 vh = viewHolder2;

			// Regular rows take the level from the item's level2 field instead of from
			// preferences.
			if (MultiPlatformHelper.get_level(mList.get(pos).level2)) {
				vh.lvl.setVisibility(View.VISIBLE);
			} else {
				vh.lvl.setVisibility(View.GONE);
			}
			imageLoader.displayImage(mList.get(position).image,
					viewHolder2.thumbnail, imgDisplayOptions);

			viewHolder2.name.setText(mList.get(pos).name);
			viewHolder2.status.setText(mList.get(pos).status);
			viewHolder2.rank.setText(mList.get(pos).score + " "
					+ ctx.getString(R.string.emtiaz));
			// The place shown is the raw position, so the first row after the header reads 1, the
			// next 2.
			viewHolder2.number.setText("" + pos);
		}

		return v;
	}

}
