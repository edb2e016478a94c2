/*
 * Lists songs with their price label, like count and like state, and starts playback of a chosen
 * song's low-quality link. A tap on the like icon changes the shown count at once and starts
 * like_asynctask, which posts to the webservice off the main thread. On failure the task undoes
 * the count; on success it flips the liked flag, and it then redraws. Filtering by title always
 * searches orginalList and swaps only mList, so resetData or a blank query brings the full list
 * back. In the constructor, both lists are the same object.
 */
package com.multiplatform.adapters;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.StageSingsPlayer;
import com.multiplatform.models.MusicObject;
import com.multiplatform.stage.LikeListActivity;
import com.multiplatform.stage.R;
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

public abstract class StageSingAdapter extends BaseAdapter implements Filterable {
    /**
     * Static and reassigned by every constructor, so all instances share the last options and
     * loader set here.
     */
    static DisplayImageOptions imgDisplayOptions, imgDisplayOptions_profile;
    static ImageLoaderConfiguration config;
    static ImageLoader imageLoader;
    public Context ctx;
    public StageSingsPlayer player;
    public LinkedList<MusicObject> mList, orginalList;

    public boolean anim_running;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int textsize;
    /**
     * The fields from here to favorit are not read by any method in this class.
     */
    int lastposition = 0;
    String webservice = "";
    Dialog edit_dialog, report_dialog;
    EditText edit;
    ProgressDialog dialog;
    EditText report;
    ObjectAnimator ob4, ob5;
    public boolean scrollup_diretion;
    public boolean favorit;
    StageSingAdapter adapter;
    private Filter filter;
    private LayoutInflater mLayoutInflater = null;

    public boolean refreshing = false;

    public StageSingAdapter(final LinkedList<MusicObject> ls, final StageSingsPlayer player, final Context ctx) {
        this.ctx = ctx;
        webservice = ctx.getString(R.string.webservice);
        this.player = player;
        mList = ls;
        orginalList = ls;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnFail(R.drawable.def_music1)
                .showImageOnLoading(R.drawable.def_music1)
                .showImageForEmptyUri(R.drawable.def_music1)
                .build();

        config = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCacheSize(40 * 1024 * 1024)
                .discCacheSize(100 * 1024 * 1024)
                .threadPoolSize(10)
                .build();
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
        StageMusicViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_stage_sing, null);
            viewHolder = new StageMusicViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (StageMusicViewHolder) v.getTag();
        }
        // A final copy of the holder, so the like listener can update this row's count view.
        final StageMusicViewHolder vh = viewHolder;
        imageLoader.displayImage(mList.get(pos).thumbnail, viewHolder.thumbnail, imgDisplayOptions);
        viewHolder.name.setText(mList.get(pos).singer_name);
        viewHolder.music_name.setText(mList.get(pos).title);
        viewHolder.cat_name.setText(mList.get(pos).category_name);
        // Chooses the price label. Example: active "1" gives purchased; otherwise point "0" gives
        // free, and point "5" gives "5 " followed by the point string. Only active is trimmed
        // before the check.
        if (mList.get(pos).active.trim().equals("1"))
            viewHolder.special_txt.setText(ctx.getString(R.string.purchased));
        else {
            if (mList.get(pos).point.trim().equals("0"))
                viewHolder.special_txt.setText(ctx.getString(R.string.free));
            else {
                viewHolder.special_txt.setText(mList.get(pos).point + " " + ctx.getString(R.string.point));
            }
        }
        // The like icon and its spinner are never shown together. The spinner is shown while
        // like_asynctask is running for this item.
        if (mList.get(pos).is_like_loading) {
            viewHolder.like_loading.setVisibility(View.VISIBLE);
            viewHolder.like.setVisibility(View.GONE);
        } else {
            viewHolder.like_loading.setVisibility(View.GONE);
            viewHolder.like.setVisibility(View.VISIBLE);
        }

        if (mList.get(pos).is_loading)
            viewHolder.loading.setVisibility(View.VISIBLE);
        else
            viewHolder.loading.setVisibility(View.GONE);
        if (mList.get(pos).liked.equals("1"))
            viewHolder.like.setImageResource(R.drawable.like_icon_on);
        else
            viewHolder.like.setImageResource(R.drawable.like_icon);
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                play(pos);
            }
        });
        viewHolder.like_count.setText(mList.get(pos).music_like_counter);
        viewHolder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                play(pos);
            }
        });
        viewHolder.like.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A counter that is not a number is treated as 0.
                int temp = 0;
                try {
                    temp = Integer.valueOf(mList.get(pos).music_like_counter.trim());
                } catch (Exception e) {

                }
                int num = 0;
                // Picks the request code from the current state: 40 when the song is already liked
                // (the count goes down, never below 0), 12 when it is not (the count goes up).
                // Example: liked with "7" shows 6 at once.
                if (mList.get(pos).liked.trim().contains("1")) {
                    num = 40;
                    temp--;
                    if (temp < 0)
                        temp = 0;
                } else {
                    num = 12;
                    temp++;
                }
                // execute runs onPreExecute on this thread straight away, which marks the item as
                // loading. The liked flag stays the same until the request succeeds.
                new like_asynctask(vh.like_count, num, pos).execute();
                vh.like_count.setText(temp + "");
                mList.get(pos).music_like_counter = temp + "";
            }

            @Override
            public void onDoubleClick(View v) {
                // A double tap opens the list of likers for this song instead of toggling the
                // like. The user id falls back to "0".
                Intent intent = new Intent(ctx, LikeListActivity.class);
                intent.putExtra("post_id",mList.get(pos).id);
                intent.putExtra("user_id",sp.getString("user_id","0"));
                ctx.startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Unlike the remix adapter, there is no try/catch here, so a bad position or a missing player
     * throws to the caller.
     */
    public void play(final int pos) {
        for (int i = 0; i < mList.size(); i++)
            mList.get(i).is_loading = false;
        player.mlist = mList;
        player.adapter = this;
        player.start(mList.get(pos).id, mList.get(pos).music_low_link, pos);
    }


    /**
     * Makes a blocking network call, so it must run off the main thread; like_asynctask calls it
     * from doInBackground. Codes 18 and 16 also send the title plus text from report or edit, so
     * that field must already be set before the call.
     */
    public String jsonPostRequest(int num, String id, int pos) {
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("num", num + "");
        fb.add("post_id", id);
        fb.add("user_id", sp.getString("user_id", "0") + "");
        if (num == 18) {
            fb.add("title", mList.get(pos).title + "");
            fb.add("content", report.getText().toString().trim() + "");
        }

        if (num == 16) {
            fb.add("title", mList.get(pos).title + "");
            fb.add("content", edit.getText().toString().trim() + "");
        }

        // Returns null for any exception, including network errors. Otherwise it returns the reply
        // body after it is unwrapped.
        RequestBody formBody = fb.build();
        String json = null;
        Response response;
        try {
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(webservice)
                    .post(formBody)
                    .build();
            response = client.newCall(request).execute();
            json = response.body().string();
            if (json != null)
                json = convertStandardJSONString(json);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unwraps objects sent as quoted strings. For example
     * "a":"{"b":1}" becomes "a":{"b":1}.
     */
    public String convertStandardJSONString(String data_json) {
        // The replacements after the helper call are plain text replacements. They act on every "{
        // and }" in the reply, including any inside string values.
        data_json = MultiPlatformHelper.unquote_objects(data_json);
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    @Override
    public Filter getFilter() {

        // Created once and reused, so repeated searches share one Filter and its request queue.
        if (filter == null) {
            filter = new NewsFilter();
        }
        return filter;
    }

    public void resetData() {
        // After this, mList and orginalList are the same object again, so later changes to an item
        // show in both.
        mList = orginalList;
        notifyDataSetChanged();
    }

    private class NewsFilter extends Filter {


        /**
         * Runs on a worker thread. It searches the full list, so each search starts from all
         * items; the shown list changes only in publishResults. A null or blank constraint returns
         * the full list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // This local hides the field, so the search always covers the full list, not what is
            // shown now.
            LinkedList<MusicObject> mList = orginalList;
            if (constraint == null || constraint.toString().trim().length() == 0) {
                results.values = orginalList;
                results.count = orginalList.size();
            } else {
                LinkedList<MusicObject> nList = new LinkedList<MusicObject>();
                // Only the blank check trims the query. Example: " love" keeps its leading space
                // and does not match "Endless Love", while "LOVE" becomes "love" and does.
                String query = constraint.toString().toLowerCase();

                for (int i = 0; i < mList.size(); i++)
                    if (mList.get(i).title.toLowerCase().contains(query) || mList.get(i).title.toLowerCase().contains(query))
                        nList.add(mList.get(i));


                results.values = nList;
                results.count = nList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread and replaces only mList. orginalList is left as it was, so a
            // later search or resetData still sees every item.
            mList = (LinkedList<MusicObject>) results.values;
            notifyDataSetChanged();
        }
    }


    /**
     * Sends one like or unlike request for the item at pos. It shows a spinner on that row while
     * the request runs, then either undoes the early count change or flips the liked flag.
     */
    public class like_asynctask extends AsyncTask<Boolean, Boolean, Boolean> {
        int num;
        TextView tv;
        int error = 0;
        int pos = 0;
        // The list that pos indexes, as shown when the row was tapped; a filter may swap mList.
        LinkedList<MusicObject> mList = StageSingAdapter.this.mList;

        public like_asynctask(TextView v, int num, int pos) {
            this.tv = v;
            this.num = num;
            this.pos = pos;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Runs on a worker thread. The item is read from the list copied when the task was
            // created.
            String temp = jsonPostRequest(num, mList.get(pos).id, pos);
            if (temp == null) {
                error = 1;
                return false;
            }
            // Succeeds only when the reply is a JSON array and no element has "result" equal to
            // "false". An empty array "[]" also counts as success. The error codes are 1 for no
            // reply or a blank reply, 2 for a refusal and 4 for JSON that cannot be parsed.
            if (temp != null && !temp.trim().equals("")) {
                try {
                    JSONArray jArray = new JSONArray(temp);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        // getString throws if an element has no "result" key; that ends up as
                        // error 4.
                        if (json_data.getString("result").trim().equals("false")) {
                            error = 2;
                            return false;
                        }

                    }
                } catch (JSONException e) {
                    error = 4;
                    return false;
                }

            } else {
                error = 1;
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. The redraw swaps this row's like icon
            // for the spinner.
            mList.get(pos).is_like_loading = true;

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mList.get(pos).is_like_loading = false;

            // On failure, undoes the change made in onSingleClick. Example: "7" liked became 6,
            // and 40 adds one back to give 7. An unlike tapped at 0 stayed 0, so a failure gives
            // 1.
            if (!result) {
                int temp = 0;
                try {
                    temp = Integer.valueOf(mList.get(pos).music_like_counter.trim());
                } catch (Exception e) {

                }
                if (num == 40)
                    temp++;
                if (num == 12) {
                    temp--;
                    if (temp < 0)
                        temp = 0;
                }

                tv.setText(temp + "");
                mList.get(pos).music_like_counter = temp + "";
            } else {
                // On success, flips the flag. getView uses it for the icon, and the next tap uses
                // it to pick 40 or 12.
                if (mList.get(pos).liked.trim().contains("1"))
                    mList.get(pos).liked = "0";
                else
                    mList.get(pos).liked = "1";
            }
            adapter.notifyDataSetChanged();
        }
    }

}
