/*
 * Holds a MusicObject list and the "init" preferences for a ViewPager adapter, and supplies only
 * the page count. PagerAdapter also requires isViewFromObject, so a concrete subclass must provide
 * it together with page creation.
 */
package com.multiplatform.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;

import com.multiplatform.models.MusicObject;

import java.util.LinkedList;

public abstract class FakeAdapter extends PagerAdapter {
	int lastposition = 0;
	public LinkedList<MusicObject> mList;
	private LayoutInflater mLayoutInflater = null;
	public boolean scrollup_diretion;
	public Context ctx;
	int textsize;
	SharedPreferences sp;
	SharedPreferences.Editor spe;
	FakeAdapter adapter;

	public FakeAdapter(LinkedList<MusicObject> list, Context c) {
		ctx = c;
		mList = list;
		mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
		spe = sp.edit();
		adapter = this;
	}


	@Override
	public int getCount() {
		return mList.size();
	}
}
