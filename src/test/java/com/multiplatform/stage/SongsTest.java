/*
 * Robolectric tests that drive the song screens against a local HTTP server on port 8080, which
 * each test starts with JSON options through startServer or shuts down to force failures. The list
 * screen loads its songs through scrolling and pulls, and the helpers find rows by title in its
 * mlist, build fresh row views from its adapter, and turn each started intent (captured by
 * nextStarted) into the next activity. Setup has to come first: the server and login before the
 * list opens, knowPreviews before any preview plays, and serveDownloader before the mic button
 * asks for a download. Private fields such as player, prepare and background_task are read by
 * reflection through field.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.multiplatform.adapters.CoverAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/** The songs screens: browse, preview, like and likers, download to sing, recording options. */
public class SongsTest extends StageTestBase {
    /**
     * Preview URLs are built as this prefix plus "songN_low.mp3", so the strings registered in
     * knowPreviews must match the player's link exactly for the shadow player to find their media
     * info.
     */
    static final String MEDIA = "http://127.0.0.1:8080/files/media/";

    // ---------------------------------------------------------------- helpers

    /** Scrolls the song list down until a load has come back empty. */
    static void loadAll(StageSingsActivity1 a) throws Exception {
        // The condition scrolls 2000 px each time it is checked, which reaches the list's end and
        // asks for the next page. It stops only when no_more is set and no load is running, so the
        // last, empty load has also finished.
        waitUntil(() -> { a.listview.scrollListBy(2000); return a.no_more && !a.refreshing; });
    }

    static String titles(StageSingsActivity1 a) {
        StringBuilder sb = new StringBuilder();
        // The loop runs up to the adapter's count but reads titles from mlist. Each title gets a
        // trailing '|', so two songs give "A|B|" and an empty list gives "".
        for (int i = 0; i < a.adapter.getCount(); i++) sb.append(a.mlist.get(i).title).append('|');
        return sb.toString();
    }

    static int indexOf(StageSingsActivity1 a, String title) {
        // The first row with that title wins. A missing title throws with its name, so the test
        // fails here instead of passing -1 on to getView.
        for (int i = 0; i < a.mlist.size(); i++) if (a.mlist.get(i).title.equals(title)) return i;
        throw new AssertionError("no row " + title);
    }

    static View row(StageSingsActivity1 a, String title) {
        // A null convertView makes the adapter build a new view on every call, with its own
        // listeners bound to that row's item. Tests that watch a view must therefore click that
        // same view.
        return a.adapter.getView(indexOf(a, title), null, a.listview);
    }

    static StageSingsActivity1 songsFromHome() throws Exception {
        StageHomeActivity home = start(StageHomeActivity.class);
        home.findViewById(R.id.songs_btn).performClick();
        // The intent the home screen started is passed on, so the songs screen sees the same
        // extras it would get in the app. setup runs it through create, start and resume.
        StageSingsActivity1 a = Robolectric.buildActivity(StageSingsActivity1.class, nextStarted(home)).setup().get();
        loadAll(a);
        return a;
    }

    /** The texts a TextView is given from now on. */
    static List<String> watch(TextView tv) {
        // Every text the view shows after each change is appended in order, so a flash of a value
        // and its revert show up as two entries.
        List<String> seen = new ArrayList<>();
        tv.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });
        return seen;
    }

    /** MediaPlayer is a Robolectric shadow: tell it the previews of the stand-in (3 s each). */
    static void knowPreviews() {
        // Songs 1 to 5 are each registered by their exact preview URL with a 3000 ms duration. The
        // seek test relies on that length.
        for (int n = 1; n <= 5; n++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "song" + n + "_low.mp3"),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    static MediaPlayer mediaPlayer(Object player) throws Exception {
        // Reflection reads the private "player" field, which is null once the preview has been
        // released, as the pause checks expect.
        return (MediaPlayer) field(player, "player");
    }

    /**
     * FileDownloader binds its FileDownloadService; Robolectric creates no service on a bind, so the
     * test hands the binder of a service it built itself (in-process, its AIDL stub is used directly).
     * One service for all tests: the library's singletons stay bound to it, and a second one would
     * take over its message flow. The downloader checks the free space first, which Robolectric
     * reports as none unless told.
     */
    static FileDownloadService svc;

    /**
     * Binding is faked by mapping the service's component name to the binder returned by onBind of
     * a service built in this process.
     */
    static void serveDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        // 1 << 20 is 1048576 blocks for the total, free and available counts, which is enough for
        // the downloader's free-space check to pass.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        Class<?> type = FileDownloadService.SeparateProcessService.class;
        // The service is created once and kept in a static field, so later tests rebind the same
        // instance.
        if (svc == null) svc = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type.getName()),
                svc.onBind(new Intent(app, type)));
    }

    static ActivityController<StageDownloadActivity> openSong(StageSingsActivity1 a, String title) throws Exception {
        int i = indexOf(a, title);
        // The list position is one ahead of the mlist index (mlist index 2 is clicked at position
        // 3), matching a header row above the songs. The id is the plain index.
        a.listview.performItemClick(row(a, title), i + 1, i);
        // The controller is returned rather than the activity, so callers can pause the screen and
        // check that its preview stops.
        return Robolectric.buildActivity(StageDownloadActivity.class, nextStarted(a)).setup();
    }

    static File stageFile(String name) {
        // Downloads land under the external files directory in "Stage/", named by post id and
        // extension, for example "2.lmp" and "2.mp3".
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Stage/" + name);
    }

    // ---------------------------------------------------------------- job 1: browse

    @Test
    public void browseFilterSearchAndRefresh() throws Exception {
        // A page size of 2 splits the five songs over several requests, so the full list shows
        // that paging joins the pages in order.
        startServer("{\"page_size\":\"2\"}");
        String me = newUser("09120000101", "Lia");
        loginAs(me, "Lia");
        StageSingsActivity1 a = songsFromHome();
        // Paged by the last post_id, two a page, until a page comes back empty.
        assertEquals("Golden Hour|Talk to Me|Old Tehran|River Song|Morning Light|", titles(a));
        // texts joins the row's visible texts, one per line: title, singer, category, price, then
        // the like count.
        assertEquals("Golden Hour\nSara Nik\nPop\n500 points\n0\n", texts(row(a, "Golden Hour")));
        assertEquals("Free", text(row(a, "Talk to Me"), R.id.special_txt));
        // The cover carousel holds the slider songs.
        assertEquals(View.VISIBLE, a.header_cover.getVisibility());
        assertEquals(View.GONE, a.header_banner.getVisibility());
        // The carousel adapter and the second adapter both count the same three slider songs.
        assertEquals(3, a.header_adapter.getItemCount());
        assertEquals(3, a.fake_adapter.getCount());

        // Filter from the popup: 25, paged by offset.
        a.findViewById(R.id.filter_btn).performClick();
        // pickMenu selects the popup entry whose text matches the given string.
        pickMenu(a.getString(R.string.page4_menu2));
        loadAll(a);
        assertEquals(a.getString(R.string.page4_menu2), text(a.getWindow().getDecorView(), R.id.title_tv));
        assertEquals("Golden Hour|Old Tehran|Morning Light|", titles(a));

        // Search 22 through the search bar, paged by offset; closing it goes back to the filter.
        a.findViewById(R.id.quick_search_btn).performClick();
        ((EditText) a.findViewById(R.id.search_et)).setText("T");
        // The first click opened the search bar; this second click submits the text typed into it.
        a.findViewById(R.id.quick_search_btn).performClick();
        loadAll(a);
        assertEquals("Talk to Me|Old Tehran|Morning Light|", titles(a));
        // Closing the search reloads the filtered list, giving the same three titles as before the
        // search.
        a.findViewById(R.id.close_btn).performClick();
        loadAll(a);
        assertEquals("Golden Hour|Old Tehran|Morning Light|", titles(a));

        // Pull to refresh shows the stand-in's state now.
        api("num", "12", "post_id", "3", "user_id", newUser("09120000102", "Omid"));
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        loadAll(a);
        assertEquals("1", text(row(a, "Old Tehran"), R.id.like_count));

        // A carousel cover opens its song.
        CoverAdapter.ViewHolder cover = a.header_adapter.onCreateViewHolder(a.listview, 0);
        // Position 1 binds the second slider song, so its cover click must start that song's
        // screen.
        a.header_adapter.onBindViewHolder(cover, 1);
        cover.image.performClick();
        // The started screen gets the whole song as a JSON string in its "data" extra.
        assertTrue(nextStarted(a).getStringExtra("data").contains("\"title\":\"River Song\""));
    }

    @Test
    public void listErrorRetryBannerAndEmptySearch() throws Exception {
        // The server process is stopped and awaited, so the port is closed before the screen's
        // first load, which then fails with connection_error.
        server.destroy();
        server.waitFor();
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        waitUntil(() -> !a.refreshing);
        assertEquals(View.VISIBLE, a.error_msg.getVisibility());
        assertEquals(a.getString(R.string.connection_error), a.error_msg.getText().toString());

        // Tapping the message retries; this stand-in shows a banner instead of the carousel.
        startServer("{\"song_flag\":\"2\"}");
        a.error_msg.performClick();
        loadAll(a);
        assertEquals(View.GONE, a.error_msg.getVisibility());
        assertEquals(5, a.mlist.size());
        assertEquals(View.VISIBLE, a.header_banner.getVisibility());
        assertEquals(View.GONE, a.header_cover.getVisibility());
        a.header_banner.performClick();
        Intent web = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The banner opens a browser view intent for the server's root URL.
        assertEquals("http://127.0.0.1:8080/", web.getDataString());

        // A search that matches nothing says so.
        a.findViewById(R.id.quick_search_btn).performClick();
        ((EditText) a.findViewById(R.id.search_et)).setText("zzz");
        a.findViewById(R.id.quick_search_btn).performClick();
        // An empty search does not go through loadAll; waiting for the load to finish is enough to
        // see the empty list and the no_data message.
        waitUntil(() -> !a.refreshing);
        assertEquals(0, a.adapter.getCount());
        assertEquals(a.getString(R.string.no_data), a.error_msg.getText().toString());
        assertEquals(View.VISIBLE, a.error_msg.getVisibility());
    }

    // ---------------------------------------------------------------- job 2: preview

    @Test
    public void previewPlaysPausesSeeksAndStopsWhenLeaving() throws Exception {
        startServer(null);
        knowPreviews();
        loginAs(newUser("09120000121", "Ava"), "Ava");
        StageHomeActivity home = start(StageHomeActivity.class);
        home.findViewById(R.id.songs_btn).performClick();
        // The controller is kept so the test can pause and resume the screen later.
        ActivityController<StageSingsActivity1> c = Robolectric.buildActivity(StageSingsActivity1.class, nextStarted(home)).setup();
        StageSingsActivity1 a = c.get();
        loadAll(a);

        row(a, "Morning Light").findViewById(R.id.play).performClick();
        // The player is created by the first play click, so the wait checks for null before asking
        // isPlaying.
        waitUntil(() -> mediaPlayer(a.player) != null && mediaPlayer(a.player).isPlaying());
        assertEquals(MEDIA + "song1_low.mp3", a.player.link);
        assertEquals("Morning Light", text(a.getWindow().getDecorView(), R.id.music_name));
        assertEquals("Sara Nik", text(a.getWindow().getDecorView(), R.id.user_name));
        CircularSeekBar bar = (CircularSeekBar) a.findViewById(R.id.seek_bar);
        // Progress above zero shows that the seek bar follows the playing preview.
        waitUntil(() -> bar.getProgress() > 0);

        a.header_player.findViewById(R.id.pause_btn).performClick();
        assertFalse(mediaPlayer(a.player).isPlaying());
        // setProgress alone does not fire the stop-tracking callback, so the test calls the
        // listener directly with the bar, as a finished drag would.
        bar.setProgress(50);
        ((CircularSeekBar.OnCircularSeekBarChangeListener) field(bar, "mOnCircularSeekBarChangeListener")).onStopTrackingTouch(bar);
        // The seek is handled on the main looper; idling it runs the handler before the position
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the 3000 ms preview, progress 50 maps to 1500 ms, which puts the bar's midpoint at
        // 50.
        assertEquals(1500, mediaPlayer(a.player).getCurrentPosition());
        a.header_player.findViewById(R.id.play_btn).performClick();
        assertTrue(mediaPlayer(a.player).isPlaying());

        // A filter shortens the list under the playing row (index 4); leaving still stops it.
        a.findViewById(R.id.filter_btn).performClick();
        // After this filter only two songs remain. The playing song moves from index 4 to index 1,
        // and the player still holds it.
        pickMenu(a.getString(R.string.page4_menu4));
        loadAll(a);
        assertEquals("Talk to Me|Morning Light|", titles(a));
        // Pausing the screen releases the player, which the null field shows.
        c.pause();
        assertNull(mediaPlayer(a.player));

        // The song's own screen previews it too, and stops when left.
        c.resume();
        // The song screen has a player of its own; Talk to Me's preview is song4_low.
        ActivityController<StageDownloadActivity> d = openSong(a, "Talk to Me");
        StageDownloadActivity s = d.get();
        waitUntil(() -> mediaPlayer(s.player) != null && mediaPlayer(s.player).isPlaying());
        assertEquals(MEDIA + "song4_low.mp3", s.player.link);
        s.findViewById(R.id.pause_btn).performClick();
        assertFalse(mediaPlayer(s.player).isPlaying());
        s.findViewById(R.id.play_btn).performClick();
        assertTrue(mediaPlayer(s.player).isPlaying());
        d.pause();
        assertNull(mediaPlayer(s.player));
    }

    @Test
    public void previewRecoversFromAFailedStreamAndKeepsAPlayPressedWhileLoading() throws Exception {
        startServer(null);
        knowPreviews();
        // Morning Light's preview is registered with a -1 preparation delay. That case fails
        // through the error listener invoked below rather than through playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "song1_low.mp3"), new ShadowMediaPlayer.MediaInfo(3000, -1));
        // Golden Hour's preview takes 1000 ms to prepare, which leaves time to press stop and play
        // while it loads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "song5_low.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        loginAs(newUser("09120000125", "Ava"), "Ava");
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        loadAll(a);
        // The stream fails while it prepares; another song still plays.
        row(a, "Morning Light").findViewById(R.id.play).performClick();
        waitUntil(() -> mediaPlayer(a.player) != null);
        // The shadow fires the error listener as a failed stream would, and the player must still
        // accept the next play.
        shadowOf(mediaPlayer(a.player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        row(a, "Talk to Me").findViewById(R.id.play).performClick();
        waitUntil(() -> mediaPlayer(a.player).isPlaying());
        assertEquals(MEDIA + "song4_low.mp3", a.player.link);

        // Stopped while the next song loads, then played again: it plays once loaded.
        row(a, "Golden Hour").findViewById(R.id.play).performClick();
        // The wait ends once the player holds song5 and its prepare field reads false. The stop
        // and play that follow therefore happen while the song is still loading.
        waitUntil(() -> a.player.link.equals(MEDIA + "song5_low.mp3") && !(Boolean) field(a.player, "prepare"));
        a.header_player.findViewById(R.id.stop_btn).performClick();
        a.header_player.findViewById(R.id.play_btn).performClick();
        waitUntil(() -> mediaPlayer(a.player) != null && mediaPlayer(a.player).isPlaying());
        assertEquals(MEDIA + "song5_low.mp3", a.player.link);
    }

    @Test
    public void aFailedNextPageWaitsForAPullFromTheBottom() throws Exception {
        startServer("{\"page_size\":\"2\"}");
        loginAs(newUser("09120000126", "Tara"), "Tara");
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        waitUntil(() -> a.mlist.size() == 2 && !a.refreshing); // the next page waits for a scroll to the end
        // Stopping the server and awaiting it frees port 8080 for the socket below.
        server.destroy();
        server.waitFor();
        // In its place, a server that answers every request with an empty body: a failed load.
        AtomicInteger requests = new AtomicInteger();
        // try-with-resources closes the socket after the checks, which makes accept throw and ends
        // the thread at its return.
        try (ServerSocket broken = new ServerSocket(8080)) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = broken.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        // Only POST lines count, so image GETs made by the list do not add to the
                        // total.
                        if (in.readLine().startsWith("POST")) requests.incrementAndGet(); // not the pictures
                        int length = 0;
                        // Headers are read up to the blank line. "content-length:" is 15
                        // characters, so the value starts at index 15.
                        for (String l; !(l = in.readLine()).isEmpty(); ) {
                            if (l.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
                        }
                        // The request body is drained before the empty reply is written.
                        for (int i = 0; i < length; i++) in.read();
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            // Twenty rounds of scrolling, idling and sleeping give the list repeated chances to
            // ask again. A single request shows that a failed page is not retried by scrolling.
            for (int i = 0; i < 20; i++) {
                a.listview.scrollListBy(2000); // to the end of the list, where the next page is asked for
                idle(100);
                Thread.sleep(30);
            }
            assertEquals(1, requests.get());
            assertEquals(2, a.mlist.size());
        }
        // The real server is back, and only a pull from the bottom makes the list ask for the
        // third and fourth songs.
        startServer("{\"page_size\":\"2\"}");
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> a.mlist.size() == 4);
    }

    // ---------------------------------------------------------------- job 3: like, likers

    @Test
    public void likeUnlikeAndSeeLikers() throws Exception {
        startServer("{\"page_size\":\"2\"}");
        String me = newUser("09120000131", "Nika");
        String omid = newUser("09120000132", "Omid");
        String sara = newUser("09120000133", "Sara");
        loginAs(me, "Nika");
        StageSingsActivity1 a = songsFromHome();

        row(a, "Talk to Me").findViewById(R.id.like).performClick();
        // The model's liked flag is "1" or "0" as a string, and the wait watches it until the
        // server has answered.
        waitUntil(() -> a.mlist.get(indexOf(a, "Talk to Me")).liked.equals("1"));
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        loadAll(a);
        assertEquals("1", text(row(a, "Talk to Me"), R.id.like_count));
        assertEquals("1", a.mlist.get(indexOf(a, "Talk to Me")).liked);

        row(a, "Talk to Me").findViewById(R.id.like).performClick();
        waitUntil(() -> a.mlist.get(indexOf(a, "Talk to Me")).liked.equals("0"));
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        loadAll(a);
        assertEquals("0", text(row(a, "Talk to Me"), R.id.like_count));

        // Three likers; a double tap lists them, two a page.
        row(a, "Talk to Me").findViewById(R.id.like).performClick();
        waitUntil(() -> a.mlist.get(indexOf(a, "Talk to Me")).liked.equals("1"));
        api("num", "12", "post_id", "4", "user_id", omid);
        api("num", "12", "post_id", "4", "user_id", sara);
        View like = row(a, "Talk to Me").findViewById(R.id.like);
        like.performClick();
        // Two clicks in a row make a double tap, which opens the likers screen for post 4 instead
        // of toggling the like again.
        like.performClick();
        Intent i = nextStarted(a);
        assertEquals("4", i.getStringExtra("post_id"));
        LikeListActivity likers = Robolectric.buildActivity(LikeListActivity.class, i).setup().get();
        waitUntil(() -> !likers.refreshing && likers.adapter.getCount() == 2);
        pull(likers.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        // The page is in, but the shown rows change only on the UI thread.
        ((AsyncTask<?, ?, ?>) field(likers, "background_task")).get();
        assertEquals(2, likers.adapter.getCount());
        // The waiting lets the UI thread apply the page, giving the third liker.
        waitUntil(() -> !likers.refreshing && likers.adapter.getCount() == 3);
        // A further bottom pull gets an empty page, so the count stays at 3.
        pull(likers.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> !likers.refreshing);
        assertEquals(3, likers.adapter.getCount());
        String names = "";
        for (int n = 0; n < 3; n++) names += texts(likers.adapter.getView(n, null, likers.listview)).split("\n")[0] + " ";
        assertTrue(names, names.contains("Nika") && names.contains("Omid") && names.contains("Sara"));
        // The server's order of likers is not fixed by the test, so the second user's row index is
        // found from the names read back.
        int omidRow = names.split(" ")[0].equals("Omid") ? 0 : names.split(" ")[1].equals("Omid") ? 1 : 2;
        likers.listview.performItemClick(null, omidRow, omidRow);
        Intent profile = nextStarted(likers);
        assertEquals(StageProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(omid, profile.getStringExtra("user_id"));
        // The default is true, so false proves the extra was set to false.
        assertFalse(profile.getBooleanExtra("my_profile", true));

        // 800: who liked my profile, from my profile's like button.
        api("num", "1001", "user_id", me, "user_id_cr", sara);
        StageHomeActivity home = start(StageHomeActivity.class);
        home.findViewById(R.id.my_profile_btn).performClick();
        StageProfileActivity mine = Robolectric.buildActivity(StageProfileActivity.class, nextStarted(home)).setup().get();
        mine.like.performClick();
        Intent j = nextStarted(mine);
        // The default of 8 cannot pass, so the assertion proves the profile screen sent 800.
        assertEquals(800, j.getIntExtra("num", 8));
        LikeListActivity fans = Robolectric.buildActivity(LikeListActivity.class, j).setup().get();
        waitUntil(() -> !fans.refreshing && fans.adapter.getCount() == 1);
        assertTrue(texts(fans.adapter.getView(0, null, fans.listview)).startsWith("Sara\n"));
    }

    @Test
    public void refusedLikeRestoresCountAndState() throws Exception {
        startServer(null);
        // A user id the server does not know makes it refuse every like.
        loginAs("999", "Ghost"); // no such user on the stand-in: every like is refused
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        loadAll(a);
        // Each tap watches the like count of a freshly built row. The shown count goes to 1 at
        // once and is set back to 0 after the refusal, and liked stays "0", so the second tap is a
        // like again.
        for (int tap = 1; tap <= 2; tap++) {
            View row = row(a, "River Song");
            List<String> shown = watch((TextView) row.findViewById(R.id.like_count));
            row.findViewById(R.id.like).performClick();
            waitUntil(() -> shown.size() == 2);
            // Liked for a moment, then back: the second tap is a like again, not an unlike.
            assertEquals("[1, 0]", shown.toString());
            assertEquals("0", a.mlist.get(indexOf(a, "River Song")).liked);
        }
    }

    // ---------------------------------------------------------------- job 4: download to sing

    @Test
    public void downloadSongToSing() throws Exception {
        // start_points 50 gives the new user enough points to pay the 50-point price.
        startServer("{\"start_points\": 50}"); // the points a bought plan would give
        knowPreviews();
        serveDownloader();
        loginAs(newUser("09120000141", "Dara"), "Dara");
        StageSingsActivity1 a = songsFromHome();
        StageDownloadActivity s = openSong(a, "River Song").get();
        View screen = s.getWindow().getDecorView();
        // The screen shows the singer and the title separated by three spaces.
        assertEquals("Ali Rahimi   River Song", text(screen, R.id.music_name));
        assertEquals("50 points", text(screen, R.id.special_txt));

        s.findViewById(R.id.mic_btn).performClick();
        // The start button appears only once the download has finished.
        waitUntil(() -> s.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE);
        assertEquals(s.getString(R.string.download_complete), text(screen, R.id.progress_tv));
        File lmp = stageFile("2.lmp");
        File mp3 = stageFile("2.mp3");
        // The lyrics file must equal the server's copy byte for byte, compared as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(new File(BASE, "stubs/server/media/song2.lmp").toPath()), "UTF-8"),
                new String(Files.readAllBytes(lmp.toPath()), "UTF-8"));
        // The licence check ties the mp3 to post 2: it passes for "2" and fails for "3".
        assertTrue(MultiPlatformHelper.check_mp3_licence(mp3.getPath(), "2"));
        assertFalse(MultiPlatformHelper.check_mp3_licence(mp3.getPath(), "3"));

        // The stand-in sold it: the list now says so.
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        loadAll(a);
        // The top pull rereads the list, and the song bought by the download now shows the
        // purchased label.
        assertEquals(a.getString(R.string.purchased), text(row(a, "River Song"), R.id.special_txt));
    }

    @Test
    public void refusedDownloadOpensPaymentUntilAPaidPlanAllowsIt() throws Exception {
        startServer(null);
        knowPreviews();
        serveDownloader();
        String me = newUser("09120000151", "Kian");
        loginAs(me, "Kian");
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        loadAll(a);
        StageDownloadActivity s = openSong(a, "Old Tehran").get();
        s.findViewById(R.id.mic_btn).performClick();
        // A refused download opens the payment screen, shows prem_error and leaves the mic control
        // visible.
        Intent pay = nextStarted(s);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(s.getString(R.string.prem_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, s.findViewById(R.id.mic_cnt).getVisibility());
        assertFalse(stageFile("3.lmp").exists());
        // A new account has no points, and the refusal charged none.
        assertEquals(0, ChatTest.user(me).getInt("points"));
        assertFalse(state().getJSONObject("purchases").has(me));

        // A silver plan or better covers the song.
        buyPlan(pay, R.id.gold_cnt, "bazaar-token-151");
        // After buyPlan has paid through the payment screen, the same mic click downloads the song
        // and licenses its mp3 to post 3.
        s.findViewById(R.id.mic_btn).performClick();
        waitUntil(() -> s.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE);
        assertTrue(MultiPlatformHelper.check_mp3_licence(stageFile("3.mp3").getPath(), "3"));
    }

    // ---------------------------------------------------------------- job 5: recording options

    @Test
    public void pickRecordingOptionsAndStartRecording() throws Exception {
        startServer(null);
        knowPreviews();
        serveDownloader();
        loginAs(newUser("09120000161", "Rana"), "Rana");
        StageSingsActivity1 a = start(StageSingsActivity1.class);
        loadAll(a);
        StageDownloadActivity s = openSong(a, "Talk to Me").get();
        s.findViewById(R.id.mic_btn).performClick();
        waitUntil(() -> s.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.start_btn).performClick();
        RecordSettingActivity r = Robolectric.buildActivity(RecordSettingActivity.class, nextStarted(s)).setup().get();
        // The options panel becomes visible only after the options have loaded.
        waitUntil(() -> r.findViewById(R.id.scrollView1).getVisibility() == View.VISIBLE);
        // 41: options 4, 6 and 9 are premium on the stand-in; 8 to 10 are never offered.
        int[] free = {R.id.cnt1f, R.id.cnt2f, R.id.cnt3f, R.id.cnt5f, R.id.cnt7f};
        int[] premium = {R.id.cnt4p, R.id.cnt6p};
        for (int id : free) assertEquals(View.VISIBLE, r.findViewById(id).getVisibility());
        for (int id : premium) assertEquals(View.VISIBLE, r.findViewById(id).getVisibility());
        for (int id : new int[] {R.id.cnt4f, R.id.cnt6f, R.id.cnt9p, R.id.cnt9f, R.id.cnt10f}) {
            assertEquals(View.GONE, r.findViewById(id).getVisibility());
        }
        // The loaded options also write "1" under fxopt4 in the shared preferences.
        assertEquals("1", prefs().getString("fxopt4", ""));

        // One free option and one premium option are switched on before starting.
        r.findViewById(R.id.sb2f).performClick();
        r.findViewById(R.id.sb4p).performClick();
        r.findViewById(R.id.start_btn).performClick();
        Intent rec = nextStarted(r);
        assertEquals("4", rec.getStringExtra("id"));
        assertEquals("Talk to Me", rec.getStringExtra("name"));
        assertEquals("Mina Azad", rec.getStringExtra("singer_name"));
        assertEquals("Speak", rec.getStringExtra("cat"));
        assertEquals(MEDIA + "song4.png", rec.getStringExtra("image"));
        assertTrue(rec.getBooleanExtra("option_lyric", false));
        String on = "";
        // The indices of the opt0 to opt9 extras that are true are joined, so "013" means opt0,
        // opt1 and opt3 were on.
        for (int n = 0; n < 10; n++) on += rec.getBooleanExtra("opt" + n, false) ? n : "";
        assertEquals("013", on);
        // value holds ten flags, each followed by '*', with 1 at positions 3, 5 and 8 counted from
        // zero.
        assertEquals("0*0*0*1*0*1*0*0*1*0*", rec.getStringExtra("value"));
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, rec).setup().get();
        // The record screen is built from the same intent and shows the song title from its
        // extras.
        assertEquals("Talk to Me", text(record.getWindow().getDecorView(), R.id.record_title_tv));
    }
}
