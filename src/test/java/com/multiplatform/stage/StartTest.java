/*
 * Drives the start-up screens (splash, rules, register and login) under Robolectric against the
 * server StageTestBase launches, and checks which screen each path opens and what lands in the
 * "init" prefs or on the server. The app's network work runs on real threads while the main looper
 * only moves when advanced, so results are awaited with waitUntil and nextStarted rather than read
 * straight after a click. The server and its data outlive a single test unless it is restarted, so
 * each test registers a different mobile number. The private helpers type into fields, read the
 * error line, click buttons by their text and pick rows in dialog lists.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class StartTest extends StageTestBase {

    @Test
    public void versionCheckPassesAndOpensRegisterWhenLoggedOut() throws Exception {
        // No login is stored in prefs, so the splash's version check under the default settings
        // (settings() returns null) leads to the register screen; nextStarted polls until the
        // splash starts something.
        Intent next = nextStarted(start(SplashActivity.class));
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void versionCheckOpensHomeWhenLoggedIn() throws Exception {
        // newUser registers on the server and loginAs stores that id with login=true, which is
        // what turns the splash towards home.
        loginAs(newUser("09120000001", "Sara"), "Sara");
        Intent next = nextStarted(start(SplashActivity.class));
        assertEquals(StageHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The gate's answers: a server message (7), a required (6) and an optional (5) update, no server (1). */
    @Test
    public void versionCheckCodesStopTheStart() throws Exception {
        // Each row's first column is a settings overlay for the server; the second column is never
        // read. The overlays' gate_state values are "2", "1" and "0", and the last two both set
        // gate_version to "99".
        String[][] gates = {
                {"{\"gate_state\":\"2\",\"gate_message\":\"Closed for \\\"repairs\\\"\"}", null},
                {"{\"gate_state\":\"1\",\"gate_version\":\"99\"}", null},
                {"{\"gate_state\":\"0\",\"gate_version\":\"99\"}", null}};
        String[] messages = new String[3];
        for (int i = 0; i < gates.length; i++) {
            // startServer stops the running server first and relaunches it with this overlay, so
            // each pass sees a fresh server.
            startServer(gates[i][0]);
            SplashActivity splash = start(SplashActivity.class);
            // The splash answers with an AlertDialog instead of moving on, and the wait also
            // requires that dialog to be showing.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            messages[i] = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The dialog must halt the start: the splash has launched no other screen.
            assertTrue(shadowOf(splash).getNextStartedActivity() == null);
            // Dismissing and resetting keeps the next pass's waitUntil from seeing this pass's
            // dialog as its own.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        assertEquals("Closed for \"repairs\"", messages[0]); // sent with its quotes escaped
        // The required and optional updates must produce different messages, though both overlays
        // name the same version.
        assertFalse(messages[1].equals(messages[2]));
        // With the server stopped and its port lock released, the splash cannot reach it; server
        // is now null, so the next test's ensureServer starts one with the default settings.
        stopServer();
        start(SplashActivity.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Only the difference from the optional-update message is checked here.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(messages[2]));
    }

    @Test
    public void rulesLoadAndAreShownOnFirstUse() throws Exception {
        // With no "first" flag stored, the register screen starts the rules screen by itself.
        RegisterActivity register = start(RegisterActivity.class);
        Intent rules = nextStarted(register);
        assertEquals(RulesActivity.class.getName(), rules.getComponent().getClassName());
        RulesActivity screen = start(RulesActivity.class, rules);
        // The agree button becoming enabled is the sign the wait takes for the rules having
        // arrived.
        waitUntil(() -> screen.findViewById(R.id.agree_btn).isEnabled());
        String text = ((TextView) screen.findViewById(R.id.rules_txt)).getText().toString();
        // The shown text is matched against post 51 fetched directly with num=1, by its first 20
        // characters; substring throws if the screen shows fewer than 20.
        assertTrue(new JSONArray(api("num", "1", "post_id", "51")).getJSONObject(0).getString("content").startsWith(text.substring(0, 20)));
        // Showing the rules sets "first" to false (the default read here is true), so later starts
        // of the register screen skip them.
        assertFalse(prefs().getBoolean("first", true));
    }

    @Test
    public void registerWithPhotoCityGenderAgeOpensHome() throws Exception {
        // With "first" false no rules screen is started, so nextStarted further down returns the
        // home intent rather than the rules one.
        prefs().edit().putBoolean("first", false).commit();
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.name_et, "Mina Rad");
        type(register, R.id.email_et, "09121112233");
        type(register, R.id.pass_et, "secret77");
        // The gender field opens an AlertDialog list and its item 1 is chosen.
        register.findViewById(R.id.male_female).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        register.findViewById(R.id.age).performClick();
        // The age dialog reuses the listview_province id for its list; position 15 is picked.
        pick(ShadowDialog.getLatestDialog(), R.id.listview_province, 15);
        register.findViewById(R.id.city).performClick();
        // The city dialog holds two lists: a province is picked first, then a city from the second
        // list.
        Dialog cities = ShadowDialog.getLatestDialog();
        pick(cities, R.id.listview_province, 0);
        pick(cities, R.id.listview_city, 0);
        // The photo: picked in the gallery (the device's media store, here a provider of the test), then cropped.
        File picture = new File(register.getExternalFilesDir(null), "picked.jpg");
        // A solid 940×528 bitmap saved as JPEG in the app's external files dir; Media hands back
        // its path as _data for any query.
        Bitmap photo = Bitmap.createBitmap(940, 528, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media.path = picture.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        register.findViewById(R.id.pic).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), register.getString(R.string.gallery));
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent cropIntent = shadowOf(register).getNextStartedActivity();
        CropActivity crop = start(CropActivity.class, cropIntent);
        // Moves the main looper on 100 ms before Save is pressed on the crop screen.
        idle(100);
        crop.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> crop.isFinishing());
        // The crop screen's result intent is fed back to the register screen as the answer to the
        // crop request it started.
        shadowOf(register).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        register.findViewById(R.id.register_btn).performClick();
        Intent home = nextStarted(register);
        assertEquals(StageHomeActivity.class.getName(), home.getComponent().getClassName());
        // The home intent carries register=true, the extra that makes home show the intro.
        assertTrue(home.getBooleanExtra("register", false));
        assertEquals("Mina Rad", prefs().getString("first_name", ""));
        // The stored image URL points at the test server, so the cropped photo went through it.
        assertTrue(prefs().getString("image", "").startsWith("http://127.0.0.1:8080/"));
    }

    @Test
    public void registerRefusesAnExistingUserAndEmptyFields() throws Exception {
        // Registers the number used further down beforehand, so the server reports that user as
        // existing.
        newUser("09125550000", "Taken");
        prefs().edit().putBoolean("first", false).commit();
        RegisterActivity register = start(RegisterActivity.class);
        register.findViewById(R.id.register_btn).performClick();
        // Empty-field errors are asserted right after the click, without waiting.
        assertEquals(register.getString(R.string.error_all_empty), error(register));
        type(register, R.id.name_et, "Someone");
        register.findViewById(R.id.register_btn).performClick();
        assertEquals(register.getString(R.string.error_mobile_empty), error(register));
        type(register, R.id.email_et, "09125550000");
        type(register, R.id.pass_et, "secret77");
        register.findViewById(R.id.register_btn).performClick();
        // The existing-user error needs the server's answer, so it is awaited.
        waitUntil(() -> register.getString(R.string.error_user_exist).equals(error(register)));
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void loginOpensHomeAndAWrongPasswordIsRefused() throws Exception {
        // newUser always sets the password "secret1", which the second attempt uses.
        String id = newUser("09127770000", "Leyla");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_et, "09127770000");
        type(login, R.id.pass_et, "wrong-pass");
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> login.getString(R.string.login_fail).equals(error(login)));
        assertFalse(prefs().getBoolean("login", false));
        type(login, R.id.pass_et, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        Intent home = nextStarted(login);
        assertEquals(StageHomeActivity.class.getName(), home.getComponent().getClassName());
        // The stored user_id must be the id registration returned.
        assertEquals(id, prefs().getString("user_id", ""));
        assertTrue(prefs().getBoolean("login", false));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.error_msg)).getText().toString();
    }

    /**
     * Walks the whole tree and clicks every Button whose text matches, not only the first.
     */
    private static void click(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * populateItems lays out the list's rows so getChildAt returns a row; only laid-out rows are
     * children, so a position past them passes null as the view.
     */
    private static void pick(Dialog dialog, int listId, int position) {
        ListView list = (ListView) dialog.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }
}
