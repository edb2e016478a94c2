/*
 * Feeds a RecyclerView with the image1 covers of a MusicObject list, one row_cover cell per item.
 * onCreateViewHolder inflates the cell, and ViewHolder caches its views. onBindViewHolder loads
 * the cover through the shared ImageLoader and passes taps to the hosting StageSingsActivity1 with
 * the item position and the tapped view.
 */
package com.multiplatform.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.models.MusicObject;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageSingsActivity1;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.ViewHolder> {
	public LinkedList<MusicObject> items;
	/**
	 * Static and rebuilt by each constructor: 40 MiB memory cache, 100 MiB disc cache and 10
	 * threads, with def_music1 shown while loading, on failure or for an empty URI.
	 */
	static ImageLoaderConfiguration config;
	static ImageLoader imageLoader;
	static DisplayImageOptions imgDisplayOptions;
	Context ctx;
	SharedPreferences sp;
	SharedPreferences.Editor spe;

	public CoverAdapter(LinkedList<MusicObject> items, Context ctx) {
		this.items = items;
		this.ctx = ctx;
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
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_cover, parent, false);
		return new ViewHolder(v);
	}
	@Override
	public void onBindViewHolder(final ViewHolder holder,final int position) {
		imageLoader.displayImage(items.get(position).image1, holder.image,
				imgDisplayOptions);
		// The listener captures this bind's position; ctx must be a StageSingsActivity1, or the
		// cast throws when the cover is tapped.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((StageSingsActivity1) ctx).animateIntent2(position,v);
			}
		});
	}
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Caches the cell's image and text views so binding skips findViewById; onBindViewHolder fills
	 * only image.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public TextView text;

		public ViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.image);
			text = (TextView) itemView.findViewById(R.id.text);
		}
	}

}
