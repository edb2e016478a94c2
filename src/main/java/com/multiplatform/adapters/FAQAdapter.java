/*
 * Shows FAQ entries as rows whose answer expands and collapses on tap. Each FAQObject's show flag
 * holds the expanded state, so getView restores it when a row is recycled. The click listener
 * flips both the flag and the visible answer.
 */
package com.multiplatform.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.multiplatform.models.FAQObject;
import com.multiplatform.stage.R;

import java.util.LinkedList;

public abstract class FAQAdapter extends BaseAdapter {
	int lastposition = 0;
	public LinkedList<FAQObject> mList;
	private LayoutInflater mLayoutInflater = null;
	public boolean scrollup_diretion;
	public Context ctx;
	int textsize;
	SharedPreferences sp;
	SharedPreferences.Editor spe;
	FAQAdapter adapter;

	public FAQAdapter(LinkedList<FAQObject> list, Context c) {
		ctx = c;
		mList = list;
		mLayoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
		spe = sp.edit();
		adapter = this;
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

		final FAQHolder viewHolder1;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_faq, null);
			viewHolder1 = new FAQHolder(v);
			v.setTag(viewHolder1);
		} else {
			viewHolder1 = (FAQHolder) v.getTag();
		}
		viewHolder1.title.setText(mList.get(pos).title);
		viewHolder1.content.setText(mList.get(pos).content);

		final FAQHolder vh = viewHolder1;
		// A tap changes the row directly, without notifyDataSetChanged; the flag is what keeps the
		// state when the row is rebound later.
		viewHolder1.cnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mList.get(pos).show) {
					vh.content.setVisibility(View.GONE);
					mList.get(pos).show = false;
				} else {
					vh.content.setVisibility(View.VISIBLE);
					mList.get(pos).show = true;
				}
			}
		});
		// Set on every bind because a recycled row may still show the previous item's answer
		// state.
		if (mList.get(pos).show)
			viewHolder1.content.setVisibility(View.VISIBLE);
		else
			viewHolder1.content.setVisibility(View.GONE);

		return v;
	}

}
