/*
 * Tests of the login screen. Each test opens LoginActivity through the launcher intent, waits for
 * the captcha image, fills the four inputs and submits. The captcha is solved with the code the
 * server stored for the screen's private captchaId. The tests cover captcha reloads, local checks
 * that never reach the server, server refusals, and successful login or registration that hands
 * over to MainActivity with a stored token.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norbelix.delta.squad.AppTestBase;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.login.LoginActivity;
import com.norbelix.delta.squad.ui.main.MainActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    /** The start: the manifest's launcher opens LoginActivity's form, with the server's captcha. */
    private LoginActivity open() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Checks that the manifest's launcher really is this activity before starting it with that
        // intent.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity a = start(LoginActivity.class, launch);
        // The form is used only after the captcha image has loaded.
        waitFor(() -> captcha(a) != null);
        return a;
    }

    private static Drawable captcha(LoginActivity a) {
        return ((ImageView) a.findViewById(R.id.imgCaptcha)).getDrawable();
    }

    private static void fill(LoginActivity a, String user, String pwd, String pwd2, String code) {
        ((EditText) a.findViewById(R.id.etUsername)).setText(user);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pwd);
        ((EditText) a.findViewById(R.id.etPassword2)).setText(pwd2);
        ((EditText) a.findViewById(R.id.etCaptcha)).setText(code);
    }

    /** The code of the captcha the screen shows, read from the server's store. */
    private static String code(LoginActivity a) throws Exception {
        // captchaId is private, so reflection reads the id the screen fetched; the field name must
        // match.
        Field f = LoginActivity.class.getDeclaredField("captchaId");
        f.setAccessible(true);
        return server.captchaCode((String) f.get(a));
    }

    private static void submit(LoginActivity a) {
        a.findViewById(R.id.btnSubmit).performClick();
    }

    private static void waitForMain(LoginActivity a) {
        // Success finishes the login screen, starts MainActivity and leaves a token in Session.
        waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Session.token());
    }

    @Test
    public void captchaReloadsOnTapAndOnTabSwitch() {
        LoginActivity a = open();
        // A nonzero intrinsic width shows that an image was decoded, not an empty drawable set.
        assertTrue(((ImageView) a.findViewById(R.id.imgCaptcha)).getDrawable().getIntrinsicWidth() > 0);
        Drawable first = captcha(a);
        a.findViewById(R.id.imgCaptcha).performClick();
        // Each reload must set a new Drawable object; tapping the image and switching tabs both
        // trigger one.
        waitFor(() -> captcha(a) != null && captcha(a) != first);
        Drawable second = captcha(a);
        a.findViewById(R.id.tabReg).performClick();
        waitFor(() -> captcha(a) != null && captcha(a) != second);
        // The register tab shows the confirmation field and relabels the button; the login tab
        // hides the field again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.etPassword2).getVisibility());
        assertEquals("注 册", text(a, R.id.btnSubmit).getText().toString());
        Drawable third = captcha(a);
        a.findViewById(R.id.tabLogin).performClick();
        waitFor(() -> captcha(a) != null && captcha(a) != third);
        assertEquals(View.GONE, a.findViewById(R.id.etPassword2).getVisibility());
    }

    @Test
    public void registerOpensMainLoggedIn() throws Exception {
        LoginActivity a = open();
        a.findViewById(R.id.tabReg).performClick();
        waitFor(() -> captcha(a) != null);
        fill(a, "newbie", "secret1", "secret1", code(a));
        submit(a);
        waitForMain(a);
        assertEquals("注册成功", toast());
        assertEquals("newbie", Session.user().getString("username"));
    }

    @Test
    public void formRefusesWithoutARequest() {
        LoginActivity a = open();
        a.findViewById(R.id.tabReg).performClick();
        // Each row gives the username, password, confirmation, captcha and expected toast.
        // Passwords of 5 and 33 characters fall outside the 6 to 32 range.
        String[][] cases = {
                {"", "secret1", "secret1", "abcd", "请输入用户名和密码"},
                {"bob", "", "", "abcd", "请输入用户名和密码"},
                {"bob", "12345", "12345", "abcd", "密码长度须为 6~32 位"},
                {"bob", "123456789012345678901234567890123", "123456789012345678901234567890123", "abcd", "密码长度须为 6~32 位"},
                {"bob", "secret1", "secret2", "abcd", "两次密码不一致"},
                {"bob", "secret1", "secret1", "", "请输入图形验证码"},
        };
        for (String[] c : cases) {
            fill(a, c[0], c[1], c[2], c[3]);
            submit(a);
            assertEquals(c[4], toast());
            // The button stays enabled, which shows the refusal happened before any request
            // disabled it.
            assertTrue(a.findViewById(R.id.btnSubmit).isEnabled());
        }
    }

    @Test
    public void serverRefusalsToastAndReloadTheCaptcha() throws Exception {
        // An existing account whose name the second attempt reuses; Session.clear drops the login
        // that register left.
        JSONObject existing = register();
        Session.clear();
        LoginActivity a = open();
        a.findViewById(R.id.tabReg).performClick();
        waitFor(() -> captcha(a) != null);

        fill(a, "someone", "secret1", "secret1", "wrong!");
        Drawable before = captcha(a);
        submit(a);
        // Submitting disables the button until the reply comes back.
        assertFalse(a.findViewById(R.id.btnSubmit).isEnabled());
        waitToast("验证码错误");
        // A refusal loads a new captcha, clears the captcha input and enables the button again.
        waitFor(() -> captcha(a) != null && captcha(a) != before);
        assertEquals("", text(a, R.id.etCaptcha).getText().toString());
        assertTrue(a.findViewById(R.id.btnSubmit).isEnabled());

        // The captcha is right but the username is taken, so the server refuses and no token is
        // stored.
        fill(a, existing.getJSONObject("userInfo").getString("username"), "secret1", "secret1", code(a));
        submit(a);
        waitToast("用户名已存在");
        assertNull(Session.token());
    }

    @Test
    public void loginOpensMainAndLasts() throws Exception {
        String name = register().getJSONObject("userInfo").getString("username");
        Session.clear();
        LoginActivity a = open();
        // The login tab leaves the confirmation field empty.
        fill(a, name, "wrongpass", "", code(a));
        submit(a);
        waitToast("用户名或密码错误");
        waitFor(() -> captcha(a) != null);
        fill(a, name, "secret1", "", code(a));
        submit(a);
        waitForMain(a);
        assertEquals("登录成功", toast());

        // With a token stored, a new LoginActivity finishes at once and forwards to MainActivity,
        // so the login lasts across launches.
        LoginActivity again = start(LoginActivity.class, null);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNotSame(a, again);
    }
}
