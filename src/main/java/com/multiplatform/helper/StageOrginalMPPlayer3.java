/*
 * Streams one audio URL at a time through a MediaPlayer and keeps the Activity's play, pause and
 * stop buttons, a circular progress bar and the playing list row in step with it. Button clicks
 * call start, play_pause or stop. start tears down any old player, and after a 100 ms delay
 * through start_handler, real_start builds a new one and prepares it asynchronously. Three shared
 * flags drive the flow: active means a track is wanted, playing means sound is wanted, and prepare
 * is false only while prepareAsync is pending. While prepare is false, start and stop retry every
 * 100 ms instead of touching the player.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.models.RemixObject;
import com.multiplatform.stage.R;

import java.util.LinkedList;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class StageOrginalMPPlayer3 {

    /**
     * Set by start and cleared only by stop, so the session outlives a pause or the end of a track
     * and the play button resumes it instead of rebuilding the player.
     */
    boolean active = false;
    /**
     * False only between prepareAsync and onPrepared or onError.
     */
    boolean prepare = true;
    /**
     * Whether sound is wanted. play_pause toggles it even before preparation ends, and onPrepared
     * reads it to decide whether to begin playback.
     */
    boolean playing = false;
    MediaPlayer player;
    /**
     * Carries the one-second progress ticks. stop clears it, and so does a resume before it starts
     * a new chain.
     */
    private final Handler handler = new Handler();
    boolean running = false;
    /**
     * True while the user drags the bar, so the progress loop does not move the thumb under the
     * finger.
     */
    boolean is_changing = false;
    /**
     * Index into mlist of the row being played; start, stop and onCompletion use it to set or
     * clear that row's is_loading.
     */
    public int pos = 0;

    /**
     * Cached in onPrepared and used as the divisor for the bar percentage.
     */
    private long mediaFileLengthInMilliseconds;

    ImageView icon_play, icon_pause, icon_stop, icon_next, icon_prv;
    public String link;
    public String id;
    Context ctx;
    CircularSeekBar pb;
    public BaseAdapter adapter;
    public LinkedList<RemixObject> mlist;
    public long progress, total, current;

    /**
     * ctx must be an Activity, because the buttons are looked up in its layout and start later
     * finds the title views there. The next and previous buttons are fetched but get no listener
     * here.
     */
    public StageOrginalMPPlayer3(CircularSeekBar progressbar, Context ctx) {


        this.icon_play = (ImageView) ((Activity) ctx).findViewById(R.id.play_btn);
        this.icon_pause = (ImageView) ((Activity) ctx).findViewById(R.id.pause_btn);
        this.icon_stop = (ImageView) ((Activity) ctx).findViewById(R.id.stop_btn);
        this.icon_next = (ImageView) ((Activity) ctx).findViewById(R.id.next_btn);
        this.icon_prv = (ImageView) ((Activity) ctx).findViewById(R.id.prv_btn);
        this.ctx = ctx;
        this.pb = progressbar;

        progress = 0;
        link = "";
        id = "";

        if (pb != null) {
            pb.setMax(100);
            pb.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {

                }

                @Override
                public void onStopTrackingTouch(CircularSeekBar seekBar) {
                    // The drag is over, so the progress loop may write to the bar again.
                    is_changing = false;
                    if (player != null) {
                        // Maps the bar's 0 to 100 scale to milliseconds: at 40 on a 250000 ms
                        // track, 40 * 250000 / 100 gives 100000 ms. A release at 100 equals the
                        // duration and is not sought.
                        double go_time = seekBar.getProgress() * player.getDuration() / 100.0F;
                        if (go_time < player.getDuration()) {
                            player.seekTo((int) go_time);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(CircularSeekBar seekBar) {
                    is_changing = true;
                }
            });
        }
        if (icon_play != null) {
            icon_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank link means nothing has been loaded yet, so the play, pause and stop
                    // buttons all do nothing.
                    if (!link.trim().equals("")) {
                        // With no session, do a full start with the stored id, link and pos. A
                        // paused or finished session is resumed on the existing player instead.
                        if (!active) {
                            start(id, link, pos);
                        } else if (!playing) {
                            play_pause();
                        }
                    }
                }
            });
        }
        if (icon_pause != null) {
            icon_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!link.trim().equals("")) {

                        if (active) {
                            // Only a playing session is paused. A second press is ignored so
                            // play_pause cannot toggle it back on.
                            if (playing) play_pause();
                        }
                    }
                }
            });
        }
        if (icon_stop != null) {
            icon_stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!link.trim().equals("")) {

                        stop();
                    }
                }
            });
        }
    }

    /**
     * Icon states change only when the play, pause and stop buttons all exist.
     */
    public void active_play() {
        if (icon_pause != null && icon_play != null && icon_stop != null) {
            icon_play.setImageResource(R.drawable.play_active);
            icon_pause.setImageResource(R.drawable.pause_deactive);
            icon_stop.setImageResource(R.drawable.stop_deactive);
        }
    }

    public void active_pause() {
        if (icon_pause != null && icon_play != null && icon_stop != null) {
            icon_play.setImageResource(R.drawable.play_deactive);
            icon_pause.setImageResource(R.drawable.pause_active);
            icon_stop.setImageResource(R.drawable.stop_deactive);
        }
    }

    public void active_stop() {
        if (icon_pause != null && icon_play != null && icon_stop != null) {
            icon_play.setImageResource(R.drawable.play_deactive);
            icon_pause.setImageResource(R.drawable.pause_deactive);
            icon_stop.setImageResource(R.drawable.stop_active);
        }
    }

    /**
     * link must be non-null because replace is called on it.
     */
    public void start(String id, String link, int pos) {
        this.pos = pos;
        if (mlist != null && pos < mlist.size()) {
            // A reload may have shortened mlist since pos was taken, hence the size check.
            if (((TextView) ((Activity) ctx).findViewById(R.id.user_name)) != null)
                ((TextView) ((Activity) ctx).findViewById(R.id.user_name)).setText(mlist.get(pos).user_name);
            if (((TextView) ((Activity) ctx).findViewById(R.id.music_name)) != null)
                ((TextView) ((Activity) ctx).findViewById(R.id.music_name)).setText(mlist.get(pos).music_orginal_name);
            mlist.get(pos).is_loading = true;

        }
        // Redraws the list so the row shows its is_loading state.
        if (adapter != null) adapter.notifyDataSetChanged();
        active_play();
        // Only spaces are escaped, so "my song.mp3" becomes "my%20song.mp3" and other characters
        // pass through unchanged.
        this.link = link.replace(" ", "%20");
        this.id = id;
        if (pb != null) pb.setProgress(0);

        if (player != null) {
            // A player cannot be released while its prepareAsync is pending. The start is retried
            // every 100 ms until onPrepared sets prepare, and a retry runs only if active is still
            // true: this start sets it, so a stop pending meanwhile does not drop the start.
            if (!prepare) {
                active = true;
                prepare_handler.sendEmptyMessageDelayed(0, 100);
                return;
            } else {
                if (player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            }
        }
        playing = true;
        active = true;
        // Cancels a real_start still pending from an earlier call, so rapid repeated starts build
        // only one player.
        start_handler.removeCallbacksAndMessages(null);
        start_handler.sendEmptyMessageDelayed(0, 100);
    }

    Handler start_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            real_start();
        }
    };

    /**
     * Runs from start_handler and always makes a fresh player. The listeners are attached before
     * setDataSource so no callback is missed.
     */
    public void real_start() {
        player = new MediaPlayer();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The session stays active. Rewinding to 0 lets the next play press resume
                    // from the beginning through play_pause.
                    active_stop();
                    if (mlist != null && pos < mlist.size()) mlist.get(pos).is_loading = false;
                    if (adapter != null) adapter.notifyDataSetChanged();
                    player.seekTo(0);
                    if (pb != null) pb.setProgress(0);
                    playing = false;
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("sqrewrrfdfokvlkmfeklm", what + "       " + extra);
                    // An error ends a pending preparation too, so the player may be released.
                    // Returning false makes MediaPlayer call the completion listener after an
                    // error.
                    prepare = true;
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation has ended, so the player may now be released.
                    prepare = true;
                    // A stop that came during preparation cleared active, so stop now releases the
                    // player at once.
                    if (active) {
                        // A pause pressed during preparation cleared playing, so the track waits
                        // prepared and paused for the play button.
                        if (playing) mp.start();
                        mediaFileLengthInMilliseconds = player.getDuration();
                        primarySeekBarProgressUpdater();
                    } else {
                        stop();
                    }
                }
            });
            player.setDataSource(link);
            if (pb != null) pb.setProgress(0);
            // If setDataSource throws, prepare stays true and the catch below stops and releases
            // this player without waiting, so the buttons show it stopped.
            prepare = false;
            player.prepareAsync();

        } catch (Exception e) {
            prepare = true;
            stop();
        }
    }

    /**
     * Works with no player too: it then only resets the row, the icons and the flags.
     */
    public void stop() {
        if (mlist != null && pos < mlist.size()) mlist.get(pos).is_loading = false;
        if (adapter != null) adapter.notifyDataSetChanged();
        active_stop();
        playing = false;
        active = false;
        if (player != null) {
            if (prepare) {
                if (player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            } else {
                // The player cannot be released yet. stop_handler calls stop again in 100 ms
                // unless a start has reactivated the session.
                stop_handler.sendEmptyMessageDelayed(0, 100);
            }
        }
        // Ends the progress ticks.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // Drops a pending real_start, so a stop right after start keeps a new player from being
        // built.
        start_handler.removeCallbacksAndMessages(null);
        running = false;
    }

    Handler prepare_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A stop in between cleared active and drops this retry.
            if (active) {
                start(id, link, pos);
            }
        }
    };
    Handler stop_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A start in between sets active, so this deferred release is skipped and that start's
            // own retry takes over.
            if (!active) {
                stop();
            }
        }
    };

    public void play_pause() {
        // With a ready player, act on it. While preparing or with no player, only the icons
        // change, and onPrepared later applies the toggled flag.
        if (prepare && player != null) {
            if (playing) {
                player.pause();
                active_pause();
            } else {
                // Clears the old ticks so a resume does not run a second progress chain.
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                player.start();
                primarySeekBarProgressUpdater();
                active_play();
            }
        } else {
            if (playing) active_pause();
            else active_play();
        }

        // Toggled in every branch, including the one that only changes icons.
        playing = playing ? false : true;
    }

    /**
     * The percentage is position / duration * 100, so 30000 of 120000 ms shows 25. The loop
     * reschedules itself every 1000 ms while playing and ends on its own once the player pauses or
     * finishes.
     */
    private void primarySeekBarProgressUpdater() {
        if (player != null) {
            if (pb != null && !is_changing)
                pb.setProgress((int) (((float) player.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
            if (player != null && player.isPlaying()) {
                Runnable notification = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
    }

}
