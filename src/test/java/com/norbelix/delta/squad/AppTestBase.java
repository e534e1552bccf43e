/*
 * Shared Robolectric harness. Each test class gets one in-process SquadServer on a free port, and
 * the squad.api property points Api at it. Helpers create accounts through the real API, solving
 * captchas with the code read from the server's store. They switch the global Session between
 * logins, start activities and drive the UI by text: waitFor pumps the main looper while
 * background calls finish, find searches shown views, click and dialog tap, and opened follows
 * started intents. Because Session is global, each helper leaves its login in place, and the next
 * API call runs as that user.
 */
package com.norbelix.delta.squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.SquadServer;

/** Runs the app's screens under Robolectric against the server replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Subclasses use it to read captcha codes straight from the server.
     */
    protected static SquadServer server;
    /**
     * Static counter, shared by every subclass in the JVM, that keeps generated usernames
     * distinct.
     */
    private static int users;

    @BeforeClass
    public static void startServer() {
        // server.port() then reports the port actually bound, and the property points Api at that
        // port.
        server = SquadServer.start(0);
        System.setProperty("squad.api", "http://localhost:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A new account registered through the API; its token and userInfo. */
    protected static JSONObject register() throws Exception {
        // Names look like user3_41527, built from the counter and a nanoTime remainder below
        // 100000. Password secret1 is what later logins in the tests reuse.
        return auth("/api/auth/register", "user" + (++users) + "_" + System.nanoTime() % 100000, "secret1");
    }

    protected static JSONObject auth(String path, String username, String password) throws Exception {
        // Cleared first, so the captcha and auth requests go out without a previous user's token.
        Session.clear();
        JSONObject cap = (JSONObject) Api.get("/api/auth/captcha");
        String id = cap.getString("captchaId");
        return (JSONObject) Api.postJson(path, new JSONObject().put("username", username).put("password", password)
                .put("captchaId", id).put("captchaCode", server.captchaCode(id)));
    }

    protected static JSONObject admin() throws Exception {
        return auth("/api/auth/login", "admin", "admin123");
    }

    /** Makes the session that of the given login, as LoginActivity leaves it. */
    protected static JSONObject as(JSONObject login) throws Exception {
        // Expects the login shape auth returns: a token string and a userInfo object.
        Session.login(login.getString("token"), login.getJSONObject("userInfo"));
        return login;
    }

    /** Runs a call as the given login, then leaves that session in place. */
    protected static Object as(JSONObject login, Http.Task<Object> call) throws Exception {
        as(login);
        return call.run();
    }

    /** A new user whose role application an admin approved; the session is left on the manager. */
    protected static JSONObject manager() throws Exception {
        JSONObject u = register();
        // The application is made as the new user and the audit is done as admin, so the session
        // switches twice here.
        as(u, () -> Api.postJson("/api/role/apply", new JSONObject().put("applyRole", "manager").put("reason", "r")));
        JSONObject page = (JSONObject) as(admin(), () -> Api.get("/api/admin/role-application/page?page=1&size=50&status=pending"));
        // Relies on the new user's application being the first pending entry on the page.
        long id = page.getJSONArray("list").getJSONObject(0).getLong("id");
        // Still runs as admin, because the previous as call left the admin session in place.
        Api.putJson("/api/admin/role-application/" + id + "/audit", new JSONObject().put("approve", true));
        // The local userInfo still holds the role from registration, so it is patched before the
        // session is switched back to this user.
        u.getJSONObject("userInfo").put("role", "manager");
        return as(u);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // setup drives create, start and resume before the activity is returned.
        return c.setup().get();
    }

    /** Lets the main looper and the app's background calls run until cond holds. */
    protected static void waitFor(BooleanSupplier cond) {
        // Ten-second budget. Each round runs main-looper work due within 10 ms, then sleeps 10 ms
        // so pool threads can finish and post their callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so a caller never continues past a condition that didn't hold.
        fail("timed out");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitToast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text also satisfies
        // it.
        waitFor(() -> text.equals(toast()));
    }

    /** The shown TextView whose text contains the given text, or null. */
    protected static TextView find(View v, String text) {
        // Hidden subtrees are skipped entirely, so text in a GONE view or under a hidden parent is
        // never found.
        if (!v.isShown()) return null;
        // Matches on containment, not equality, and returns the first match in depth-first order.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    protected static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** Waits for the text to show, then taps it or its nearest clickable parent. */
    protected static void click(Activity a, String text) {
        waitFor(() -> find(a, text) != null);
        View v = find(a, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs the click's queued main-thread work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a to start an activity, checks its class and starts it in its turn. */
    protected static <T extends Activity> T opened(Activity a, Class<T> cls) {
        // peek leaves the intent queued; getNextStartedActivity then consumes it, so a later call
        // sees the next one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Robolectric can't drag: runs the SwipeRefreshLayout's refresh listener. */
    protected static void pull(View refresh) throws Exception {
        // Reads the private field by its name, so this depends on the library's internal field
        // mListener.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    protected static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Types the texts into the EditTexts of the dialog shown last, in order, then taps its positive button. */
    protected static void answer(String... texts) {
        // EditTexts are filled in depth-first view order. More EditTexts than texts throws
        // ArrayIndexOutOfBoundsException.
        fill(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, 0);
        dialog(AlertDialog.BUTTON_POSITIVE);
    }

    private static int fill(View v, String[] t, int i) {
        // i counts the texts used so far and is passed through the recursion as the return value.
        if (v instanceof EditText) ((EditText) v).setText(t[i++]);
        else if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) i = fill(((ViewGroup) v).getChildAt(k), t, i);
        return i;
    }

    /** Taps a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
    protected static void dialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
