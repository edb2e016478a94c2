/*
 * Holds the name, text, date, delete label, thumbnail and level views of one inflated row, looked
 * up by id once so the row can be rebound without searching again.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.stage.R;

class cmHolder1 {
    public TextView name, date, delete_tv;
    public TextView txt;
    public ImageView thumbnail, lvl;

    public cmHolder1(View base) {
        name = (TextView) base.findViewById(R.id.name);
        delete_tv = (TextView) base.findViewById(R.id.delete_tv);
        txt = (TextView) base.findViewById(R.id.txt);
        date = (TextView) base.findViewById(R.id.date);
        thumbnail = (ImageView) base.findViewById(R.id.thumbnail);
        lvl = (ImageView)base.findViewById(R.id.level);
    }
}
