/*
 * Logs a new user in, opens the home screen and checks its rank list against the num 222008 reply
 * for that user. It then presses each of nine home buttons in turn, checks the class of the
 * activity each one starts, builds that activity from the started intent and lets it run for two
 * seconds. Each screen's visible text is printed, and the screen must not be finishing, so a
 * screen that closes itself as it starts fails the test.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends StageTestBase {

    @Test
    public void everySectionOpensFromHome() throws Exception {
        String me = newUser("09120000011", "Nika");
        loginAs(me, "Nika");
        StageHomeActivity home = start(StageHomeActivity.class);
        // The ranking: row 0 is the user, then the top users of the stand-in.
        ListView ranks = (ListView) home.findViewById(R.id.rank_list);
        // Rows arrive asynchronously, so the test waits for more than one row, meaning the
        // server's list has been loaded.
        waitUntil(() -> ranks.getAdapter().getCount() > 1);
        org.json.JSONArray users = new org.json.JSONArray(api("num", "222008", "user_id", me)).getJSONObject(0).getJSONArray("users");
        assertEquals(users.length(), home.mListItems.size());
        assertEquals(users.getJSONObject(1).getString("id"), home.mListItems.get(1).id);
        // buttons and screens are parallel arrays matched by index; the remix and top buttons both
        // open StageRemixActivity.
        int[] buttons = {R.id.songs_btn, R.id.remix_btn, R.id.top_btn, R.id.make_music_btn, R.id.my_files_btn,
                R.id.my_profile_btn, R.id.chats_btn, R.id.settings_btn, R.id.contact_btn};
        Class<?>[] screens = {StageSingsActivity1.class, StageRemixActivity.class, StageRemixActivity.class,
                StageMakeMusicActivity.class, MyFileActivity.class, StageProfileActivity.class, ChatListActivity.class,
                SettingActivity.class, ContactActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            idle(2000);
            System.out.println("== " + screens[i].getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
            assertFalse(screen.isFinishing());
        }
    }
}
