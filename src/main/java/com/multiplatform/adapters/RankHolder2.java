/*
 * Caches a regular ranking row's views from row_rank2, found once by id and kept in the row's tag
 * so RankAdapter.getView can rebind it on reuse.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.stage.R;

class RankHolder2 {
	public TextView rank, status, name,number;
	public ImageView thumbnail,lvl;

	public RankHolder2(View base) {
		thumbnail = (ImageView) base.findViewById(R.id.thumbnail);
	
		name = (TextView) base.findViewById(R.id.name);
		rank = (TextView) base.findViewById(R.id.rank);
		status = (TextView) base.findViewById(R.id.status);
		number = (TextView) base.findViewById(R.id.number);
		lvl = (ImageView) base.findViewById(R.id.level);
	}
}
