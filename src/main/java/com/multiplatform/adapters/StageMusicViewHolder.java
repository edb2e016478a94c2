/*
 * Holds the views of one row_stage_sing row, looked up once by id when the row is inflated and
 * then read from the row's tag by StageChatListAdapter.getView on each rebind. like_loading is the
 * circular spinner that takes the like icon's place while a like request runs, and loading is the
 * progress bar shown when the item's is_loading flag is set.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.multiplatform.stage.R;

class StageMusicViewHolder {
	public TextView name, music_name,cat_name;
	public ImageView thumbnail,play,like;
	public TextView like_count,special_txt;
	public ProgressBar loading;
	public View cover_cnt,banner_cnt,player_cnt;
	public CircularProgressView like_loading;
	
	public StageMusicViewHolder(View base) {
		thumbnail = (ImageView) base.findViewById(R.id.thumbnail);
		name = (TextView) base.findViewById(R.id.name);
		music_name = (TextView) base.findViewById(R.id.music_name);
		play = (ImageView) base.findViewById(R.id.play);
		cat_name = (TextView) base.findViewById(R.id.cat_name);
		special_txt = (TextView) base.findViewById(R.id.special_txt);
		like_count = (TextView) base.findViewById(R.id.like_count);
		like = (ImageView) base.findViewById(R.id.like);
		loading = (ProgressBar) base.findViewById(R.id.loading);
		like_loading = (CircularProgressView) base.findViewById(R.id.like_loading);
		banner_cnt = base.findViewById(R.id.banner_cnt);
		cover_cnt = base.findViewById(R.id.cover_cnt);
		player_cnt = base.findViewById(R.id.player_cnt);
	}
}
