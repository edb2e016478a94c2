/*
 * Holds the child views of one row_my_file row, found once when the row is inflated and then
 * reused while the row is recycled. StageMyMusicAdapter stores it in the row's tag and reads it
 * back for rebinding.
 */
package com.multiplatform.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.multiplatform.stage.R;

class StageViewHolder {
    public TextView name;
    public CircularProgressView like_loading;
    public ProgressBar loading;
    public ImageView setting, lvl;
    public TextView music_name, download_count, comment_count, like_count;
    public ImageView thumbnail, play, download, comment, like;
    public View share_img;

    /**
     * findViewById returns null for any of these ids that the layout does not contain, so a field
     * may be null even when the row inflated.
     */
    public StageViewHolder(View base) {
        thumbnail = (ImageView) base.findViewById(R.id.thumbnail);
        name = (TextView) base.findViewById(R.id.name);
        music_name = (TextView) base.findViewById(R.id.music_name);
        play = (ImageView) base.findViewById(R.id.play);
        setting = (ImageView) base.findViewById(R.id.setting);
        download_count = (TextView) base.findViewById(R.id.download_count);
        download = (ImageView) base.findViewById(R.id.download);
        comment_count = (TextView) base.findViewById(R.id.comment_count);
        comment = (ImageView) base.findViewById(R.id.comment);
        like_count = (TextView) base.findViewById(R.id.like_count);
        like = (ImageView) base.findViewById(R.id.like);
        lvl = (ImageView) base.findViewById(R.id.level);
        loading = (ProgressBar) base.findViewById(R.id.loading);
        like_loading = (CircularProgressView) base.findViewById(R.id.like_loading);
        share_img = base.findViewById(R.id.share_img);
    }
}
