package com.multiplatform.stage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.multiplatform.stage.util.PaidBilling;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Runs the app's screens under Robolectric against the backend stand-in of stubs/server, started fresh per class. */
@RunWith(RobolectricTestRunner.class)
public abstract class StageTestBase {
    static final String BASE = System.getProperty("stage.basedir", ".");
    static Process server;
    static FileChannel portLock;

    /** Starts the stand-in server on the port that R.string.webservice names, its settings overlaid by the JSON given. */
    protected static void startServer(String settingsJson) throws Exception {
        stopServer();
        // Test runs of several checkouts share the port that the app's settings name: one at a time.
        portLock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "stage-test-8080.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        portLock.lock();
        File data = Files.createTempDirectory("stage-server").toFile();
        ProcessBuilder pb = new ProcessBuilder("python3", BASE + "/stubs/server/stage_server.py", "--port", "8080",
                "--data", data.getPath());
        if (settingsJson != null) {
            File settings = new File(data, "test-settings.json");
            try (FileWriter w = new FileWriter(settings)) { w.write(settingsJson); }
            pb.command().add("--settings");
            pb.command().add(settings.getPath());
        }
        server = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(new File(data, "server.log")).start();
        awaitServer();
    }

    /** Waits until the stand-in server takes connections. */
    protected static void awaitServer() throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8080)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) { server.destroy(); server.waitFor(); server = null; }
        if (portLock != null) { portLock.close(); portLock = null; }
    }

    /** The settings overlay of the stand-in that a test class starts with; none by default. */
    protected String settings() {
        return null;
    }

    @Before
    public void ensureServer() throws Exception {
        // Frames wait for the clock, so the screens' endless spinners don't spin the main looper forever.
        ShadowChoreographer.setPaused(true);
        if (server == null || !server.isAlive()) startServer(settings());
    }

    /** Posts a form to the stand-in as the app does and returns the raw body. */
    protected static String api(String... keyValues) throws Exception {
        FormBody.Builder fb = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) fb.add(keyValues[i], keyValues[i + 1]);
        Request r = new Request.Builder().url("http://127.0.0.1:8080/stage/").post(fb.build()).build();
        return new OkHttpClient().newCall(r).execute().body().string();
    }

    /** Registers a user on the stand-in and returns its id. */
    protected static String newUser(String mobile, String name) throws Exception {
        JSONObject o = new JSONArray(api("num", "3", "user_id", "", "email", mobile, "password", "secret1", "first_name", name,
                "view_name", name, "last_name", "", "province", "1", "city", "1", "gender", "", "birthday", "", "imei", "",
                "image", "")).getJSONObject(0);
        return o.getString("user_id");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("init", Context.MODE_PRIVATE);
    }

    /** Stores a logged-in user in the prefs the way Login does. */
    protected static void loginAs(String userId, String name) {
        prefs().edit().putBoolean("login", true).putString("user_id", userId).putString("view_name", name)
                .putString("first_name", name).commit();
    }

    /** Runs the main looper (and its clock) until the condition holds; the app's AsyncTasks work on real threads. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (condition.call()) return;
            Thread.sleep(30);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Runs the main looper's clock on by ms. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The stand-in's data folder (its --data argument). */
    protected static File data() {
        List<String> a = Arrays.asList(server.info().arguments().get());
        return new File(a.get(a.indexOf("--data") + 1));
    }

    /** The stand-in's saved state. */
    protected static JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data(), "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /** A private field of o, looked up from its class through the superclasses. */
    protected static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) { /* look in the superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    /** A swipe on a SwipyRefreshLayout, as its gesture ends: the listener the screen set. */
    protected static void pull(SwipyRefreshLayout l, SwipyRefreshLayoutDirection d) throws Exception {
        ((SwipyRefreshLayout.OnRefreshListener) field(l, "mListener")).onRefresh(d);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The item list of the popup menu showing last (a ListView in its own window). */
    protected static ListView popup() {
        ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return find(views.get(views.size() - 1), ListView.class);
    }

    protected static List<String> titles(ListView menu) {
        List<String> t = new ArrayList<>();
        for (int p = 0; p < menu.getAdapter().getCount(); p++) t.add(((MenuItem) menu.getAdapter().getItem(p)).getTitle().toString());
        return t;
    }

    /** Clicks the item of the popup menu showing last. */
    protected static void pickMenu(String title) {
        ListView menu = popup();
        int p = titles(menu).indexOf(title);
        assertTrue(title + " in " + titles(menu), p >= 0);
        menu.performItemClick(null, p, p);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the activity to start another screen and returns that intent. */
    protected static Intent nextStarted(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Cafe Bazaar on the device: PaymentActivity buys only through it. */
    protected static void installBazaar() {
        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = "com.farsitel.bazaar";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bazaar);
    }

    /** Opens the payment screen and waits for its plans. */
    protected static PaymentActivity openPayment(Intent intent) throws Exception {
        PaymentActivity p = start(PaymentActivity.class, intent);
        waitUntil(() -> p.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        return p;
    }

    /** Buys a plan on the payment screen the intent opens, as a paying user does: the store answers paid. */
    protected static void buyPlan(Intent payment, int planButton, String token) throws Exception {
        installBazaar();
        PaidBilling.set(token);
        try {
            PaymentActivity p = openPayment(payment);
            p.findViewById(planButton).performClick();
            waitUntil(p::isFinishing);
        } finally {
            PaidBilling.reset();
        }
    }

    /** The device's media store (a picture gallery and camera): every row's _data is the picture given. */
    public static class Media extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The texts of the visible TextViews (buttons included) of a screen, one per line. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
