/*
 * Drives the recording features end to end under Robolectric. A downloaded song is refused without
 * its licence tag; once tagged, it is recorded over a microphone fed from a WAV into final.mp3,
 * which is handed to ShareActivity. Other tests save, share and publish that take, list saved
 * songs in my files, and run make music's voice removal, which must be paid for in points first.
 * The media the screens consume is built here: WAV files written byte by byte, songs and lyrics
 * copied into the Stage folder, and takes encoded by the native converter. The @Before step sets
 * the length of played media and creates the folder all of this writes into.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.jniconverter.ConvertMusic;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Record, share and publish, my files, make music and the native encoders behind them. */
public class RecordTest extends StageTestBase {
    /**
     * The app's Stage folder under its external files dir, where song() and finalMp3() place files
     * and where the recording screen leaves final.mp3; it is set again before each test.
     */
    File stage;

    /**
     * mkdirs() runs before any Files.copy into the folder, which would fail on a missing parent;
     * it does nothing when the folder already exists.
     */
    @Before
    public void media() {
        // Every file the app plays lasts 6 s for the stand-in MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        stage = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Stage");
        stage.mkdirs();
    }

    /** A WAV of ms of sine tones (one frequency a channel; 0 = silence), format tag 1 (PCM) or 3 (float). */
    static File wav(File f, int rate, int tag, int ms, double... hz) throws Exception {
        // n is samples per channel: 44100 Hz for 1000 ms gives 44100. PCM (tag 1) uses 16-bit
        // samples, any other tag 32-bit floats.
        int ch = hz.length, n = rate * ms / 1000, bits = tag == 1 ? 16 : 32;
        // 44 header bytes plus n frames of ch samples each; 1 s of mono 16-bit audio at 44100 Hz
        // is 44 + 88200 = 88244 bytes, and stereo doubles the data part.
        ByteBuffer b = ByteBuffer.allocate(44 + n * ch * bits / 8).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte header: the RIFF size is the file length less 8, the fmt chunk is 16
        // bytes, the byte rate is rate*ch*bits/8 (88200 for mono 16-bit at 44100 Hz), the block
        // align is ch*bits/8 (2), and the data chunk size follows.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) tag)
                .putShort((short) ch).putInt(rate).putInt(rate * ch * bits / 8).putShort((short) (ch * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(n * ch * bits / 8);
        // Frames are interleaved, one value per channel in the order of hz, so wav(..., 440, 550)
        // puts 440 Hz in the first channel and 550 Hz in the second.
        for (int i = 0; i < n; i++) {
            for (double h : hz) {
                // An amplitude of 0.4 stays below full scale (a 16-bit peak of about 13106); a
                // frequency of 0 gives sin(0) = 0 on every sample, which is silence.
                double v = 0.4 * Math.sin(2 * Math.PI * h * i / rate);
                if (tag == 1) b.putShort((short) (v * 32767)); else b.putFloat((float) v);
            }
        }
        // The buffer was sized exactly and filled completely, so its backing array is the whole
        // file with no trailing bytes.
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** The microphone hands out the PCM of the WAV, then nothing more. */
    static void micFrom(File wav) throws Exception {
        // Little-endian, so getShort() reads the WAV's 16-bit samples in their stored order.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 44-byte header that wav() writes. The reader relies on that layout and on
        // 16-bit PCM, since it reads shorts.
        pcm.position(44);
        // One provider serves every AudioRecord, and all of them share this buffer's position, so
        // a later recording in the same test continues where the previous one stopped.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                // Hands out no more than was asked for and no more than is left, and returns 0 on
                // every read once the buffer is drained. A 2000 ms mono WAV at 44100 Hz yields
                // 88200 samples in total.
                int n = Math.min(size, pcm.remaining() / 2);
                for (int i = 0; i < n; i++) data[off + i] = pcm.getShort();
                return n;
            }
        });
    }

    /** A song as the download leaves it: Stage/<id>.mp3 with its lyrics. */
    File song(String id, boolean licensed) throws Exception {
        // Copies the server's high-quality MP3 for the id. REPLACE_EXISTING lets a test place the
        // same song twice, as the record test does to add the licence.
        File mp3 = new File(stage, id + ".mp3");
        Files.copy(new File(BASE, "stubs/server/media/song" + id + "_high.mp3").toPath(), mp3.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The .lmp file with the same id is placed beside the MP3, the way a download leaves it.
        Files.copy(new File(BASE, "stubs/server/media/song" + id + ".lmp").toPath(), new File(stage, id + ".lmp").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // set_licence tags the copied file with the id; the first half of the record test shows
        // that the recording screen refuses a song without this tag.
        if (licensed) MultiPlatformHelper.set_licence(mp3.getPath(), id);
        return mp3;
    }

    static Intent shareIntent() {
        // total_time 2000 matches a 2 s take. The bracketed suffix in the name shows up below as
        // the difference between the saved title and the shared text.
        return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("total_time", 2000)
                .putExtra("id", "1").putExtra("singer_name", "Roya").putExtra("name", "Morning Light (live)")
                .putExtra("cat", "Pop").putExtra("image", "");
    }

    /** final.mp3 as RecordActivity leaves it, encoded by the native library. */
    File finalMp3() throws Exception {
        // Writes a 1 s, 440 Hz mono PCM WAV to temp.wav in Stage and asserts that WavTOMp3 reports
        // success encoding it at 44100 Hz into final.mp3.
        File fin = new File(stage, "final.mp3");
        assertTrue(new ConvertMusic().WavTOMp3(wav(new File(stage, "temp.wav"), 44100, 1, 1000, 440).getPath(), fin.getPath(), 44100));
        return fin;
    }

    @Test
    public void recordOverADownloadedSongOpensShare() throws Exception {
        // The song is placed without the licence first, so the first RecordActivity built from the
        // intent must refuse it.
        song("1", false);
        // As the download screen opens the options screen, whose start opens the recording.
        RecordSettingActivity setting = start(RecordSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RecordSettingActivity.class).putExtra("id", "1").putExtra("singer_name", "Sara Nik")
                .putExtra("name", "Morning Light").putExtra("cat", "Pop").putExtra("image", "img1"));
        // The start button is clicked only once it is enabled.
        waitUntil(() -> setting.start.isEnabled());
        setting.start.performClick();
        // The same intent is used twice below, once for each attempt at recording.
        Intent in = nextStarted(setting);
        // A song without Stage's licence tag is not sung.
        RecordActivity refused = start(RecordActivity.class, in);
        // The refusal shows as the activity finishing itself straight away and toasting
        // record_no_licence.
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(R.string.record_no_licence), ShadowToast.getTextOfLatestToast());

        // Copying again with the licence replaces the unlicensed file in place, and the same
        // intent is reused.
        song("1", true);
        // The microphone now delivers 2 s of a 330 Hz tone, which sets the take's length checked
        // at the end.
        micFrom(wav(File.createTempFile("voice", ".wav"), 44100, 1, 2000, 330));
        RecordActivity rec = start(RecordActivity.class, in);
        TextView lyric = rec.findViewById(R.id.lyric_tv);
        // Before recording, the first lyric line is shown. Line breaks become spaces so that only
        // the words are compared.
        assertEquals("Morning light on the window", lyric.getText().toString().replace('\n', ' '));
        rec.findViewById(R.id.record_btn).performClick();
        // Two and a half seconds of idle time run past the 2 s of microphone input; by then the
        // lyric has moved on to the next line.
        idle(2500);
        assertEquals("Wake up and sing with me", lyric.getText().toString().replace('\n', ' '));

        // The song ends: voice and song are mixed and encoded, and ShareActivity gets the take.
        Intent share = nextStarted(rec);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("1", share.getStringExtra("id"));
        assertEquals("Morning Light", share.getStringExtra("name"));
        assertEquals("img1", share.getStringExtra("image"));
        assertTrue(share.getBooleanExtra("opt0", false));
        assertEquals(2000, share.getIntExtra("total_time", 0));
        // The encoded take is read back: 44100 Hz and 2000 ms within 100 ms, which is the length
        // of the microphone input, not the 6 s of the song.
        Mp3File fin = new Mp3File(new File(stage, "final.mp3"));
        assertEquals(44100, fin.getSampleRate());
        assertEquals(2000, fin.getLengthInMilliseconds(), 100);
        assertTrue(rec.isFinishing());
    }

    @Test
    public void shareSavesSharesAndPublishes() throws Exception {
        String me = newUser("09120000031", "Dina");
        loginAs(me, "Dina");
        // ShareActivity is expected to be playing the take half a second after it starts, so
        // final.mp3 is created first.
        File fin = finalMp3();
        ShareActivity share = start(ShareActivity.class, shareIntent());
        idle(500);
        assertTrue(share.player.isPlaying());

        // A save that can't copy the take says so, and can be tried again.
        Files.move(fin.toPath(), new File(stage, "away.mp3").toPath());
        share.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> share.getString(R.string.programm_error).equals(ShadowToast.getTextOfLatestToast()));
        Files.move(new File(stage, "away.mp3").toPath(), fin.toPath());
        share.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> share.getString(R.string.save_in_my_music).equals(ShadowToast.getTextOfLatestToast()));
        // Only one file is there after two saves, so the failed attempt left nothing behind in
        // StageMusic.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "StageMusic").listFiles();
        assertEquals(1, saved.length);
        // The saved ID3 title is the singer, a dash, and the name with its bracketed suffix
        // dropped; the space before the bracket stays.
        assertEquals("Roya - Morning Light ", new MyID3().read(saved[0]).getSimplified().getSongTitle());

        share.findViewById(R.id.share_out_btn).performClick();
        // Sharing out starts a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + fin.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Listen to the song by \"Roya\" called \"Morning Light (live)\" sung by \"Dina\" on Stage.\n\n"
                + share.getString(R.string.stage_link), send.getStringExtra(Intent.EXTRA_TEXT));

        ((TextView) share.findViewById(R.id.content_et)).setText("My first morning song");
        share.findViewById(R.id.share_btn).performClick();
        // The share button starts UploadActivity. The test builds it from that same intent and
        // lets it run until it finishes.
        Intent upload = shadowOf(share).getNextStartedActivity();
        UploadActivity up = start(UploadActivity.class, upload);
        waitUntil(up::isFinishing);
        // The result code is 0 for this upload; the next test shows 4 for one the server refuses.
        assertEquals(0, shadowOf(up).getResultIntent().getIntExtra("code", -1));
        // Passing UploadActivity's result back to ShareActivity sends the user home and counts the
        // share.
        shadowOf(share).receiveResult(upload, Activity.RESULT_OK, shadowOf(up).getResultIntent());
        assertEquals(StageHomeActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs().getInt("share_count", 0));

        // num 14 with post_id 0 returns the first page of posts, and its first entry must be this
        // post.
        JSONObject post = new JSONArray(api("num", "14", "user_id", me, "post_id", "0")).getJSONObject(0)
                .getJSONArray("posts").getJSONObject(0);
        assertEquals("My first morning song", post.getString("content"));
        assertEquals(me, post.getString("user_id"));
        // num 7 for the user's own id must list the same post first.
        JSONObject mine = new JSONArray(api("num", "7", "user_id", me, "user_id_cr", me, "post_id", "0")).getJSONObject(0)
                .getJSONArray("singer").getJSONObject(0);
        assertEquals(post.getString("post_id"), mine.getString("post_id"));
        // Downloading the published link and comparing the bytes shows the take reached the server
        // unchanged.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(post.getString("user_music_link")).build())
                .execute().body().bytes();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(fin.toPath()), served));
    }

    @Test
    public void publishingIsRefusedForShortTextDailyLimitAndServer() throws Exception {
        // User 777 is logged in only locally; the server has no such account, which matters for
        // the last step.
        loginAs("777", "Nobody");
        finalMp3();
        ShareActivity share = start(ShareActivity.class, shareIntent());
        TextView content = share.findViewById(R.id.content_et);
        // This text padded with spaces is refused as too short, and no screen starts.
        content.setText("  too short   ");
        share.findViewById(R.id.share_btn).performClick();
        assertEquals(share.getString(R.string.music_desc_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());

        // Uses the same yyyyMMdd form as share_date, so the stored count applies to today. With 3
        // shares counted for today, the share is refused with share_permission.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        prefs().edit().putString("share_date", today).putInt("share_count", 3).commit();
        content.setText("A long enough description");
        share.findViewById(R.id.share_btn).performClick();
        assertEquals(share.getString(R.string.share_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());

        // The stand-in knows no user 777: it refuses the upload, which comes back as code 4.
        prefs().edit().putInt("share_count", 2).commit();
        share.findViewById(R.id.share_btn).performClick();
        Intent upload = shadowOf(share).getNextStartedActivity();
        UploadActivity up = start(UploadActivity.class, upload);
        waitUntil(up::isFinishing);
        assertEquals(4, shadowOf(up).getResultIntent().getIntExtra("code", -1));
        shadowOf(share).receiveResult(upload, Activity.RESULT_OK, shadowOf(up).getResultIntent());
        // A failed upload leaves ShareActivity open and share_count unchanged.
        assertFalse(share.isFinishing());
        assertEquals(2, prefs().getInt("share_count", 0));
    }

    @Test
    public void myFilesListsSavedSongsByTitle() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "StageMusic");
        dir.mkdirs();
        // The file name differs from the title; the list below shows what the ID3 tag says.
        File take = new File(dir, "2024.05.01.mp3");
        Files.copy(finalMp3().toPath(), take.toPath());
        MusicMetadata meta = new MusicMetadata("x");
        meta.setSongTitle("Roya - Morning Light");
        // Rewrites the tag with only a song title set.
        new MyID3().update(take, new MyID3().read(take), meta);
        // A .bak copy in the same folder must not be listed, hence exactly one row below.
        Files.copy(take.toPath(), new File(dir, "old.mp3.bak").toPath());

        MyFileActivity files = start(MyFileActivity.class);
        ListView list = files.findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row loads it into the player. Its title is split at the hyphen, and each
        // half keeps the space next to it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(500);
        assertEquals("Roya ", files.music_name.getText().toString());
        assertEquals(" Morning Light", files.user_name.getText().toString());
        // A fresh row view supplies the share icon; its chooser carries the saved file's own URI.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_img).performClick();
        Intent send = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + take.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Make music for a new user, its offer loaded. */
    static StageMakeMusicActivity makeMusic(String mobile) throws Exception {
        // Creates a new account for the given mobile and logs it in before make music starts.
        loginAs(newUser(mobile, "Dara"), "Dara");
        StageMakeMusicActivity make = start(StageMakeMusicActivity.class);
        // Visibility 0 is View.VISIBLE. The offer has loaded once the pay button shows and has
        // text.
        waitUntil(() -> make.pay_btn.getVisibility() == 0 && make.pay_btn.getText().length() > 0);
        return make;
    }

    /** Picks the file in the system's file picker that make music opens. */
    static void pick(StageMakeMusicActivity make, File file) {
        make.choose_btn.performClick();
        Intent pick = shadowOf(make).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(make).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void makeMusicRemovesTheVoiceOfAPickedFile() throws Exception {
        startServer("{\"start_points\": 300}"); // the points a bought plan would give
        StageMakeMusicActivity make = makeMusic("09120000032");
        assertEquals("Unlock for 300 points", make.pay_btn.getText().toString());
        assertTrue(make.desc_tv.getText().toString().startsWith("Remove the vocals"));
        // 8 is View.GONE: the actions stay hidden until the feature is paid for.
        assertEquals(8, make.findViewById(R.id.action_cnt).getVisibility());
        make.pay_btn.performClick();
        // Paying out of the 300 start points makes the action controls appear.
        waitUntil(() -> make.findViewById(R.id.action_cnt).getVisibility() == 0);
        // Voice removal writes its output to this file.
        File mp3 = new File(stage, "vocal_remove.mp3");

        // A one-channel MP3 has no sides to cancel: it fails and leaves no file to sing over.
        pick(make, song("1", false));
        waitUntil(() -> make.getString(R.string.error_processing).equals(make.progress_tv.getText().toString()));
        assertFalse(make.file_ready);
        assertFalse(mp3.exists());

        // A stereo PCM WAV, 440 Hz in one channel and 550 Hz in the other and 1 s long, is
        // processed successfully.
        pick(make, wav(File.createTempFile("track", ".wav"), 44100, 1, 1000, 440, 550));
        waitUntil(() -> make.file_ready);
        // The output carries the licence tag under the id vocal_remove, the tag the recording
        // screen checks for.
        assertTrue(MultiPlatformHelper.check_mp3_licence(mp3.getPath(), "vocal_remove"));
        // Its length follows the 1 s input, within 100 ms.
        assertEquals(1000, new Mp3File(mp3).getLengthInMilliseconds(), 100);
        make.start_btn.performClick();
        Intent next = shadowOf(make).getNextStartedActivity();
        assertEquals(RecordSettingActivity.class.getName(), next.getComponent().getClassName());
        // Start passes vocal_remove as the song id to the options screen.
        assertEquals("vocal_remove", next.getStringExtra("id"));
    }

    @Test
    public void makeMusicIsRefusedUntilAPaidPurchase() throws Exception {
        // Default server settings; the assertion below expects a new user to start with 0 points.
        startServer(null);
        StageMakeMusicActivity make = makeMusic("09120000033");
        String me = prefs().getString("user_id", "");
        make.pay_btn.performClick();
        // With no points, pay opens PaymentActivity and toasts point_low, and the actions stay
        // hidden (8 is View.GONE).
        Intent pay = nextStarted(make);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(make.getString(R.string.point_low), ShadowToast.getTextOfLatestToast());
        assertEquals(8, make.findViewById(R.id.action_cnt).getVisibility());
        assertEquals(0, ChatTest.user(me).getInt("points"));

        // Buys the bronze plan with a purchase token, then tries the unlock again.
        buyPlan(pay, R.id.bronze_btn, "bazaar-token-33");
        make.pay_btn.performClick();
        waitUntil(() -> make.findViewById(R.id.action_cnt).getVisibility() == 0);
        // The balance left after the unlock is 200: the plan's credit less the 300 points the
        // unlock costs.
        assertEquals(500 - 300, ChatTest.user(me).getInt("points"));
    }
}
