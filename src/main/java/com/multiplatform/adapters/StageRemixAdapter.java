/*
 * Backs a list of remix posts. Each row shows one RemixObject with its poster, title, counters and
 * like state, and sends taps to playback, profile, comment and like screens or to an edit, delete
 * or report menu that depends on who owns the post. Two lists are held: orginalList keeps the full
 * data, and mList is what the rows read; the filter swaps mList for a matching subset. Server
 * actions run in AsyncTask subclasses. Each background step calls jsonPostRequest with a numeric
 * request code, and each result step, on the UI thread, updates the row or shows a Toast. A like
 * tap changes the shown count at once and rolls it back if the request fails.
 */
package com.multiplatform.adapters;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.multiplatform.models.RemixObject;
import com.multiplatform.stage.CommentListActivity;
import com.multiplatform.stage.LikeListActivity;
import com.multiplatform.stage.R;
import com.multiplatform.stage.StageProfileActivity;
import com.multiplatform.stage.StageRemixActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StageRemixAdapter extends BaseAdapter implements Filterable {
    public boolean favorit;
    public boolean anim_running;
    public boolean scrollup_diretion;
    /**
     * Rows, click handlers and most tasks index this list by position. It starts as the same
     * object as orginalList, and only the filter or resetData replace it.
     */
    public LinkedList<RemixObject> mList;
    /**
     * Full, unfiltered data; the filter always matches against this list.
     */
    public LinkedList<RemixObject> orginalList;
    public Context ctx;
    /**
     * On each play call it is given this adapter and the current mList, so it works on whatever
     * list is shown at that moment.
     */
    public StageOrginalMPPlayer3 player;
    ObjectAnimator ob4;
    ObjectAnimator ob5;
    /**
     * Same object as this; the inner task classes use it to refresh the rows.
     */
    StageRemixAdapter adapter;
    /**
     * These fields are static, so one loader, one configuration and the option objects are shared
     * by every adapter instance, and each new adapter rebuilds them and calls init again.
     */
    static ImageLoader imageLoader;
    int lastposition = 0;
    /**
     * Filled from a string resource in the constructor; every request in jsonPostRequest posts to
     * this URL.
     */
    String webservice = "";
    ProgressDialog dialog;
    int textsize;
    /**
     * Points at the text field of the most recently built report dialog; jsonPostRequest reads it
     * for request code 18 on the background thread.
     */
    EditText report;
    /**
     * Points at the text field of the most recently built edit dialog; jsonPostRequest reads it
     * for request code 16.
     */
    EditText edit;
    Dialog report_dialog;
    Dialog edit_dialog;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter Filter;
    private LayoutInflater mLayoutInflater = null;
    static DisplayImageOptions imgDisplayOptions;
    static DisplayImageOptions imgDisplayOptions_profile;
    static ImageLoaderConfiguration config;
    public boolean refreshing = false;
    /**
     * Names the screen hosting the list. The value "profile" stops a tap on your own name from
     * opening your own profile again.
     */
    String page = "";
    /**
     * Preferences file "init". Its stored user_id, default "0", is compared with an item's user_id
     * to decide ownership, and it is sent with every request.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;


    public StageRemixAdapter(LinkedList<RemixObject> list, StageOrginalMPPlayer3 player, Context c, String page) {

        this.ctx = c;
        this.webservice = ctx.getString(R.string.webservice);
        this.player = player;
        this.page = page;
        this.mList = list;
        // Both fields alias the caller's list, so item changes made through either one are seen by
        // both and by the caller.
        this.orginalList = list;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.NONE).showImageOnFail(R.drawable.def_music1).showImageOnLoading(R.drawable.def_music1).showImageForEmptyUri(R.drawable.def_music1).build();
        imgDisplayOptions_profile = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.NONE).showImageOnFail(R.drawable.def_profile).showImageOnLoading(R.drawable.def_profile).showImageForEmptyUri(R.drawable.def_profile).build();
        // Cache sizes are in bytes, and the pool allows ten image loads at once.
        config = new ImageLoaderConfiguration.Builder(ctx).memoryCacheSize(41943040).discCacheSize(104857600).threadPoolSize(10).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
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

        // Ids are positions in the current mList, so the same item gets a different id after
        // filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int pos = position;
        View v = convertView;
        final StageViewHolder vh;
        // Rows are recycled. A view is inflated only when none is passed in, and its holder is
        // stored in the view tag for later binds.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_stage_remix, null);
            vh = new StageViewHolder(v);

            v.setTag(vh);

        } else {
            vh = (StageViewHolder) v.getTag();
        }

        if (MultiPlatformHelper.get_level(mList.get(position).level)) {
            vh.lvl.setVisibility(View.VISIBLE);
        } else {
            vh.lvl.setVisibility(View.GONE);
        }

        // While a like request is in flight, the like icon is replaced by a progress view.
        // like_asynctask sets is_like_loading to show it and clears it when done.
        if (mList.get(pos).is_like_loading) {
            vh.like_loading.setVisibility(View.VISIBLE);
            vh.like.setVisibility(View.GONE);
        } else {
            vh.like_loading.setVisibility(View.GONE);
            vh.like.setVisibility(View.VISIBLE);
        }

        if (mList.get(pos).is_loading) {
            vh.loading.setVisibility(View.VISIBLE);
        } else {
            vh.loading.setVisibility(View.GONE);
        }


        // Only the exact string "1" shows the "on" icon.
        if (mList.get(pos).liked.equals("1")) {
            vh.like.setImageResource(R.drawable.like_icon_on);
        } else {
            vh.like.setImageResource(R.drawable.like_icon);
        }


        // The row thumbnail loads image2 with the profile placeholder options, not the music ones.
        imageLoader.displayImage(mList.get(position).image2, vh.thumbnail, imgDisplayOptions_profile);


        // Every listener is set again on each bind, because a recycled view still holds the
        // previous row's handlers. Each listener captures this bind's pos.
        vh.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(pos);
            }
        });

        vh.name.setText(mList.get(pos).user_name);
        vh.music_name.setText(mList.get(pos).music_orginal_name);
        vh.comment_count.setText(mList.get(pos).comments_count);
        // Counters arrive as strings. get_k formats the like and download counts for display,
        // while comments_count is shown as it is.
        vh.like_count.setText(MultiPlatformHelper.get_k(mList.get(pos).music_like_counter));
        vh.download_count.setText(MultiPlatformHelper.get_k(mList.get(pos).music_download_counter));
        vh.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On your own post, this opens your profile with my_profile true, unless the list
                // is already on the profile page, where the tap does nothing. On anyone else's
                // post, it opens that user's profile.
                if (sp.getString("user_id", "0").equals(mList.get(pos).user_id.trim())) {
                    if (!page.equals("profile")) {
                        Intent i = new Intent(ctx, StageProfileActivity.class);
                        i.putExtra("user_id", sp.getString("user_id", "0"));
                        i.putExtra("my_profile", true);
                        ctx.startActivity(i);
                    }
                } else {
                    Intent i = new Intent(ctx, StageProfileActivity.class);
                    i.putExtra("user_id",mList.get(pos).user_id);
                    i.putExtra("my_profile", false);
                    ctx.startActivity(i);
                }

            }
        });
        vh.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(pos);
            }
        });
        vh.setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_setting(v, pos);
            }
        });
        vh.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        vh.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // post_id is sent as a String, and the whole item as Gson JSON under "object". If
                // serialization throws, the activity still starts without it.
                Intent i = new Intent(ctx, CommentListActivity.class).putExtra("post_id", "" + mList.get(pos).id);


                try {
                    i.putExtra("object", new Gson().toJson(mList.get(pos)));
                } catch (Exception e) {
                }

                ctx.startActivity(i);
            }
        });


        // A single tap toggles the like; a double tap opens the list of users who liked the post.
        vh.like.setOnClickListener(new DoubleClickListener() {
                                       @Override
                                       public void onSingleClick(View v) {


                                           // A counter string that can't be parsed counts as 0.
                                           // Example: with counter "5" and liked "1", temp becomes
                                           // 4 and num 40, and the row shows 4 at once; with liked
                                           // "0", temp becomes 6 and num 12.
                                           int temp = 0;

                                           try {
                                               temp = Integer.valueOf(mList.get(pos).music_like_counter.trim());
                                           } catch (Exception e) {
                                           }

                                           // request code 40 removes the like, 12 adds it
                                           int num = 12;
                                           // Unliking lowers the shown count and clamps it at 0,
                                           // while liking raises it. The liked flag itself is not
                                           // changed here. It flips only when like_asynctask
                                           // succeeds.
                                           if (mList.get(pos).liked.trim().contains("1")) {
                                               temp--;
                                               num = 40;
                                               if (temp < 0) {
                                                   temp = 0;
                                               }
                                           } else {
                                               temp++;
                                               num = 12;
                                           }
                                           // execute() runs onPreExecute on this thread before
                                           // returning, so the spinner is set up first. The item
                                           // then stores the new count, so later binds and the
                                           // rollback in onPostExecute start from that value.
                                           new like_asynctask(vh.like_count, num, pos).execute();


                                           vh.like_count.setText(MultiPlatformHelper.get_k("" + temp));

                                           mList.get(pos).music_like_counter = "" + temp;
                                       }

                                       @Override
                                       public void onDoubleClick(View v) {
                                           Intent i = new Intent(ctx, LikeListActivity.class);
                                           // Here the id is passed without being turned into a
                                           // String, and the viewer's own user_id is added.
                                           i.putExtra("post_id", mList.get(pos).id);
                                           i.putExtra("user_id", sp.getString("user_id", "0"));
                                           ctx.startActivity(i);
                                       }
                                   }

        );


        return v;
    }

    /**
     * Copies the row's names and level flag into the host activity's header. Each cast sits in its
     * own try, so the ClassCastException from the host type that doesn't apply is swallowed and
     * only matching fields change. A StageProfileActivity host gets only its level icon updated.
     */
    public void set_name(int pos) {
        try {
            ((StageRemixActivity) ctx).user_name.setText(mList.get(pos).user_name);
            ((StageRemixActivity) ctx).music_name.setText(mList.get(pos).music_orginal_name);
        } catch (Exception e) {
        }
        try {
            if (MultiPlatformHelper.get_level(mList.get(pos).level)) {
                ((StageRemixActivity) ctx).level_iv.setVisibility(View.VISIBLE);
            } else {
                ((StageRemixActivity) ctx).level_iv.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
        try {
            if (MultiPlatformHelper.get_level(mList.get(pos).level)) {
                ((StageProfileActivity) ctx).level_iv.setVisibility(View.VISIBLE);
            } else {
                ((StageProfileActivity) ctx).level_iv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Clears every item's is_loading flag, gives the shown list and this adapter to the player,
     * and starts the item's id and user_music_link at pos. Any exception, including a pos out of
     * range, is swallowed.
     */
    public void play(int pos) {
        try {
            set_name(pos);
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).is_loading = false;
            }


            player.mlist = mList;
            player.adapter = this;
            player.start(mList.get(pos).id, mList.get(pos).user_music_link, pos);


        } catch (Exception e) {
        }
    }

    public void dialog_setting(View view, final int pos) {


        // The themed wrapper makes the popup use CustomPopupTheme instead of the activity theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(ctx, R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(ctw, view);
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {


                // Item ids from either menu resource map to the same three actions. Returning true
                // marks every click as handled.
                if (item.getItemId() == R.id.edit) {
                    dialog_edit(pos);
                } else if (item.getItemId() == R.id.delete) {
                    dialog_delete(pos);
                } else if (item.getItemId() == R.id.report) {
                    dialog_report(pos);
                }

                return true;
            }
        };
        popupMenu.setOnMenuItemClickListener(listener);

        // The post's owner gets remix_setting1 and everyone else remix_setting2. Ownership
        // compares the stored user_id with the trimmed item user_id.
        if (sp.getString("user_id", "0").equals(mList.get(pos).user_id.trim())) {
            popupMenu.inflate(R.menu.remix_setting1);
        } else {
            popupMenu.inflate(R.menu.remix_setting2);
        }


        popupMenu.show();
    }


    public void dialog_delete(final int pos) {


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button starts the delete request; the negative button
                        // does nothing beyond the dialog closing.
                        new delete_asynctask(pos).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        Dialog ad = builder.setTitle(ctx.getString(R.string.delete)).setMessage(ctx.getString(R.string.delete_desc))
                .setPositiveButton(ctx.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(ctx.getString(R.string.no), dialogClickListener).create();

        ad.show();


        // The buttons exist only after show(), so coloring must come after it. Any failure here is
        // ignored and leaves the default colors.
        try {

            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
            ((AlertDialog) ad).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn_color));
        } catch (Exception e1) {

        }

    }

    public void dialog_report(int pos) {
        // Each call builds a new dialog and rebinds report, so only the newest dialog's text is
        // sent.
        report_dialog = new Dialog(ctx);
        report_dialog.setTitle(ctx.getString(R.string.report));
        // requestWindowFeature must run before setContentView. With the title feature removed, the
        // title set above is not shown.
        report_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        report_dialog.setContentView(R.layout.dialog_report);
        report_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        report = (EditText) report_dialog.findViewById(R.id.report_et);

        Button report_btn = (Button) report_dialog.findViewById(R.id.report_btn);
        Typeface type = Typeface.createFromAsset(ctx.getAssets(), "font1.ttf");
        report_btn.setTypeface(type);
        report_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is only whitespace counts as empty and keeps the dialog open.
                // Otherwise the dialog closes before the request starts, and the task still reads
                // the text from report in the background.
                if (report.getText().toString().trim().length() == 0) {
                    Toast.makeText(ctx, ctx.getString(R.string.report_empty), Toast.LENGTH_SHORT).show();
                } else {
                    report_dialog.dismiss();
                    new report_asynctask(pos).execute();
                }
            }
        });
        report_dialog.show();


    }

    public void dialog_edit(final int pos) {
        edit_dialog = new Dialog(ctx);
        edit_dialog.setTitle(ctx.getString(R.string.edit_title));
        edit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        edit_dialog.setContentView(R.layout.dialog_edit);
        edit_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        edit = (EditText) edit_dialog.findViewById(R.id.edit_et);
        // Pre-filled with the item's current content, so the user edits it instead of retyping it.
        edit.setText(mList.get(pos).content);


        Button edit_btn = (Button) edit_dialog.findViewById(R.id.edit_btn);
        Typeface type = Typeface.createFromAsset(ctx.getAssets(), "font1.ttf");
        edit_btn.setTypeface(type);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text needs at least 10 characters. Example: "  a short  " trims to
                // 7, so it is refused and the dialog stays open.
                if (edit.getText().toString().trim().length() < 10) {
                    Toast.makeText(ctx, ctx.getString(R.string.music_desc_empty), Toast.LENGTH_SHORT).show();
                } else {
                    edit_dialog.dismiss();
                    new edit_asynctask(pos).execute();
                }
            }
        });
        edit_dialog.show();


    }


    /**
     * Posts a form synchronously, so it must run off the main thread; every task here calls it
     * from doInBackground. Returns the response body after convertStandardJSONString, or null on
     * any exception, such as a network failure.
     */
    public String jsonPostRequest(int num, String id, int pos) {

        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", num + "");
        fb.add("post_id", id);
        // Every request carries num, post_id and the stored user_id, which is "0" if none is
        // saved.
        fb.add("user_id", "" + sp.getString("user_id", "0"));

        // Report (18) and edit (16) also send the item's title and the trimmed text of the
        // matching dialog field. pos is used only for these two codes.
        if (num == 18) {
            fb.add("title", "" + mList.get(pos).title);
            fb.add("content", "" + report.getText().toString().trim());
        }
        if (num == 16) {
            fb.add("title", "" + mList.get(pos).title);
            fb.add("content", "" + edit.getText().toString().trim());
        }


        RequestBody formBody = fb.build();


        String data_json = null;
        try {
            // A new client is created for each call, with OkHttp's default settings.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice).post(formBody).build();
            Response response = client.newCall(request).execute();
            // The body is read as a string whatever the HTTP status, so an error page goes on to
            // the caller's JSON parsing and fails there.
            data_json = response.body().string();
            if (data_json != null)
                data_json = convertStandardJSONString(data_json);
        } catch (Exception e) {
            data_json = null;
        }

        return data_json;

    }

    /**
     * Turns objects that were embedded as JSON strings back into objects. After the helper runs, a
     * quote right before { or right after } is removed, so "data":"{...}", becomes "data":{...},.
     */
    public String convertStandardJSONString(String data_json) {

        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");

        return data_json;

    }


    @Override
    public Filter getFilter() {
        if (Filter == null)
            Filter = new NewsFilter();

        return Filter;
    }

    private class NewsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // Matching always starts from the full list, never from a previous result, so a
            // shorter query widens the result again. The shown list changes only in
            // publishResults, on the UI thread.
            LinkedList<RemixObject> mList = orginalList;

            // A null or blank constraint returns the full list. The query is lowercased but not
            // trimmed, so " rock" needs the leading space in the title. Example: "Rock" matches
            // the title "My ROCK mix".
            if (constraint != null && constraint.toString().trim().length() != 0) {
                LinkedList<RemixObject> nList = new LinkedList<RemixObject>();
                String query = constraint.toString().toLowerCase();

                for (int i = 0; i < mList.size(); i++) {
                    // Case-insensitive substring test on the title.
                    if (mList.get(i).title.toLowerCase().contains(query) || mList.get(i).title.toLowerCase().contains(query))
                        nList.add(mList.get(i));
                }

                results.values = nList;
                results.count = nList.size();
            } else {
                results.values = orginalList;
                results.count = orginalList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. Replacing mList changes what positions mean, so rows,
            // listeners and tasks created after this index the filtered list.
            mList = (LinkedList<RemixObject>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Clears any filter by pointing mList back at the full list.
     */
    public void resetData() {
        mList = orginalList;
        notifyDataSetChanged();
    }

    /**
     * Sends like (12) or unlike (40) for the row at pos. pos indexes mList as it was when the row
     * was tapped.
     */
    public class like_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Error codes: 1 for a null or blank response, 2 for a server result of "false", 4 for a
         * JSON failure. The UI step reads only the returned result, not this code.
         */
        int error = 0;
        TextView tv;
        int num = 0;

        int pos = 0;
        // The list that pos indexes, as shown when the row was tapped; a filter may swap mList.
        LinkedList<RemixObject> mList = StageRemixAdapter.this.mList;

        public like_asynctask(TextView tv, int num, int pos) {
            this.tv = tv;
            this.num = num;
            this.pos = pos;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            // pos is passed through, but for codes 12 and 40 jsonPostRequest uses only the id.
            String temp = jsonPostRequest(num, mList.get(pos).id, pos);
            if (temp == null) {
                error = 1;
                return false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    // The response must be a JSON array. Any element whose result is "false" fails
                    // the whole request, and an element with no result throws JSONException, which
                    // maps to 4. An empty array counts as success.
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonChildNode = jArray.getJSONObject(i);
                        if (jsonChildNode.getString("result").trim().equals("false")) {
                            error = 2;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
                return true;

            } else {
                error = 1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), so the row shows its spinner before the tap
            // handler finishes.
            mList.get(pos).is_like_loading = true;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mList.get(pos).is_like_loading = false;

            // A failure undoes the change made at tap time: for 40 the count gets its one back,
            // and for 12 it loses one, clamped at 0. Example: after an unlike turned 5 into 4, a
            // failed request sets it back to 5.
            if (!result) {
                int temp = 0;

                try {
                    temp = Integer.valueOf(mList.get(pos).music_like_counter.trim());
                } catch (Exception e) {
                }

                if (num == 40) {
                    temp++;
                }
                if (num == 12) {
                    temp--;
                    if (temp < 0) {
                        temp = 0;
                    }
                }

                tv.setText(MultiPlatformHelper.get_k("" + temp));
                mList.get(pos).music_like_counter = "" + temp;

                adapter.notifyDataSetChanged();
            } else {
                // A success only flips liked; the count was already set at tap time.
                if (mList.get(pos).liked.trim().contains("1")) {
                    mList.get(pos).liked = "0";
                } else {
                    mList.get(pos).liked = "1";
                }
            }
            adapter.notifyDataSetChanged();


        }
    }

    /**
     * Sends code 17 for the post at pos. pos indexes the adapter's mList as it is when
     * doInBackground runs, not when the task was created.
     */
    public class delete_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
 int pos = 0;

        public delete_asynctask(int pos) {
            this.pos = pos;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            String temp = jsonPostRequest(17, mList.get(pos).id, pos);
            if (temp == null) {
                error = 1;
                return false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonChildNode = jArray.getJSONObject(i);
                        if (jsonChildNode.getString("result").trim().equals("false")) {
                            error = 2;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
                return true;

            } else {
                error = 1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // error 1 means no response or a blank one, and 4 means a JSON failure; each shows its
            // own message.
            if (!result) {
                if (error == 1) {
                    Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {
                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(ctx, ctx.getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Sends code 18 with the report text, read from the report field in the background. A "false"
     * result maps to error 4 here, so it shows the same message as bad JSON.
     */
    public class report_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
       int pos = 0;

        public report_asynctask(int pos) {
            this.pos = pos;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            String temp = jsonPostRequest(18, mList.get(pos).id, pos);
            if (temp == null) {
                error = 1;
                return false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonChildNode = jArray.getJSONObject(i);
                        if (jsonChildNode.getString("result").trim().equals("false")) {
                            error = 4;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
                return true;

            } else {
                error = 1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
         }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                if (error == 1) {
                    Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {
                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                 Toast.makeText(ctx, ctx.getString(R.string.report_complete), Toast.LENGTH_SHORT).show();
             }

        }
    }

    /**
     * Sends code 16 with the edited text from the edit field. Only a Toast reports the outcome.
     */
    public class edit_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        int pos = 0;

        public edit_asynctask(int pos) {
            this.pos = pos;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            String temp = jsonPostRequest(16, mList.get(pos).id, pos);
            if (temp == null) {
                error = 1;
                return false;
            } else if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonChildNode = jArray.getJSONObject(i);
                        if (jsonChildNode.getString("result").trim().equals("false")) {
                            error = 4;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }
                return true;

            } else {
                error = 1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                if (error == 1) {
                    Toast.makeText(ctx, ctx.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (error == 4) {
                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(ctx, ctx.getString(R.string.edit_complete), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Posts code 13 for the item's id and ignores the response. It passes pos 0 because
     * jsonPostRequest uses pos only for codes 16 and 18, and it always reports true.
     */
    public class download_counter_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {

        int pos = 0;

        public download_counter_asynctask(int pos) {
            this.pos = pos;
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            jsonPostRequest(13, mList.get(pos).id, 0);


            return true;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }


}
