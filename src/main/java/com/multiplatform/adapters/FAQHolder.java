package com.multiplatform.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.R;

/**
 * Holds the views of one row_faq row.
 */
class FAQHolder {
	public RelativeLayout cnt;

	public TextView title, content;

	public FAQHolder(View base) {
		// title is looked up through the action sheet library's R class, so the row's title view
		// must carry the id that class names.
		title = (TextView) base.findViewById(com.baoyz.actionsheet.R.id.title);
		content = (TextView) base.findViewById(com.multiplatform.stage.R.id.content);
		cnt = (RelativeLayout) base.findViewById(com.multiplatform.stage.R.id.cnt);
	}
}
