/*
 * Drives the chat feature end to end. Users are created on the local server and messages are sent
 * through its API with say. The pushes it queues are fed to GCMListenerService through
 * deliverPushes, and then the screens and ConversationHelper's store are checked. Every user
 * starts with the 1000 points from settings(), so the point counts below follow from the 150 that
 * opening a conversation costs. Loads and sends finish on other threads, so the tests wait with
 * waitUntil.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.multiplatform.helper.ConversationHelper;
import com.multiplatform.models.ChatObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ChatTest extends StageTestBase {
    static final String JUST_NOW = "لحظاتی پیش\n"; // TimeHelper's label for under a minute
    static final String YESTERDAY = "دیروز\n"; // and for 24 to 48 hours
    Application app;
    /**
     * Built again for each test, so pushes never reach a service from an earlier test.
     */
    ServiceController<GCMListenerService> listener;

    /** The users of these tests open their chats with points, as a bought plan would give them. */
    @Override
    protected String settings() {
        return "{\"start_points\": 1000}";
    }

    @Before
    public void freshChatStore() {
        app = RuntimeEnvironment.getApplication();
        ConversationHelper.database = null; // the static helper would keep the previous test's database
        listener = Robolectric.buildService(GCMListenerService.class).create();
    }

    static JSONObject user(String id) throws Exception {
        // Reads a user's record, points included, from the server state that state() returns.
        return state().getJSONObject("users").getJSONObject(id);
    }

    /** Hands a push message to the app's listener, one after another, as the push host does. */
    void push(String message) {
        // Every push uses flags 0 and start id 1, with the text in the "message" extra.
        listener.withIntent(new Intent(app, GCMListenerService.class).putExtra("message", message)).startCommand(0, 1);
    }

    /** Hands the listener every push the stand-in keeps for the user, and waits until the last is handled. */
    void deliverPushes(String userId) throws Exception {
        // The server keeps a user's queued pushes at /push/<id> as a JSON array of message
        // strings.
        JSONArray box = new JSONArray(new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:8080/push/" + userId).build()).execute().body().string());
        for (int i = 0; i < box.length(); i++) push(box.getString(i));
        ((ExecutorService) ReflectionHelpers.getField(listener.get(), "executor")).submit(() -> { }).get();
        idle(100);
    }

    /** Opens a conversation from `from` to `to` on the stand-in (paying its points) and sends the texts. */
    static void say(String from, String to, String... texts) throws Exception {
        // Request 222004 with an empty message opens the conversation, and request 1011 then posts
        // each text; called with no texts, say only opens the conversation.
        api("num", "222004", "user_id", from, "notification_user_id", to, "message", "");
        for (String t : texts) api("num", "1011", "user_id", from, "notification_user_id", to, "message", t);
    }

    ChatActivity openChat(String userId) {
        return start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("user_id", userId));
    }

    static int rows(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount();
    }

    static void pullDown(ChatActivity chat) throws Exception {
        // The layout keeps its refresh listener private, so the test reads it by reflection and
        // calls it with TOP, as a pull from the top would; the wait ends when ChatActivity clears
        // refreshing.
        SwipyRefreshLayout layout = chat.findViewById(R.id.swipyrefreshlayout);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener"))
                .onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> !chat.refreshing);
    }

    ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    @Test
    public void chatFromAProfileIsPaidForAndSends() throws Exception {
        // The replies name Bob, quotes escaped as JSON has them.
        String me = newUser("09120000101", "Ava"), bob = newUser("09120000102", "Bob \"B\"");
        loginAs(me, "Ava");
        StageProfileActivity profile = start(StageProfileActivity.class, new Intent(app, StageProfileActivity.class)
                .putExtra("user_id", bob).putExtra("my_profile", false));
        // The chat button starts ChatActivity, and nextStarted hands over that intent to build the
        // real activity.
        profile.findViewById(R.id.chat_btn).performClick();
        ChatActivity chat = start(ChatActivity.class, nextStarted(profile));
        TextView error = chat.findViewById(R.id.error_msg);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // A new conversation starts empty and unpaid: the error text says no_message, and the pay
        // text names the 150-point price.
        assertEquals(app.getString(R.string.no_message), error.getText().toString());
        assertTrue(((TextView) chat.findViewById(R.id.pay_tv)).getText().toString().contains("150 points"));

        View pay = chat.findViewById(R.id.pay_btn);
        pay.performClick();
        waitUntil(() -> pay.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.payment_chat_complete), ShadowToast.getTextOfLatestToast());
        // 1000 starting points minus the 150 paid leaves 850.
        assertEquals(850, user(me).getInt("points"));

        ((EditText) chat.findViewById(R.id.pm)).setText("Hello Bob");
        chat.findViewById(R.id.send).performClick();
        waitUntil(() -> rows(chat) == 1);
        waitUntil(() -> texts(chat.findViewById(R.id.listview)).contains("Hello Bob\n"));
        // The new row carries the sent text and the label for a message under a minute old.
        assertTrue(texts(chat.findViewById(R.id.listview)).contains(JUST_NOW));
        JSONArray messages = state().getJSONArray("messages");
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        // The server's last stored message has to go from the sender to the recipient with the
        // typed text.
        assertEquals(me + ">" + bob + ":Hello Bob", sent.getString("from") + ">" + sent.getString("to") + ":" + sent.getString("message"));
        // The push for the message is the first entry in the recipient's outbox.
        assertTrue(state().getJSONObject("outbox").getJSONArray(bob).getString(0).contains("Hello Bob"));

        pullDown(chat); // a chat opened empty has nothing older: the sent message must not come again
        assertEquals(1, rows(chat));
    }

    @Test
    public void historyPagesByTenAndOnlyTheOpenSendersMessagesArrive() throws Exception {
        String me = newUser("09120000111", "Ava"), bob = newUser("09120000112", "Bob"), cat = newUser("09120000113", "Cat");
        loginAs(me, "Ava");
        // Twelve texts, m1 to m12, so one page of ten leaves two older messages.
        String[] texts = new String[12];
        for (int i = 0; i < 12; i++) texts[i] = "m" + (i + 1);
        say(bob, me, texts);
        deliverPushes(me);

        ChatActivity chat = openChat(bob);
        // The first page holds the newest ten, m3 to m12, oldest first.
        waitUntil(() -> rows(chat) == 10);
        assertEquals("m3", ((ChatObject) chat.adapter.getItem(0)).msg);
        pullDown(chat);
        // One pull loads the last two messages; a second pull finds nothing older and leaves 12
        // rows.
        assertEquals(12, rows(chat));
        assertEquals("m1", ((ChatObject) chat.adapter.getItem(0)).msg);
        pullDown(chat);
        assertEquals(12, rows(chat));

        // A third user writes first and then m13 follows. Only the open sender's message joins
        // this chat, making 13 rows, while the other counts as one unread in the chat list.
        say(cat, me, "from cat");
        say(bob, me, "m13");
        deliverPushes(me);
        waitUntil(() -> rows(chat) == 13);
        assertEquals("m13", ((ChatObject) chat.adapter.getItem(12)).msg);
        int catUnread = -1;
        for (ChatObject c : ConversationHelper.get_chatlist(app)) if (c.user_id.equals(cat)) catUnread = c.unread;
        assertEquals(1, catUnread);
    }

    @Test
    public void tooFewPointsOpenThePaymentScreen() throws Exception {
        String me = newUser("09120000121", "Ava"), bob = newUser("09120000122", "Bob");
        for (int i = 0; i < 6; i++) say(me, newUser("0912000019" + i, "U" + i)); // 6 x 150 of the 1000 points
        loginAs(me, "Ava");
        ChatActivity chat = openChat(bob);
        chat.findViewById(R.id.pay_btn).performClick();
        // With 100 points left, 50 short of the 150 price, the pay button opens PaymentActivity
        // instead of paying.
        assertEquals(PaymentActivity.class.getName(), nextStarted(chat).getComponent().getClassName());
        assertEquals(app.getString(R.string.point_low), ShadowToast.getTextOfLatestToast());
        // The failed attempt takes no points and leaves the pay button on screen.
        assertEquals(100, user(me).getInt("points"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.pay_btn).getVisibility());
    }

    @Test
    public void blockedSendersAreDroppedAndMutedOnesNotNotified() throws Exception {
        String me = newUser("09120000131", "Ava"), bob = newUser("09120000132", "Bob"), cat = newUser("09120000133", "Cat");
        loginAs(me, "Ava");
        ChatActivity chatBob = openChat(bob);
        chatBob.findViewById(R.id.block_btn).performClick();
        // Blocking shows the block container over the chat.
        assertEquals(View.VISIBLE, chatBob.findViewById(R.id.block_container).getVisibility());
        ChatActivity chatCat = openChat(cat);
        chatCat.findViewById(R.id.mute_btn).performClick();

        say(bob, me, "from bob");
        say(cat, me, "from cat");
        deliverPushes(me);
        // The blocked sender's message leaves no conversation; the muted sender's is stored but
        // raises no notification.
        assertFalse(ConversationHelper.conversation_exist(app, bob));
        assertTrue(ConversationHelper.conversation_exist(app, cat));
        assertTrue(notices().getAllNotifications().isEmpty());

        // Tapping the container and confirming lifts the block, so the sender's next message is
        // stored again.
        chatBob.findViewById(R.id.block_container).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> chatBob.findViewById(R.id.block_container).getVisibility() == View.GONE);
        say(bob, me, "again");
        deliverPushes(me);
        assertTrue(ConversationHelper.conversation_exist(app, bob));
        waitUntil(() -> rows(chatBob) == 1); // the open chat shows it (and takes its notification away)
    }

    @Test
    public void chatListShowsConversationsAndFollowsNewMessages() throws Exception {
        String me = newUser("09120000141", "Ava"), bob = newUser("09120000142", "Bob"), cat = newUser("09120000143", "Cat");
        loginAs(me, "Ava");
        // The test writes the mute list as the user id wrapped in asterisks.
        prefs().edit().putString("mute_users", "*" + cat + "*").commit();
        say(bob, me, "hi", "are you there");
        say(cat, me, "hello");
        deliverPushes(me);

        ChatListActivity list = start(ChatListActivity.class);
        ListView lv = list.findViewById(R.id.listview);
        // Two conversations; the one whose message came last is the first row.
        waitUntil(() -> lv.getChildCount() == 2);
        // Each row reads name, last message, time label and unread count.
        assertEquals("Cat\nhello\n" + JUST_NOW + "1\n", texts(lv.getChildAt(0)));
        assertEquals("Bob\nare you there\n" + JUST_NOW + "2\n", texts(lv.getChildAt(1)));
        // The muted user's unread badge is gray and the other's is red.
        assertEquals(R.drawable.gray_circle, shadowOf(lv.getChildAt(0).findViewById(R.id.unread_cnt).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.red_circle, shadowOf(lv.getChildAt(1).findViewById(R.id.unread_cnt).getBackground()).getCreatedFromResId());

        // A row tap starts a screen carrying that row's user id.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals(bob, nextStarted(list).getStringExtra("user_id"));

        // The recycle button asks with delete_chat_desc, and confirming removes both the row and
        // the stored conversation.
        lv.getChildAt(0).findViewById(R.id.recycle).performClick();
        assertEquals(app.getString(R.string.delete_chat_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> lv.getChildCount() == 1);
        assertFalse(ConversationHelper.conversation_exist(app, cat));

        // A new message from the deleted conversation's user brings it back as the first row.
        say(cat, me, "back again");
        deliverPushes(me);
        waitUntil(() -> lv.getChildCount() == 2 && texts(lv.getChildAt(0)).contains("back again"));

        // A hand-built chat push dated 30 × 3600 × 1000 = 108,000,000 ms back, inside the
        // yesterday range. User 9 was never created on the server, and being the oldest, the row
        // goes last.
        push("{\"type\":\"chat\",\"user_id\":\"9\",\"name\":\"Dan\",\"image\":\"\",\"message\":\"old news\",\"date\":\""
                + (System.currentTimeMillis() - 30 * 3600 * 1000L) + "\"}"); // 30 hours ago
        waitUntil(() -> lv.getChildCount() == 3);
        assertEquals("Dan\nold news\n" + YESTERDAY + "1\n", texts(lv.getChildAt(2)));
    }

    @Test
    public void pushTokenIsRegisteredAndMessagesAreStoredNotifiedAndBroadcast() throws Exception {
        stopServer(); // a registration that can't reach the server says so
        Robolectric.buildService(GCMRegistrationIntentService.class).create().startCommand(0, 1);
        // The failure shows as a log entry under the RegIntentService tag.
        waitUntil(() -> !ShadowLog.getLogsForTag("RegIntentService").isEmpty());
        // Restarted with the same settings, so users again start with 1000 points.
        startServer(settings());
        String me = newUser("09120000151", "Ava"), bob = newUser("09120000152", "Bob"), cat = newUser("09120000153", "Cat");
        loginAs(me, "Ava");
        // Started with the refresh action, the InstanceID service has to hand the work to
        // GCMRegistrationIntentService, which is then run with that intent.
        Robolectric.buildService(GCMInstanceID.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Reads the same token the service sent and waits until the server's gcm map ties it to
        // the signed-in user.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
        waitUntil(() -> me.equals(state().getJSONObject("gcm").optString(token)));

        say(bob, me, "Hi Ava");
        say(cat, me, "Hi from Cat");
        deliverPushes(me);
        // The first stored message of the sender's conversation is the text sent.
        assertEquals("Hi Ava", ConversationHelper.get_messages(app, bob, "0").get(0).msg);
        // A chat notification uses the sender's numeric id as its id and the sender's name as its
        // title, and it opens ChatListActivity with the message JSON in "msg".
        Notification chat = notices().getNotification(Integer.parseInt(bob));
        assertEquals("Bob", shadowOf(chat).getContentTitle().toString());
        assertEquals(ChatListActivity.class.getName(), shadowOf(chat.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("msg").contains("\"msg\":\"Hi Ava\""));
        Notification fromCat = notices().getNotification(Integer.parseInt(cat));
        assertTrue(shadowOf(fromCat.contentIntent).getSavedIntent().getStringExtra("msg").contains("\"msg\":\"Hi from Cat\""));
        boolean broadcast = false;
        // At least one broadcast with the action update_activity has to have gone out.
        for (Intent i : shadowOf(app).getBroadcastIntents()) broadcast |= "update_activity".equals(i.getAction());
        assertTrue(broadcast);

        // A push that is not chat JSON; its two parts around the asterisks show as separate texts
        // in the screen that notification 0 opens.
        push("Sale***Ends today");
        waitUntil(() -> notices().getNotification(0) != null);
        Intent open = shadowOf(notices().getNotification(0).contentIntent).getSavedIntent();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        SettingActivity settings = start(SettingActivity.class, open);
        assertTrue(texts(settings.getWindow().getDecorView()).contains("Sale\nEnds today\n"));
    }

    @Test
    public void settingsWriteThePrefsTheAppReads() throws Exception {
        String me = newUser("09120000161", "Ava"), bob = newUser("09120000162", "Bob");
        loginAs(me, "Ava");
        SettingActivity settings = start(SettingActivity.class);
        assertTrue(texts(settings.getWindow().getDecorView()).contains(app.getString(R.string.setting_no_notify)));
        settings.findViewById(R.id.wake_switch).performClick();
        settings.findViewById(R.id.mute_switch).performClick();
        assertFalse(prefs().getBoolean("wake", true));
        assertTrue(prefs().getBoolean("mute_chat", false));
        EditText copy = settings.findViewById(R.id.copy_et);
        // A name containing a slash is answered with setting_copy_error; a plain name is saved
        // under "copy".
        copy.setText("a/b");
        settings.findViewById(R.id.copy_save_btn).performClick();
        assertEquals(app.getString(R.string.setting_copy_error), ShadowToast.getTextOfLatestToast());
        copy.setText("MySongs");
        settings.findViewById(R.id.copy_save_btn).performClick();
        assertEquals("MySongs", prefs().getString("copy", ""));

        ChatActivity chat = openChat(bob); // the screens follow "wake"
        // With wake off, the chat screen's window lacks FLAG_KEEP_SCREEN_ON.
        assertEquals(0, chat.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        say(bob, me, "muted?");
        deliverPushes(me);
        // With mute_chat on, the message is still stored, but no notification is raised.
        assertTrue(ConversationHelper.conversation_exist(app, bob));
        assertTrue(notices().getAllNotifications().isEmpty());
    }
}
