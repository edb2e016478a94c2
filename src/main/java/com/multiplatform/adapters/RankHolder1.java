/*
 * Caches the header row's views, looked up once by id in row_rank1, so RankAdapter.getView can
 * rebind a recycled header without calling findViewById again.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.stage.R;

class RankHolder1 {
	public TextView rank,  name;
	public ImageView thumbnail,lvl;
	public View image_cnt;
	public RankHolder1(View base) {
		thumbnail = (ImageView) base.findViewById(R.id.user_image);
		rank = (TextView) base.findViewById(R.id.rank);
		name = (TextView) base.findViewById(R.id.name);
		lvl = (ImageView) base.findViewById(R.id.level);
		image_cnt = base.findViewById(R.id.image_cnt);

	
	}
}
