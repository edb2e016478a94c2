/*
 * Caches the views of a row_stage_like row; LikeAdapter fills the thumbnail, level badge, name and
 * date, and leaves txt as inflated.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.stage.R;

class LikeHolder1 {

	public ImageView thumbnail;
	public ImageView lvl;
	public TextView name;
	public TextView txt, date;

	public LikeHolder1(View base) {
		txt = (TextView) base.findViewById(R.id.txt);
		date = (TextView) base.findViewById(R.id.date);
		name = (TextView) base.findViewById(R.id.name);
		thumbnail = (ImageView) base.findViewById(R.id.thumbnail);
		lvl = (ImageView) base.findViewById(R.id.level);
	}
}
