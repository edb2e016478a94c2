/*
 * Caches the title, answer and clickable container views of an FAQ row, so FAQAdapter looks them
 * up once per inflated row.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.multiplatform.stage.R;

class FAQHolder {
	public RelativeLayout cnt;

	public TextView title, content;

	public FAQHolder(View base) {
		title = (TextView) base.findViewById(R.id.title);
		content = (TextView) base.findViewById(R.id.content);
		cnt = (RelativeLayout) base.findViewById(R.id.cnt);
	}
}
