/*
 * Builds one slider page. It inflates a cover layout, configures the shared Universal Image Loader
 * singleton, then loads the image at the address in the fragment's "link" argument into the page's
 * ImageView. A fallback drawable shows while loading, on failure or for an empty address.
 * onCreateView must call intialize before image_loader_set, because the display options used there
 * are only built in intialize.
 */
package com.multiplatform.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.multiplatform.stage.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SliderFragment2 extends Fragment {
	ImageLoaderConfiguration config;
	DisplayImageOptions defaultOptions;
	/**
	 * Options for this page's image: the same drawable on loading, failure and empty address,
	 * memory and disk caching, and the view cleared before each load so no earlier picture stays
	 * visible while the new one loads.
	 */
	DisplayImageOptions imageOptions2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.row_cover, container, false);
		ImageView img = (ImageView) view.findViewById(R.id.image);

		intialize();
		// The fragment must be created with arguments holding a "link" string.
		image_loader_set(getArguments().getString("link"), img);
		return view;

	}
	
	
	public void intialize () {
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		// Create global configuration and initialize ImageLoader with this config
		config = new ImageLoaderConfiguration.Builder(getActivity())
		.threadPoolSize(3)
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCacheSize(4 * 1024 * 1024)
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		// Configures the process-wide ImageLoader with three loader threads and a 4 * 1024 * 1024
		// = 4,194,304 byte memory cache, on every view creation.
		ImageLoader.getInstance().init(config);
		imageOptions2 =  new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.def_music1)
		.showImageOnLoading(R.drawable.def_music1)
		.showImageForEmptyUri(R.drawable.def_music1)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.resetViewBeforeLoading(true)
		.build();
	}
	public void image_loader_set (String path , ImageView target) {
		ImageLoader.getInstance().displayImage(path, target,  imageOptions2);
	}
	
}
