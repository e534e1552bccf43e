/*
 * Robolectric tests drive MainActivity through its five bottom-navigation tabs, an activity
 * recreation, a tab whose view throws, and the update check served by a local UpdateServer. Each
 * test signs in through the AppTestBase helpers, starts the activity and idles the main looper so
 * clicks and fragment transactions settle before asserting. The shown() helper finds the one
 * visible fragment in the container. BrokenTab's static fail flag decides whether its view build
 * throws, and broken() sets up the error page that two tests act on. The update tests start an
 * UpdateServer and always stop it in finally.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norbelix.delta.squad.AppTestBase;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.CrashLog;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.forum.ForumFragment;
import com.norbelix.delta.squad.ui.login.LoginActivity;
import com.norbelix.delta.squad.ui.main.HomeFragment;
import com.norbelix.delta.squad.ui.main.MainActivity;
import com.norbelix.delta.squad.ui.main.SafeFragment;
import com.norbelix.delta.squad.ui.match.MatchesFragment;
import com.norbelix.delta.squad.ui.mine.MineFragment;
import com.norbelix.delta.squad.ui.team.HallFragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.UpdateServer;

public class MainTest extends AppTestBase {

    /** The fragment MainActivity shows in its container. */
    private static Fragment shown(MainActivity a) {
        // Returns the first visible fragment, or null when none is visible; callers call
        // getClass() on the result, so no visible tab fails the test with a NullPointerException.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    @Test
    public void fiveTabsSwitchAndKeepTheirFragments() throws Exception {
        as(register());
        MainActivity a = start(MainActivity.class, null);
        int[] ids = {R.id.nav_home, R.id.nav_team, R.id.nav_forum, R.id.nav_match, R.id.nav_mine};
        Class<?>[] types = {HomeFragment.class, HallFragment.class, ForumFragment.class, MatchesFragment.class, MineFragment.class};
        Fragment[] seen = new Fragment[5];
        // The first round records each tab's fragment; the second round asserts the very same
        // instances come back, so switching must reuse fragments and not build new ones.
        for (int round = 0; round < 2; round++)
            for (int i = 0; i < 5; i++) {
                a.findViewById(ids[i]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Fragment f = shown(a);
                assertEquals(types[i], f.getClass());
                if (round == 1) assertSame(seen[i], f);
                seen[i] = f;
            }
        // The render watchdog (2.5 s) finds the shown tab laid out and leaves the screen alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(a.findViewById(R.id.bottomNav));
        assertNull(find(a, "界面加载失败"));
    }

    @Test
    public void recreatedActivityKeepsOneFragmentPerTab() throws Exception {
        as(register());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.nav_forum).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // As after a rotation: the fragment manager brings back the home and forum tabs.
        MainActivity a = c.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForumFragment.class, shown(a).getClass());
        for (int id : new int[]{R.id.nav_home, R.id.nav_forum}) {
            a.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int visible = 0;
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.isVisible()) visible++;
            assertEquals(1, visible);
            // Only home and forum were ever opened, so the restored manager must hold exactly two
            // fragments; a duplicate restored tab would raise the count or make two fragments
            // visible at once.
            assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void refreshesTheStoredUser() throws Exception {
        JSONObject login = register();
        // Changes the nickname on the server, then signs in again with the old login reply, so the
        // stored user still has the earlier nickname until MainActivity refreshes it.
        as(login, () -> Api.putJson("/api/user/profile", new JSONObject().put("nickname", "新名字").put("gameId", "").put("soldierClass", "突击")));
        as(login);
        // Before the activity starts, the stored nickname is still the username from the login
        // reply, which proves the later wait sees a refresh and not a stale value.
        assertEquals(login.getJSONObject("userInfo").getString("username"), Session.user().getString("nickname"));
        start(MainActivity.class, null);
        waitFor(() -> "新名字".equals(Session.user().optString("nickname")));
    }

    /** A tab whose view fails while fail is set. */
    public static class BrokenTab extends SafeFragment {
        /**
         * Static so the test can flip it between the failing build and the retry without holding
         * the fragment instance that the manager creates.
         */
        static boolean fail;

        @Override
        protected View safeOnCreateView(LayoutInflater inf, ViewGroup box, Bundle s) {
            // The message is what the error page and, later, the crash dialog must show.
            if (fail) throw new IllegalStateException("坏掉的视图");
            return new View(requireContext());
        }
    }

    private static MainActivity broken() throws Exception {
        as(register());
        MainActivity a = start(MainActivity.class, null);
        BrokenTab.fail = true;
        // commitNow runs the add at once, so the view has already failed and the error page is
        // present for the asserts that follow.
        a.getSupportFragmentManager().beginTransaction().add(R.id.container, new BrokenTab()).commitNow();
        assertNotNull(find(a, "界面加载失败"));
        assertNotNull(find(a, "坏掉的视图"));
        return a;
    }

    @Test
    public void errorPageRetryBuildsTheViewAgain() throws Exception {
        MainActivity a = broken();
        BrokenTab.fail = false;
        click(a, "重试");
        assertNull(find(a, "界面加载失败"));
    }

    @Test
    public void errorPageLogoutAndTheCrashReport() throws Exception {
        MainActivity a = broken();
        Context c = RuntimeEnvironment.getApplication();
        // The crash log names BrokenTab.onCreateView even though the tab overrides
        // safeOnCreateView.
        assertTrue(CrashLog.read(c).contains("BrokenTab.onCreateView"));
        click(a, "退出登录");
        assertNull(Session.token());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // After logout, the login screen shows the saved crash in a dialog; its positive button
        // empties the log, so a second start shows no new dialog and the latest one is still d.
        start(LoginActivity.class, null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), "坏掉的视图"));
        dialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(CrashLog.read(c));
        start(LoginActivity.class, null);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertSame(d, latest);
    }

    private static final String UPDATE = "{\"android\":{\"versionCode\":12,\"version\":\"1.3.0\","
            + "\"url\":\"https://app.example/delta/squad-1.3.0.apk\",\"releaseNotes\":\"新增战队战绩\"}}";

    @Test
    public void updateCheckOffersTheNewVersion() throws Exception {
        UpdateServer update = UpdateServer.start(UPDATE);
        try {
            as(register());
            MainActivity a = start(MainActivity.class, null);
            // The update check runs on its own after start, so the test waits for any dialog to
            // appear rather than clicking anything.
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(find(d, "发现新版本 v1.3.0"));
            assertNotNull(find(d, "新增战队战绩"));
            dialog(AlertDialog.BUTTON_POSITIVE);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("https://app.example/delta/squad-1.3.0.apk", i.getDataString());
        } finally {
            update.stop();
        }
    }

    @Test
    public void updateCheckShowsNothingWithoutANewerVersion() throws Exception {
        // Two replies that must stay silent: replace turns versionCode 12 into 9, which is lower
        // (the string holds "12" nowhere else), and an HTML body that is not JSON at all.
        for (String body : new String[]{UPDATE.replace("12", "9"), "<html>维护中</html>"}) {
            UpdateServer update = UpdateServer.start(body);
            try {
                as(register());
                MainActivity a = start(MainActivity.class, null);
                // Waiting until the server has answered once makes sure the request really ran, so
                // a missing dialog below is not just a check that has not started yet.
                waitFor(() -> update.served() == 1);
                // The reply has half a second more to bring a dialog.
                long end = System.currentTimeMillis() + 500;
                waitFor(() -> System.currentTimeMillis() > end);
                assertNull(ShadowDialog.getLatestDialog());
                assertEquals(HomeFragment.class, shown(a).getClass());
                assertNull(find(a, "界面加载失败"));
            } finally {
                update.stop();
            }
        }
    }
}
