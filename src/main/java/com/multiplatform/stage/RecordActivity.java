/*
 * Plays the song and records the microphone at the same time, then mixes the two into one MP3 for
 * ShareActivity. A non-null player marks a take in progress: the record button, the song's end and
 * onPause all branch on it. The volatile recording flag is shared with a background thread that
 * writes mic.wav, and stop_record must stop and join that thread before the file is read.
 * mix_asynctask then decodes the song with JLayer, mixes it with the voice, and hands temp.wav to
 * ConvertMusic.
 */
package com.multiplatform.stage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.helper.LyricsSplitter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.helper.WavFile;
import com.multiplatform.jniconverter.ConvertMusic;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The recording screen that RecordSettingActivity opens. The record button plays Stage/<id>.mp3
 * (only one that carries its licence tag) while it records the microphone into mic.wav and shows
 * the .lmp lyric line of the moment; pressing it again, or the song's end, finishes the take:
 * voice and song are mixed into temp.wav, encoded to final.mp3, and ShareActivity opens.
 */
public class RecordActivity extends AppCompatActivity {

    Context ctx;
    public Tracker mTracker;
    SharedPreferences sp;

    /**
     * The song id (untrimmed; "vocal_remove" for a track made in StageMakeMusicActivity), and the
     * strings ShareActivity reads later.
     */
    String id = "";
    String singer_name = "";
    String name = "";
    String image = "";
    String cat = "";
    /**
     * Read from the intent with a default of true; when false, the lyric view is hidden, but the
     * lyrics are still read and updated.
     */
    boolean option_lyric = true;
    /**
     * opt0..opt9: true when that option's switch was on in RecordSettingActivity.
     */
    boolean[] opt = new boolean[10];

    TextView record_title_tv, lyric_tv;
    Button record_btn;
    MediaPlayer player;
    AudioRecord recorder;
    Thread record_thread;
    /**
     * Written on the UI thread and read by record_thread's loop; volatile so the loop sees the
     * change that stop_record makes.
     */
    volatile boolean recording = false;
    /**
     * Used both for AudioRecord and for the mic.wav header; the mix reads the rate back from the
     * file rather than from this field.
     */
    int mic_rate = 44100;
    /**
     * Parallel lists: index k of lyric_times is the start in milliseconds of lyric_texts[k], in
     * file order.
     */
    ArrayList<Integer> lyric_times = new ArrayList<Integer>();
    ArrayList<String> lyric_texts = new ArrayList<String>();
    /**
     * Created during construction on the main thread, so lyric_updater runs there and can touch
     * lyric_tv.
     */
    Handler lyric_handler = new Handler();
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.record_layout);

        sp = getSharedPreferences("init", MODE_PRIVATE);

        AppDef application = (AppDef) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setSessionTimeout(300);
        mTracker.enableAutoActivityTracking(true);

        id = string_extra("id");
        singer_name = string_extra("singer_name");
        name = string_extra("name");
        image = string_extra("image");
        cat = string_extra("cat");
        option_lyric = getIntent().getBooleanExtra("option_lyric", true);
        // Extras opt0 to opt9 default to false and are passed on unchanged to ShareActivity in
        // onPostExecute.
        for (int n = 0; n < opt.length; n++) {
            opt[n] = getIntent().getBooleanExtra("opt" + n, false);
        }

        record_title_tv = (TextView) findViewById(R.id.record_title_tv);
        record_title_tv.setText(name);
        lyric_tv = (TextView) findViewById(R.id.lyric_tv);
        lyric_tv.setVisibility(option_lyric ? View.VISIBLE : View.GONE);
        record_btn = (Button) findViewById(R.id.record_btn);
        loading = new ProgressDialog(ctx);
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.process_music));

        // The song must carry the tag that Stage's download (or make music) wrote into it.
        if (!MultiPlatformHelper.check_mp3_licence(get_name("music"), id)) {
            Toast.makeText(ctx, getString(R.string.record_no_licence), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Shows the first lyric line, or the empty-lyric text, before playback starts.
        read_lyrics();
        show_lyric(0);
        record_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player, the press starts a take; during a take it finishes it.
                if (player == null) {
                    start_record();
                } else {
                    finish_record();
                }
            }
        });
    }

    /**
     * The working files, named as ShareActivity.get_name names them.
     */
    String get_name(String txt) {
        String path = getExternalFilesDir(null) + File.separator + "Stage" + File.separator;
        // Only the file names use the trimmed id; the id passed to ShareActivity stays untrimmed.
        // For example, id " 12 " gives Stage/12.mp3.
        if (txt.equals("music")) return path + id.trim() + ".mp3";
        if (txt.equals("lyric")) return path + id.trim() + ".lmp";
        if (txt.equals("mic")) return path + "mic.wav";
        if (txt.equals("temp")) return path + "temp.wav";
        // Any other key, "final" included, maps to final.mp3.
        return path + "final.mp3";
    }

    /**
     * Lines of the form [MM:SS:mmm]text; others are skipped. No file means no lyrics.
     */
    void read_lyrics() {
        // The third field is added as raw milliseconds: "[01:02:500]Hi" becomes 60000 + 2000 + 500
        // = 62500 ms, and "[00:00:5]" becomes 5 ms.
        Pattern line_pattern = Pattern.compile("\\[(\\d+):(\\d+):(\\d+)\\](.*)");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(get_name("lyric")), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = line_pattern.matcher(line.trim());
                if (m.matches()) {
                    // A number too large for an int throws NumberFormatException here, which ends
                    // reading; the lines already added are kept.
                    lyric_times.add(Integer.valueOf(m.group(1)) * 60000 + Integer.valueOf(m.group(2)) * 1000 + Integer.valueOf(m.group(3)));
                    lyric_texts.add(m.group(4).trim());
                }
            }
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the last line whose time has come at position ms (the first line before that).
     */
    void show_lyric(int position) {
        if (lyric_texts.isEmpty()) {
            lyric_tv.setText(getString(R.string.empty_lyric));
            return;
        }
        // Assumes the times ascend. With times {0, 5000, 9000} and position 6000, n moves to 1 and
        // stops before 9000. A position before the first time keeps n at 0.
        int n = 0;
        while (n + 1 < lyric_times.size() && lyric_times.get(n + 1) <= position) n++;
        lyric_tv.setText(LyricsSplitter.split(lyric_texts.get(n), lyric_tv.getTextSize()));
    }

    Runnable lyric_updater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 100 ms while a take runs; stop_record also removes any pending
            // post.
            if (player != null) {
                show_lyric(player.getCurrentPosition());
                lyric_handler.postDelayed(this, 100);
            }
        }
    };

    void start_record() {
        try {
            // prepare() is synchronous, so a missing or unreadable song throws into the catch
            // below before anything starts recording.
            player = new MediaPlayer();
            player.setDataSource(get_name("music"));
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The song's end follows the same path as a second button press.
                    finish_record();
                }
            });
            // The buffer is at least 4096 bytes, however small the reported minimum is.
            int size = Math.max(4096, AudioRecord.getMinBufferSize(mic_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mic_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            final WavFile mic = WavFile.create(new File(get_name("mic")), 1, mic_rate);
            // The thread keeps its own reference because stop_record later sets the recorder field
            // to null.
            final AudioRecord source = recorder;
            recording = true;
            record_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 2048 mono samples, about 46 ms at 44100 Hz, per read.
                    short[] buffer = new short[2048];
                    try {
                        // A read error (or a source that has run dry) ends the voice there.
                        while (recording) {
                            int n = source.read(buffer, 0, buffer.length);
                            if (n <= 0) break;
                            mic.write(buffer, n);
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            mic.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });
            // The voice thread starts before the song. The mix treats sample 0 of each file as the
            // same moment, so any gap between the two starts shifts the voice against the music.
            record_thread.start();
            player.start();
            record_btn.setText(getString(R.string.record_stop));
            lyric_handler.post(lyric_updater);
        } catch (Exception e) {
            // Releases whatever was created before the failure and sets player back to null, so
            // the next press starts a fresh take.
            stop_record();
            Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the song and the microphone; mic.wav is complete once this returns.
     */
    void stop_record() {
        // The order matters. Clearing the flag and calling recorder.stop() let the pending read
        // return; join() waits until mic.wav is closed; only then is the recorder released, so the
        // thread never reads from a released recorder.
        recording = false;
        lyric_handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
        }
        if (record_thread != null) {
            try {
                record_thread.join();
            } catch (InterruptedException e) {
            }
            record_thread = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        record_btn.setText(getString(R.string.record_start));
    }

    void finish_record() {
        // The guard ensures that a second trigger, such as a press and the song's end, stops the
        // take and starts one mix only once.
        if (player != null) {
            stop_record();
            new mix_asynctask().execute();
        }
    }

    /**
     * Mixes the voice over the song (as long as the voice lasts, at the song's sample rate, in
     * mono) into temp.wav and encodes that to final.mp3.
     */
    public class mix_asynctask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * The length of the mixed audio in milliseconds, passed to ShareActivity.
         */
        int total_time = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                WavFile mic = WavFile.read(new File(get_name("mic")));
                int[] rate = new int[1];
                short[] song = decode_mp3(get_name("music"), rate);
                // The voice length is converted to song samples and capped by the song's length.
                // For example, 441000 mono samples at 44100 Hz against a 48000 Hz song give 441000
                // * 48000 / 44100 = 480000 samples.
                int n = (int) Math.min(song.length, (long) mic.samples.length / mic.channels * rate[0] / mic.sample_rate);
                short[] mix = new short[n];
                for (int i = 0; i < n; i++) {
                    // Each song sample is halved and added to the voice sample from the same
                    // moment, taking the first channel. For example, at i = 48000 the mic index is
                    // 48000 * 44100 / 48000 = 44100.
                    int v = song[i] / 2 + mic.samples[(int) ((long) i * mic.sample_rate / rate[0]) * mic.channels];
                    // Clamps to the 16-bit range: 20000 / 2 + 30000 = 40000 becomes 32767.
                    mix[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                }
                WavFile temp = WavFile.create(new File(get_name("temp")), 1, rate[0]);
                temp.write(mix, n);
                temp.close();
                // For 480000 samples at 48000 Hz, 480000 * 1000 / 48000 = 10000 ms.
                total_time = (int) ((long) n * 1000 / rate[0]);
                ConvertMusic converter = new ConvertMusic();
                converter.setOnProgressListener(new ConvertMusic.ProgressListener() {
                    @Override
                    public void callback(int progress) {
                        publishProgress(progress);
                    }
                });
                // An empty mix counts as a failure, even though temp.wav has been written.
                return n > 0 && converter.WavTOMp3(get_name("temp"), get_name("final"), rate[0]);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Keeps the button from starting a new take while the mix runs.
            record_btn.setEnabled(false);
            loading.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            loading.setMessage(getString(R.string.process_music) + " " + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loading.dismiss();
            record_btn.setEnabled(true);
            // On failure the screen stays open, and a new take overwrites the working files.
            if (!result) {
                Toast.makeText(ctx, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(ctx, ShareActivity.class);
            i.putExtra("total_time", total_time);
            i.putExtra("id", id);
            i.putExtra("singer_name", singer_name);
            i.putExtra("name", name);
            i.putExtra("cat", cat);
            i.putExtra("image", image);
            for (int n = 0; n < opt.length; n++) {
                i.putExtra("opt" + n, opt[n]);
            }
            startActivity(i);
            finish();
        }
    }

    /**
     * Decodes an MP3 file to mono samples; rate[0] receives its sample rate.
     */
    static short[] decode_mp3(String path, int[] rate) throws Exception {
        Bitstream in = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
        Decoder decoder = new Decoder();
        // The output starts at 65536 samples and doubles whenever it fills.
        short[] out = new short[1 << 16];
        int length = 0;
        try {
            Header header;
            while ((header = in.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, in);
                int channels = frame.getChannelCount();
                short[] b = frame.getBuffer();
                // Each frame overwrites this value, so the result is the last frame's rate; with
                // no frames, the caller's value stays.
                rate[0] = frame.getSampleFrequency();
                for (int i = 0; i + channels <= frame.getBufferLength(); i += channels) {
                    if (length == out.length) out = Arrays.copyOf(out, length * 2);
                    // The stereo average is computed in int, so the sum cannot overflow before the
                    // division.
                    out[length++] = channels == 2 ? (short) ((b[i] + b[i + 1]) / 2) : b[i];
                }
                // Ends the current frame before the next readFrame.
                in.closeFrame();
            }
        } finally {
            in.close();
        }
        // Trims the buffer to the samples actually decoded.
        return Arrays.copyOf(out, length);
    }

    /**
     * A missing string extra becomes "", since ShareActivity later needs non-null id and name.
     */
    String string_extra(String key) {
        String s = getIntent().getStringExtra(key);
        return s == null ? "" : s;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops an unfinished take.
        if (player != null) {
            stop_record();
        }
    }

    @Override
    protected void onResume() {
        sp = getSharedPreferences("init", MODE_PRIVATE);
        // The "wake" preference, true by default, keeps the screen on while this screen is shown.
        if (sp.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
