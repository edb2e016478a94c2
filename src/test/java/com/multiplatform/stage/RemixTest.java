/*
 * Exercises the remix screens against a local server that is reset for every test. It covers lists
 * that are paged, filtered and refreshed, the remix player, likes, comments, edits, reports,
 * deletions, picture viewing, and both the user's own profile and other users' profiles. Setup
 * goes straight to the server over HTTP, after which a user logs in and reaches each screen from
 * Home by clicking, with follow() building whatever activity a click started. Assertions check
 * both the views and the server's state() JSON. Playback depends on ShadowMediaPlayer media info
 * registered per link, and likes depend on the wall-clock timing that tap() respects;
 * restartWith() changes server settings and must be undone in a finally.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.multiplatform.helper.StageOrginalMPPlayer3;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Remixes, the remix player, comments, pictures and profiles, from Home against the stand-in server. */
public class RemixTest extends StageTestBase {
    /**
     * page_size 3 gives three rows a page, which the paging tests and the child-count waits below
     * depend on.
     */
    static final String SETTINGS = "{\"daily_upload_limit\":0,\"page_size\":3}";

    /** Each test starts on an empty stand-in (the remix lists are everyone's), so cached pictures go too. */
    @Before
    public void freshServer() throws Exception {
        startServer(SETTINGS);
        // Both the memory and disk caches of ImageLoader are cleared, so a picture loaded in an
        // earlier test can't end a wait in this one. isInited() guards these calls in a run where
        // no screen has set up the loader yet.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
    }

    // ------------------------------------------------------------------ helpers

    static int users = 0;

    /**
     * Mobiles come from a static counter that is incremented before use, so the first call appends
     * 10001 and each later call in the same JVM a higher number.
     */
    static String user(String name) throws Exception {
        return newUser("091200" + (10000 + ++users), name);
    }

    /** A multipart post to the stand-in, as the app sends 4 and 15; the file goes under fileField. */
    static JSONObject multipart(String fileField, File file, String... kv) throws Exception {
        // The file part is always named profile_image.jpg with type image/jpg, whatever fileField
        // is; publish sends an MP3 through the same builder.
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fileField, "profile_image.jpg", RequestBody.create(MediaType.parse("image/jpg"), file));
        // kv holds name/value pairs in order; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < kv.length; i += 2) b.addFormDataPart(kv[i], kv[i + 1]);
        Request r = new Request.Builder().url("http://127.0.0.1:8080/stage/").post(b.build()).build();
        // The server answers with a JSON array, and its first object is returned.
        return new JSONArray(new OkHttpClient().newCall(r).execute().body().string()).getJSONObject(0);
    }

    /** Publishes a recording (num 15, the upload helper's job) as test setup; returns its post_id. */
    static String publish(String uid, String content, String cat) throws Exception {
        // Posts song1_low.mp3 as the take with num 15, original id 1 and the given category. The
        // reply's post_id identifies the new remix.
        return multipart("music_file", new File(BASE + "/stubs/server/media/song1_low.mp3"), "num", "15", "user_id", uid,
                "content", content, "music_orginal_id", "1", "post_category", cat).getString("post_id");
    }

    /**
     * An 800x600 JPEG at quality 95; the picture test waits for a decoded width of 800 to know
     * this image was loaded.
     */
    static File jpeg() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        Bitmap bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.JPEG, 95, o); }
        return f;
    }

    /** Restarts the stand-in on its own data with other settings. */
    static void restartWith(String settings) throws Exception {
        // ProcessHandle.Info.arguments() leaves out the executable, so python3 is put back in
        // front to rebuild the command line.
        List<String> cmd = new ArrayList<>(Arrays.asList(server.info().arguments().get()));
        cmd.add(0, "python3");
        File overlay = new File(data(), "test-settings.json");
        // The old process is destroyed and awaited before the overlay is written and the new one
        // starts, so the two never run at once.
        server.destroy();
        server.waitFor();
        // The new settings go into test-settings.json in the data folder before the process
        // starts.
        Files.write(overlay.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        // stderr is merged into stdout and all of it is discarded, so nothing has to drain the
        // child's pipes.
        server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        awaitServer();
    }

    /** Clicks v, then builds the screen it started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, View v) throws Exception {
        // The click must be what starts the intent that nextStarted returns. The component's class
        // name picks the activity class, and setup() takes it through create, start and resume
        // with that intent.
        v.performClick();
        Intent i = nextStarted(from);
        return (T) Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * Opens the anchor's popup menu and picks the entry with the given title through pickMenu.
     */
    static void menu(View anchor, String title) {
        anchor.performClick();
        pickMenu(title);
    }

    /**
     * String.valueOf turns a missing toast (null) into "null", so the comparison just fails until
     * the toast appears.
     */
    static void waitToast(Activity a, int message) throws Exception {
        waitUntil(() -> a.getString(message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Types into the latest dialog's field and presses its button. */
    static void dialog(int field, String text, int button) {
        // Takes the most recent dialog, so the dialog must have been opened just before this call.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(field)).setText(text);
        d.findViewById(button).performClick();
    }

    /**
     * Confirms the latest AlertDialog with its positive button.
     */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static boolean playing(StageOrginalMPPlayer3 p) throws Exception {
        // Reads the player field by reflection; when it is still null, nothing has been played yet
        // and the answer is false.
        MediaPlayer mp = (MediaPlayer) field(p, "player");
        return mp != null && mp.isPlaying();
    }

    /**
     * Gives the link a duration of 4000 ms and a preparation delay of 10 ms for ShadowMediaPlayer.
     */
    static void playable(String link) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(4000, 10));
    }

    static boolean liked(String post, String user) throws Exception {
        // True when the server's likes for the post include the user. A post with no likes entry
        // throws JSONException instead of returning false.
        return state().getJSONObject("likes").getJSONObject(post).has(user);
    }

    static int comments(String post) throws Exception {
        // Counts how often the post's id marker occurs in the serialised comments: two comments
        // split the string into three pieces, giving 2.
        return state().getJSONObject("comments").toString().split("\"post_id\":\"" + post + "\"").length - 1;
    }

    /** No load runs, nor starts within the next frames (the footer's load-more starts on layout). */
    static boolean settled(StageRemixActivity a) {
        // A load already running means not settled. Otherwise 300 ms of idle time gives the
        // footer's load-more a chance to start before the check is repeated.
        if (a.refreshing) return false;
        idle(300);
        return !a.refreshing;
    }

    /** A single tap on a like button: DoubleClickListener times taps by the wall clock and fires after 320 ms. */
    static void tap(View like) throws Exception {
        // The sleep is real time and longer than the 320 ms window, so this tap can't pair with an
        // earlier one into a double tap.
        Thread.sleep(350);
        like.performClick();
        // Idle time then lets the delayed single-tap action fire and its request run.
        idle(400);
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.listview);
    }

    /** Home, as the user given. */
    static StageHomeActivity home(String uid, String name) {
        // Logs in first so Home reads the right user when it starts.
        loginAs(uid, name);
        return start(StageHomeActivity.class);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseRemixesPagedFilteredAndPlayed() throws Exception {
        // p1 is the oldest post and the only one in category 3. The other three are in category 2,
        // so the first page of three leaves p1 for the second page.
        String omid = user("Omid"), sara = user("Sara");
        String p1 = publish(omid, "an old song", "3");
        for (int i = 0; i < 3; i++) publish(omid, "pop song " + i, "2");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity a = follow(home, home.findViewById(R.id.remix_btn));
        ListView lv = list(a);
        // Three rows a page; num 14 pages on by the last post_id (from the bottom, or as the footer shows).
        waitUntil(() -> a.mlist.size() >= 3 && settled(a));
        // Pulling from the bottom asks for the page after the last post_id already shown.
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> a.mlist.size() == 4 && settled(a));
        assertEquals(p1, a.mlist.getLast().id);
        assertEquals("Omid", text(lv.getChildAt(0), R.id.name));

        // The pop filter leaves out p1, leaving exactly the three category-2 posts on a single
        // page.
        menu(a.findViewById(R.id.filter_btn), a.getString(R.string.cat_pop)); // num 34, paged by offset
        waitUntil(() -> a.mlist.size() == 3 && settled(a));
        assertFalse(a.mlist.stream().anyMatch(r -> r.id.equals(p1)));
        assertEquals(a.getString(R.string.cat_pop), ((TextView) a.findViewById(R.id.title_tv)).getText().toString());
        String pop0 = a.mlist.getFirst().id;
        // A post published after the list loaded appears only after a pull from the top, which
        // starts again from the first page. The page still holds three rows, and the old first row
        // moves to second.
        String newest = publish(omid, "newest pop song", "2");
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        // Waiting for layout too makes sure the child views match the new list before row 1 is
        // clicked.
        waitUntil(() -> !a.refreshing && a.mlist.size() == 3 && a.mlist.get(0).id.equals(newest)
                && !lv.isLayoutRequested() && lv.getChildCount() == 3);
        assertEquals(pop0, a.mlist.get(1).id);

        // Row 1's link gets media info before its play button is pressed.
        playable(a.mlist.get(1).user_music_link);
        lv.getChildAt(1).findViewById(R.id.play).performClick();
        waitUntil(() -> playing(a.player));
        // The player bar shows the poster's name for the row being played.
        assertEquals("Omid", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aRemixPlaysAfterAFailedStreamAndAfterAStopWhileLoading() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        for (int i = 0; i < 3; i++) publish(omid, "take " + i, "2");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity a = follow(home, home.findViewById(R.id.remix_btn));
        waitUntil(() -> a.mlist.size() == 3 && settled(a));
        // Row 0's stream gets a negative preparation delay, which ShadowMediaPlayer treats as a
        // preparation that never completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.mlist.get(0).user_music_link), new ShadowMediaPlayer.MediaInfo(4000, -1));
        playable(a.mlist.get(1).user_music_link);
        // Row 2 takes 1000 ms to prepare, long enough for it to be stopped while it is still
        // loading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.mlist.get(2).user_music_link), new ShadowMediaPlayer.MediaInfo(4000, 1000));
        a.adapter.getView(0, null, list(a)).findViewById(R.id.play).performClick();
        // The MediaPlayer exists once play is pressed, and the error is then raised on it
        // directly.
        waitUntil(() -> field(a.player, "player") != null);
        shadowOf((MediaPlayer) field(a.player, "player")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Another row must still play after the error.
        a.adapter.getView(1, null, list(a)).findViewById(R.id.play).performClick();
        waitUntil(() -> playing(a.player));

        a.adapter.getView(2, null, list(a)).findViewById(R.id.play).performClick();
        // Waits until row 2 is the current item, with a MediaPlayer created and the player's
        // prepare field false; stop is pressed in that state.
        waitUntil(() -> a.player.pos == 2 && field(a.player, "player") != null && !(Boolean) field(a.player, "prepare"));
        a.findViewById(R.id.stop_btn).performClick();
        // Pressing play after that stop must start row 2's link again.
        a.findViewById(R.id.play_btn).performClick();
        waitUntil(() -> playing(a.player));
        assertEquals(a.mlist.get(2).user_music_link, a.player.link);
    }

    @Test
    public void likeEditDeleteAndReportRows() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        String theirs = publish(omid, "omid sings", "2");
        String mine = publish(sara, "sara sings", "2");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity a = follow(home, home.findViewById(R.id.remix_btn));
        ListView lv = list(a);
        // no_more means the last page was reached; the two rows plus one more child view make
        // three.
        waitUntil(() -> a.no_more && !a.refreshing && lv.getChildCount() == 3);
        // The user's own post, published last, is row 0.
        assertEquals(mine, a.mlist.get(0).id);

        // Row 1 is the other user's post. A single tap likes it, and the second tap below removes
        // the like.
        tap(lv.getChildAt(1).findViewById(R.id.like));
        waitUntil(() -> "1".equals(a.mlist.get(1).liked) && !a.mlist.get(1).is_like_loading);
        assertEquals("1", text(lv.getChildAt(1), R.id.like_count));
        assertTrue(liked(theirs, sara));
        tap(lv.getChildAt(1).findViewById(R.id.like));
        waitUntil(() -> "0".equals(a.mlist.get(1).liked) && !a.mlist.get(1).is_like_loading);
        assertFalse(liked(theirs, sara));
        View like = lv.getChildAt(1).findViewById(R.id.like);
        like.performClick();
        like.performClick(); // a double tap lists the likers
        assertEquals(theirs, nextStarted(a).getStringExtra("post_id")); // LikeListActivity

        // The menu on the user's own row offers edit, and the dialog's text is stored as the
        // post's content.
        menu(lv.getChildAt(0).findViewById(R.id.setting), a.getString(R.string.edit_title));
        dialog(R.id.edit_et, "sara sings it again, better", R.id.edit_btn);
        waitToast(a, R.string.edit_complete);
        assertEquals("sara sings it again, better", state().getJSONObject("remixes").getJSONObject(mine).getString("content"));

        // Reporting the other user's row records a report that names its post_id.
        menu(lv.getChildAt(1).findViewById(R.id.setting), a.getString(R.string.report));
        dialog(R.id.report_et, "not her voice", R.id.report_btn);
        waitToast(a, R.string.report_complete);
        assertTrue(state().getJSONArray("reports").toString().contains("\"post_id\":\"" + theirs + "\""));

        // Delete asks for confirmation. After it the server no longer has the post, and a refresh
        // from the top leaves only the other one.
        menu(lv.getChildAt(0).findViewById(R.id.setting), a.getString(R.string.delete));
        yes();
        waitToast(a, R.string.delete_complete);
        assertFalse(state().getJSONObject("remixes").has(mine));
        pull(a.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> !a.refreshing && a.mlist.size() == 1);
        assertEquals(theirs, a.mlist.get(0).id);
    }

    @Test
    public void playARemixFromItsRow() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        // num 4 sets the poster's picture, which the image button uses later.
        multipart("image", jpeg(), "num", "4", "user_id", omid);
        String post = publish(omid, "a song for the evening", "2");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity list = follow(home, home.findViewById(R.id.remix_btn));
        // One row plus one more child view.
        waitUntil(() -> list(list).getChildCount() == 2);
        playable(list.mlist.get(0).user_music_link);
        // Clicking the row starts StageRemixPlayerActivity, which the test builds from that
        // intent.
        list(list).performItemClick(list(list).getChildAt(0), 0, 0);
        StageRemixPlayerActivity p = start(StageRemixPlayerActivity.class, nextStarted(list));
        assertTrue(texts(p.findViewById(android.R.id.content)).contains("a song for the evening"));
        waitUntil(() -> playing(p.player));
        assertEquals(1, state().getJSONObject("remixes").getJSONObject(post).getInt("downloads")); // num 13

        // A single tap toggles the like on the player too. The wait also requires the like view to
        // be visible again.
        tap(p.like);
        waitUntil(() -> "1".equals(p.data.liked) && p.like.getVisibility() == View.VISIBLE);
        assertEquals("1", p.like_count.getText().toString());
        assertTrue(liked(post, sara));
        tap(p.like);
        waitUntil(() -> "0".equals(p.data.liked) && p.like.getVisibility() == View.VISIBLE);
        assertFalse(liked(post, sara));

        p.comment.performClick();
        assertEquals(post, nextStarted(p).getStringExtra("post_id")); // CommentListActivity, tested below
        // Chat opens with the poster's user_id.
        p.findViewById(R.id.chat_btn).performClick();
        assertEquals(omid, nextStarted(p).getStringExtra("user_id"));
        // The picture button passes image2 as pic to ShowImageActivity.
        ShowImageActivity img = follow(p, p.findViewById(R.id.image_btn));
        assertEquals(p.data.image2, img.getIntent().getStringExtra("pic"));
        ImageView iv = img.findViewById(R.id.image);
        // The wait ends only when the 800-pixel-wide JPEG has been decoded into the image view.
        waitUntil(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 800);
        // Tapping the picture closes the viewer.
        iv.performClick();
        assertTrue(img.isFinishing());
    }

    @Test
    public void commentOnAPost() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        String post = publish(omid, "comment on me", "2");
        // num 222007 adds a comment from the poster before the list loads, so the row shows a
        // count of 1.
        api("num", "222007", "post_id", post, "user_id", omid, "content", "Thanks for listening");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity list = follow(home, home.findViewById(R.id.remix_btn));
        waitUntil(() -> list(list).getChildCount() == 2);
        assertEquals("1", text(list(list).getChildAt(0), R.id.comment_count));
        // The row's comment icon opens CommentListActivity.
        CommentListActivity c = follow(list, list(list).getChildAt(0).findViewById(R.id.comment));
        ListView lv = list(c);
        waitUntil(() -> lv.getChildCount() == 1);
        // The text is shown after a U+200F right-to-left mark.
        assertEquals("\u200fThanks for listening", text(lv.getChildAt(0), R.id.txt));
        // Delete is hidden on a comment written by someone else.
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.delete_tv).getVisibility());

        ((EditText) c.findViewById(R.id.comment_et)).setText("   "); // an empty comment is not sent
        c.findViewById(R.id.send_btn).performClick();
        assertEquals(c.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.comment_et)).setText("Nice voice!");
        // A sent comment is added as the last row under the sender's name, and the server then
        // holds two.
        c.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> lv.getChildCount() == 2);
        assertEquals("Sara", text(lv.getChildAt(1), R.id.name));
        assertEquals(2, comments(post));

        // The user's own comment offers delete; confirming removes it both from the list and from
        // the server.
        lv.getChildAt(1).findViewById(R.id.delete_tv).performClick();
        yes();
        waitToast(c, R.string.delete_comment_complete);
        waitUntil(() -> lv.getChildCount() == 1);
        assertEquals(1, comments(post));
    }

    @Test
    public void viewAnotherUsersProfile() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        // num 4 with a status sets the poster's picture and status, and the profile header shows
        // both.
        multipart("image", jpeg(), "num", "4", "user_id", omid, "status", "Singing since 1990");
        for (int i = 0; i < 4; i++) publish(omid, "omid \"song\" " + i, "2"); // escaped in the replies
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity list = follow(home, home.findViewById(R.id.remix_btn));
        waitUntil(() -> list(list).getChildCount() > 1);
        // Tapping the poster's name opens their profile.
        StageProfileActivity a = follow(list, list(list).getChildAt(0).findViewById(R.id.name));
        ListView lv = list(a);
        // Three of the four posts are on the first page (page_size 3), newest first, so the last
        // one published leads with its quotes intact.
        waitUntil(() -> a.mlist.size() == 3 && lv.getChildCount() > 1);
        assertEquals("omid \"song\" 3", a.mlist.get(0).content);
        // Child 0 of the list is the profile header, not a post.
        String header = texts(lv.getChildAt(0));
        assertTrue(header, header.contains("Omid") && header.contains("Singing since 1990"));
        // On someone else's profile the filter and settings buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.filter_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.setting_btn).getVisibility());
        a.findViewById(R.id.chat_btn).performClick();
        assertEquals(omid, nextStarted(a).getStringExtra("user_id"));

        a.like.performClick(); // 1001
        waitUntil(() -> "1".equals(a.liked) && a.like.getVisibility() == View.VISIBLE);
        assertTrue(state().getJSONObject("profile_likes").getJSONObject(omid).has(sara));
        // The like count opens LikeListActivity with num 800, and the list then includes the user
        // who just liked.
        a.like_count.performClick();
        LikeListActivity likers = start(LikeListActivity.class, nextStarted(a));
        assertEquals(800, likers.getIntent().getIntExtra("num", 0));
        waitUntil(() -> texts(list(likers)).contains("Sara"));
        a.like.performClick(); // 1002
        waitUntil(() -> "0".equals(a.liked) && a.like.getVisibility() == View.VISIBLE);
        assertFalse(state().getJSONObject("profile_likes").getJSONObject(omid).has(sara));

        pull(a.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM); // the next page by offset
        waitUntil(() -> a.mlist.size() == 4);
        // Adapter position 4 is mlist index 3, because the header takes position 0.
        lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4); // the paged row, below the header
        StageRemixPlayerActivity p = start(StageRemixPlayerActivity.class, nextStarted(a));
        assertEquals(a.mlist.get(3).id, p.data.id);
        // The profile picture opens the viewer with image_str, the .jpg uploaded earlier.
        a.user_image.performClick();
        assertEquals(a.image_str, nextStarted(a).getStringExtra("pic"));
        assertTrue(a.image_str.endsWith(".jpg"));
    }

    /**
     * The pencil is clicked before the field is filled; nothing is sent until edit_btn is pressed.
     */
    static void edit(Activity a, int pencil, int field, String value) {
        a.findViewById(pencil).performClick();
        ((EditText) a.findViewById(field)).setText(value);
    }

    @Test
    public void editOwnProfile() throws Exception {
        // A fixed mobile lets the test log in again at the end, using num 2 and the changed
        // password.
        String mob = "09123456789", sara = newUser(mob, "Sara");
        publish(sara, "my first take", "2");
        // The JPEG's path is given to Media, which is registered under the media authority for the
        // camera step.
        Media.path = jpeg().getPath();
        ShadowContentResolver.registerProviderInternal("media", new Media());
        StageHomeActivity home = home(sara, "Sara");
        // The current password and the mobile, as email, are put in prefs before editing.
        prefs().edit().putString("password", "secret1").putString("email", mob).commit();
        home.findViewById(R.id.my_profile_btn).performClick();
        // The controller is kept so the profile can be paused while editing and resumed
        // afterwards.
        ActivityController<StageProfileActivity> ctl = Robolectric.buildActivity(StageProfileActivity.class, nextStarted(home)).setup();
        StageProfileActivity profile = ctl.get();
        waitUntil(() -> profile.mlist.size() == 1);
        // The settings button on the user's own profile opens ProfileActivity.
        ProfileActivity pa = follow(profile, profile.findViewById(R.id.setting_btn));
        ctl.pause();

        edit(pa, R.id.edit_username, R.id.et_username, "Sara Star");
        edit(pa, R.id.edit_pass, R.id.et_pass, "newpass7");
        edit(pa, R.id.edit_status, R.id.et_status, "Singing daily");
        edit(pa, R.id.edit_name, R.id.et_name, "Sarah");
        // Gender item 1 is checked later against the female string.
        pa.findViewById(R.id.edit_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Age row 15 and province row 1 are checked later against the saved birthday and province
        // values.
        pa.findViewById(R.id.edit_age).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_province)).performItemClick(null, 15, 15);
        pa.findViewById(R.id.edit_city).performClick();
        Dialog city = ShadowDialog.getLatestDialog();
        ((ListView) city.findViewById(R.id.listview_province)).performItemClick(null, 1, 1);
        ((ListView) city.findViewById(R.id.listview_city)).performItemClick(null, 0, 0);
        // The camera entry starts an activity for a result. A null result intent is returned, and
        // the screen then starts CropActivity.
        menu(pa.findViewById(R.id.edit_img), pa.getString(R.string.camera));
        Intent camera = shadowOf(pa).getNextStartedActivityForResult().intent;
        shadowOf(pa).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(pa).getNextStartedActivityForResult().intent;
        CropActivity crop = start(CropActivity.class, cropIntent);
        idle(200); // the crop frame is laid out
        crop.findViewById(R.id.save_btn).performClick();
        waitUntil(crop::isFinishing);
        // The crop's own result code and data are passed back to ProfileActivity.
        shadowOf(pa).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Saving is complete once change_profile is set.
        pa.findViewById(R.id.edit_btn).performClick();
        waitUntil(() -> prefs().getBoolean("change_profile", false));

        // Logging in with the new password fetches the stored profile, which also proves the
        // password changed.
        JSONObject u = new JSONArray(api("num", "2", "email", mob, "password", "newpass7", "imei", "")).getJSONObject(0);
        assertEquals("Sara Star|Sarah|Singing daily|" + pa.getString(R.string.female) + "|25|2|" + prefs().getString("city", ""),
                String.join("|", u.getString("view_name_app"), u.getString("first_name_app"), u.getString("status_app"),
                        u.getString("gender_app"), u.getString("birthday_app"), u.getString("province_app"), u.getString("city_app")));
        // The uploaded picture is stored as a .jpg, and the same path is saved in prefs.
        assertTrue(u.getString("image_user_app").endsWith(".jpg"));
        assertEquals(u.getString("image_user_app"), prefs().getString("image", ""));

        ctl.resume(); // change_profile: the profile page loads again
        // The resumed profile reloads and shows the new view name and status in its header, and
        // change_profile is cleared.
        waitUntil(() -> texts(list(profile).getChildAt(0)).contains("Sara Star"));
        assertTrue(texts(list(profile).getChildAt(0)).contains("Singing daily"));
        assertFalse(prefs().getBoolean("change_profile", true));
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void aPhotoTakenWhileTheProfileWasRecreatedGoesToTheCrop() throws Exception {
        Media.path = jpeg().getPath();
        ShadowContentResolver.registerProviderInternal("media", new Media());
        loginAs(user("Sara"), "Sara");
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        menu(c.get().findViewById(R.id.edit_img), c.get().getString(R.string.camera));
        // The camera's request code is kept so the result can be delivered to a new instance.
        int camera = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        Bundle state = new Bundle(); // the screen is recreated while the camera app is open
        // Saving state and then destroying the controller mimics the system recreating the screen.
        c.saveInstanceState(state).pause().stop().destroy();
        // The new instance is restored from that Bundle.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup(state).get();
        shadowOf(again).callOnActivityResult(camera, Activity.RESULT_OK, null);
        // The photo result still leads to CropActivity, so the pending capture survived the
        // recreation.
        assertEquals(CropActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void onlyTheOwnerDeletesAndAFailedLikeKeepsItsState() throws Exception {
        String omid = user("Omid"), sara = user("Sara");
        String post = publish(omid, "omid only", "2");
        StageHomeActivity home = home(sara, "Sara");
        StageRemixActivity a = follow(home, home.findViewById(R.id.remix_btn));
        waitUntil(() -> list(a).getChildCount() == 2);
        list(a).getChildAt(0).findViewById(R.id.setting).performClick();
        // On someone else's row the menu offers report only.
        assertEquals(Arrays.asList(a.getString(R.string.report)), titles(popup()));

        // The player is opened before the post is removed, so both screens hold it.
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        StageRemixPlayerActivity p = start(StageRemixPlayerActivity.class, nextStarted(a));
        api("num", "17", "post_id", post, "user_id", omid); // gone now: likes are refused
        tap(list(a).getChildAt(0).findViewById(R.id.like)); // the like request starts
        // The like request fails. Once it has ended, plus 400 ms more, the row still shows not
        // liked and a count of 0.
        waitUntil(() -> !a.mlist.get(0).is_like_loading);
        idle(400);
        assertEquals("0", a.mlist.get(0).liked);
        assertEquals("0", text(list(a).getChildAt(0), R.id.like_count));
        // The player also keeps its state after a refused like.
        tap(p.like);
        waitUntil(() -> p.like.getVisibility() == View.VISIBLE);
        assertEquals("0", p.like_count.getText().toString());
        assertEquals("0", p.data.liked);
    }

    @Test
    public void aRefusedProfileSaveChangesNothing() throws Exception {
        loginAs("999", "Ghost"); // no such user on the stand-in
        // change_profile starts false, so the last assertion shows that a refused save leaves it
        // unset.
        prefs().edit().putString("password", "secret1").putBoolean("change_profile", false).commit();
        ProfileActivity pa = start(ProfileActivity.class);
        edit(pa, R.id.edit_username, R.id.et_username, "Ghost Writer");
        pa.findViewById(R.id.edit_btn).performClick();
        waitToast(pa, R.string.programm_error);
        // The stored view name keeps its old value.
        assertEquals("Ghost", prefs().getString("view_name", ""));
        assertFalse(prefs().getBoolean("change_profile", false));
    }

    @Test
    public void theDraftsFilterShowsAndOpensDrafts() throws Exception {
        String sara = user("Sara");
        String published = publish(sara, "out in the world", "2");
        // Restarts the server so the next upload is stored as a draft. finally restores SETTINGS
        // even if publishing throws, so later tests see the normal settings.
        restartWith("{\"daily_upload_limit\":0,\"page_size\":3,\"upload_status\":\"draft\"}");
        String draft;
        try {
            draft = publish(sara, "not ready yet", "2");
        } finally {
            restartWith(SETTINGS);
        }
        loginAs(sara, "Sara");
        // The user's own id with my_profile true opens the owner's view of the profile.
        StageProfileActivity a = start(StageProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StageProfileActivity.class).putExtra("user_id", sara).putExtra("my_profile", true));
        ListView lv = list(a);
        // Both posts are listed, and the draft, published last, comes first.
        waitUntil(() -> a.mlist.size() == 2 && lv.getChildCount() > 1);
        assertEquals(draft, a.mlist.get(0).id);
        // With the published filter, clicking position 1, below the header, opens the published
        // post; its JSON arrives in the data extra.
        menu(a.findViewById(R.id.filter_btn), a.getString(R.string.profile_published));
        waitUntil(() -> lv.getChildCount() == 2);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertTrue(nextStarted(a).getStringExtra("data").contains("\"id\":\"" + published + "\""));
        // With the drafts filter, the draft is at the same position.
        menu(a.findViewById(R.id.filter_btn), a.getString(R.string.profile_drafts));
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertTrue(nextStarted(a).getStringExtra("data").contains("\"id\":\"" + draft + "\""));
    }

    @Test
    public void theTopListHidesTheFilter() throws Exception {
        String omid = user("Omid"), sara = user("Sara"), nika = user("Nika");
        String older = publish(omid, "loved a lot", "2");
        publish(omid, "newer, less loved", "3");
        // num 12 for two other users gives the older post two likes.
        api("num", "12", "post_id", older, "user_id", sara);
        api("num", "12", "post_id", older, "user_id", nika);
        StageHomeActivity home = home(sara, "Sara");
        // top_btn opens StageRemixActivity as the top list.
        StageRemixActivity a = follow(home, home.findViewById(R.id.top_btn));
        waitUntil(() -> a.mlist.size() == 2 && list(a).getChildCount() == 3);
        assertEquals(View.GONE, a.findViewById(R.id.filter_btn).getVisibility());
        assertEquals(a.getString(R.string.top_music_title), ((TextView) a.findViewById(R.id.title_tv)).getText().toString());
        // The older post comes first because it has more likes.
        assertEquals(older, a.mlist.get(0).id);
        assertEquals("2", text(list(a).getChildAt(0), R.id.like_count));
    }
}
