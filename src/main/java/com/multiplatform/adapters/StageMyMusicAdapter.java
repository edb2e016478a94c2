/*
 * Shows a user's recorded remixes as list rows and starts their playback. getView fills each row
 * from the RemixObject at that position, and its share icon sends the recording's local file with
 * a prepared message. play clears every row's loading flag, refreshes the host screen's title
 * views through set_name, then gives the shared list and this adapter to the player before
 * starting it. mList and orginalList begin as the same list object. The image options, loader
 * configuration and loader in the static fields are rebuilt by every constructor call, so all
 * instances share the last ones set.
 */
package com.multiplatform.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.RemixObject;
import com.multiplatform.stage.MyFileActivity;
import com.multiplatform.stage.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public abstract class StageMyMusicAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter replaces these values for every existing instance as well.
     */
    static DisplayImageOptions imgDisplayOptions, imgDisplayOptions_profile;
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;
    public Context ctx;
    public StageOrginalMPPlayer3 player;
    public LinkedList<RemixObject> mList, orginalList;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int textsize;

    String webservice = "";
    Dialog edit_dialog, report_dialog;
    EditText edit, report;
    private LayoutInflater mLayoutInflater = null;

    StageMyMusicAdapter adapter;

    public boolean refreshing = false;

    public StageMyMusicAdapter(final LinkedList<RemixObject> ls, final StageOrginalMPPlayer3 player, final Context ctx, final String page) {
        this.ctx = ctx;
        webservice = ctx.getString(R.string.webservice);
        this.player = player;
        this.page = page;
        mList = ls;
        orginalList = ls;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Music placeholder options; getView in this class only uses the profile options below.
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnFail(R.drawable.def_music1)
                .showImageOnLoading(R.drawable.def_music1)
                .showImageForEmptyUri(R.drawable.def_music1)
                .build();
        imgDisplayOptions_profile = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .build();
        // Caps the shared loader at 40 MB in memory, 100 MB on disk and 10 loading threads.
        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(40 * 1024 * 1024)
                .discCacheSize(100 * 1024 * 1024)
                .threadPoolSize(10)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // The "init" preferences supply the profile image, the view name used in the share text
        // and the editor kept in spe.
        sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        adapter = this;
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    String page = "";

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        StageViewHolder viewHolder;
        // Inflates a new row only when there is no view to recycle; a recycled row reuses the
        // holder kept in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_my_file, null);
            viewHolder = new StageViewHolder(v);
            v.setTag(viewHolder);

        } else {
            viewHolder = (StageViewHolder) v.getTag();
        }

        // Every row shows the same picture, taken from the "image" preference rather than from the
        // item. If that key is missing the loader gets an empty URI and shows def_profile.
        imageLoader.displayImage(sp.getString("image", ""), viewHolder.thumbnail, imgDisplayOptions_profile);

        // Set on every bind because recycled rows keep the visibility from their last position.
        if (mList.get(pos).is_loading)
            viewHolder.loading.setVisibility(View.VISIBLE);
        else
            viewHolder.loading.setVisibility(View.GONE);
        viewHolder.name.setText(mList.get(pos).user_name);
        viewHolder.music_name.setText(mList.get(pos).music_orginal_name);
        viewHolder.share_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                // The link is treated as a path on the device and sent as a file URI.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + mList.get(pos).user_music_link));
                // The message puts the track name, the item's user name and the "view_name"
                // preference in quotes between four string resources, then a blank line and the
                // stage link.
                String share_str = ctx.getString(R.string.share1) + " \"" + mList.get(pos).music_orginal_name + "\" " + ctx.getString(R.string.share2) + " \"" + mList.get(pos).user_name + "\" " + ctx.getString(R.string.share3) + " \"" + sp.getString("view_name", "") + "\" " + ctx.getString(R.string.share4) + "\n\n" + ctx.getString(R.string.stage_link);
                share.putExtra(Intent.EXTRA_TEXT, share_str);
                ctx.startActivity(Intent.createChooser(share, "Share"));
            }
        });
        return v;
    }


    /**
     * Only works when ctx is a MyFileActivity. Any exception, including a failed cast or a bad
     * position, is ignored and leaves those views unchanged.
     */
    public void set_name(final int pos) {
        try {
            ((MyFileActivity) ctx).user_name.setText(mList.get(pos).user_name);
            ((MyFileActivity) ctx).music_name.setText(mList.get(pos).music_orginal_name);
        } catch (Exception e) {

        }
        // Inside its own try, so a failure in the name block above still lets the level icon
        // update.
        try {
            if (MultiPlatformHelper.get_level(mList.get(pos).level))
                ((MyFileActivity) ctx).level_iv.setVisibility(View.VISIBLE);
            else
                ((MyFileActivity) ctx).level_iv.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public void play(final int pos) {
        try {
            set_name(pos);
            // Clears the spinner flag on every item first, so no earlier row keeps showing as
            // loading.
            for (int i = 0; i < mList.size(); i++)
                mList.get(i).is_loading = false;
            // The player gets this exact list object and this adapter, so pos below indexes the
            // same list it holds.
            player.mlist = mList;
            player.adapter = this;
            player.start(mList.get(pos).id, mList.get(pos).user_music_link, pos);
        } catch (Exception e) {

        }
    }


}
