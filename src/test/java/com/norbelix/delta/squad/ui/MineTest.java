/*
 * Robolectric tests cover the mine tab and the screens it opens: profile, password change,
 * deactivation, manager role applications, notices and the admin audit page. mine() opens the tab
 * and waits for the nickname, and profile() opens the profile screen from it and waits for the
 * role, so every check starts from loaded data. Server state is set up through Api calls under the
 * accounts returned by register(), manager() and admin(). row() finds a list row from its text,
 * dot() reads its unread marker, and tiles() reads the admin stat grid. Logins done through auth()
 * check that password changes and deactivation really took effect on the server.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.delta.squad.AppTestBase;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.admin.AdminActivity;
import com.norbelix.delta.squad.ui.login.LoginActivity;
import com.norbelix.delta.squad.ui.main.MainActivity;
import com.norbelix.delta.squad.ui.user.NoticeActivity;
import com.norbelix.delta.squad.ui.user.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MineTest extends AppTestBase {

    private static MainActivity mine() {
        MainActivity m = start(MainActivity.class, null);
        m.findViewById(R.id.nav_mine).performClick();
        // An empty nickname means the profile reply has not been shown yet, so waiting on it
        // orders the later reads after the load.
        waitFor(() -> !s(m, R.id.tvNick).isEmpty());
        return m;
    }

    private static <T extends Activity> T open(MainActivity m, int id, Class<T> cls) {
        m.findViewById(id).performClick();
        return opened(m, cls);
    }

    private static ProfileActivity profile() {
        ProfileActivity p = open(mine(), R.id.menuProfile, ProfileActivity.class);
        // The role text fills in only once the profile has loaded.
        waitFor(() -> !s(p, R.id.tvRole).isEmpty());
        return p;
    }

    private static String s(Activity a, int id) {
        return text(a, id).getText().toString();
    }

    /**
     * Climbs from the matching text up to the row view that is a direct child of the RecyclerView,
     * so callers can find a row's buttons or dot; the text must be inside a RecyclerView.
     */
    private static View row(Activity a, String text) {
        waitFor(() -> find(a, text) != null);
        View v = find(a, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static boolean dot(Activity a, String title) {
        return row(a, title).findViewById(R.id.dot).getVisibility() == View.VISIBLE;
    }

    private static String name(JSONObject login) throws Exception {
        return login.getJSONObject("userInfo").getString("username");
    }

    /**
     * Registered accounts use the password given here, so a refused login with it proves the old
     * password is gone after a change or the account after deactivation; the exception message
     * carries the server's reason.
     */
    private static void loginFails(String user) {
        assertEquals("用户名或密码错误", assertThrows(Exception.class, () -> auth("/api/auth/login", user, "secret1")).getMessage());
    }

    @Test
    public void mineTabShowsTheUserAndLogsOut() throws Exception {
        JSONObject u = manager();
        Api.putJson("/api/user/profile", new JSONObject().put("nickname", "小明").put("gameId", "G42"));
        Api.postJson("/api/team", new JSONObject().put("name", "夜鸦").put("maxMembers", 5));
        MainActivity m = mine();
        waitFor(() -> s(m, R.id.tvTeamState).equals("夜鸦"));
        // The five fields are joined with spaces and compared at once; the unread count of 1
        // matches the approval notice that a manager() account has, as noticesMarkReadOneAndAll
        // expects.
        assertEquals("小 小明 战队管理 账号 " + name(u) + " · ID G42 1", s(m, R.id.tvAvatar) + " " + s(m, R.id.tvNick) + " "
                + s(m, R.id.tvRole) + " " + s(m, R.id.tvSub) + " " + s(m, R.id.tvUnread));
        m.findViewById(R.id.btnLogout).performClick();
        answer();
        waitFor(m::isFinishing);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        assertEquals(flags, i.getFlags() & flags);
        assertNull(Session.token());
    }

    @Test
    public void logoutEndsWhenTheTabGoesDuringTheRequest() throws Exception {
        as(register());
        MainActivity m = mine();
        m.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tap's listener starts the request, then the dialog closes; the tab goes before the
        // reply is handled.
        while (d.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
        FragmentManager fm = m.getSupportFragmentManager();
        // Removing the tab while the logout reply is still pending checks that the activity still
        // finishes, opens login and clears the token.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.container)).commitNow();
        waitFor(m::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertNull(Session.token());
    }

    @Test
    public void freshUserShowsEmptyStates() throws Exception {
        as(register());
        MainActivity m = mine();
        waitFor(() -> s(m, R.id.tvTeamState).equals("未加入战队"));
        assertEquals("", s(m, R.id.tvUnread));
        // View.GONE is 8, VISIBLE is 0 and INVISIBLE is 4, so the bitwise AND equals GONE only
        // when both views are GONE; one VISIBLE view gives 8 & 0 = 0 and the assertion fails.
        assertEquals(View.GONE, m.findViewById(R.id.menuAdmin).getVisibility() & m.findViewById(R.id.adminDivider).getVisibility());
        NoticeActivity n = open(m, R.id.menuNotice, NoticeActivity.class);
        // Waiting for the refresh to stop makes sure the hidden action button is checked after the
        // empty list has loaded, not before.
        waitFor(() -> !((SwipeRefreshLayout) n.findViewById(R.id.refresh)).isRefreshing());
        assertEquals(View.GONE, n.findViewById(R.id.btnAction).getVisibility());
    }

    @Test
    public void profileSavesAndShowsAgain() throws Exception {
        as(register());
        ProfileActivity p = profile();
        ((EditText) p.findViewById(R.id.etNick)).setText("  ");
        // A nickname of only spaces is refused like an empty one.
        p.findViewById(R.id.btnSave).performClick();
        assertEquals("昵称不能为空", toast());
        ((EditText) p.findViewById(R.id.etNick)).setText("老王");
        ((EditText) p.findViewById(R.id.etGameId)).setText("W-7");
        ((Spinner) p.findViewById(R.id.spClass)).setSelection(2);
        p.findViewById(R.id.btnSave).performClick();
        waitToast("资料已保存");
        ProfileActivity q = profile();
        waitFor(() -> s(q, R.id.etNick).equals("老王"));
        // Spinner position 2 is saved and comes back as its item text on a freshly opened profile.
        assertEquals("W-7 工程", s(q, R.id.etGameId) + " " + ((Spinner) q.findViewById(R.id.spClass)).getSelectedItem());
    }

    @Test
    public void passwordDialogRefusesThenChanges() throws Exception {
        String user = name(as(register())), len = "新密码长度须为 6~32 位", x33 = "x".repeat(33);
        ProfileActivity p = profile();
        // Each case is {new, repeat, expected toast}: a 5-char password and a 33-char password
        // break the 6 to 32 length rule, a mismatched repeat is refused, and a valid pair fails
        // only on the wrong old password.
        String[][] cases = {{"12345", "12345", len}, {"newpass9", "newpass8", "两次新密码不一致"}, {x33, x33, len}, {"newpass9", "newpass9", "原密码错误"}};
        for (String[] c : cases) {
            p.findViewById(R.id.btnPwd).performClick();
            answer("wrongold", c[0], c[1]);
            waitToast(c[2]);
        }
        p.findViewById(R.id.btnPwd).performClick();
        answer("secret1", "newpass9", "newpass9");
        waitToast("密码修改成功，下次登录生效");
        // The new password now logs in, and loginFails shows the old one is refused.
        auth("/api/auth/login", user, "newpass9");
        loginFails(user);
    }

    @Test
    public void deactivateRemovesTheAccount() throws Exception {
        String user = name(as(register()));
        ProfileActivity p = profile();
        p.findViewById(R.id.btnDeactivate).performClick();
        answer("wrongpw");
        waitToast("密码错误");
        p.findViewById(R.id.btnDeactivate).performClick();
        answer("secret1");
        waitFor(() -> Session.token() == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the old password fails after deactivation.
        loginFails(user);
    }

    @Test
    public void applyingForManagerUntilApproved() throws Exception {
        JSONObject u = as(register());
        ProfileActivity p = profile();
        assertTrue(p.findViewById(R.id.btnApplyRole).isShown());
        p.findViewById(R.id.btnApplyRole).performClick();
        answer("想带队");
        waitFor(() -> s(p, R.id.tvApplyState).equals("等级申请：审核中（想带队）"));
        assertEquals(View.GONE, p.findViewById(R.id.btnApplyRole).getVisibility());
        // Approves the first pending application in the list, so this account's application must
        // be the first one there.
        JSONObject page = (JSONObject) as(admin(), () -> Api.get("/api/admin/role-application/page?status=pending"));
        Api.putJson("/api/admin/role-application/" + page.getJSONArray("list").getJSONObject(0).getLong("id") + "/audit", new JSONObject().put("approve", true));
        as(u);
        MainActivity m = mine();
        // The approved role shows only after signing in again and reloading the tab; the team and
        // match tabs then offer their create actions.
        waitFor(() -> s(m, R.id.tvRole).equals("战队管理"));
        m.findViewById(R.id.nav_team).performClick();
        waitFor(() -> find(m, "创建战队") != null);
        m.findViewById(R.id.nav_match).performClick();
        waitFor(() -> find(m, "发起约战") != null);
    }

    @Test
    public void noticesMarkReadOneAndAll() throws Exception {
        JSONObject u = manager();
        long post = ((JSONObject) Api.postJson("/api/forum/post", new JSONObject().put("boardId", 1).put("title", "t").put("content", "c"))).getLong("id");
        as(register(), () -> Api.postJson("/api/forum/post/" + post + "/reply", new JSONObject().put("content", "re")));
        as(u);
        MainActivity m = mine();
        // The count of 2 is the reply notice plus the approval notice, as the row checks below
        // expect both unread.
        waitFor(() -> s(m, R.id.tvUnread).equals("2"));
        NoticeActivity n = open(m, R.id.menuNotice, NoticeActivity.class);
        String reply = "你的帖子有新回复", audit = "等级申请已通过";
        assertTrue(dot(n, reply) && dot(n, audit));
        // Reading one notice clears only its dot; the reply notice stays unread until mark-all.
        row(n, audit).performClick();
        waitFor(() -> !dot(n, audit));
        assertTrue(dot(n, reply));
        click(n, "全部已读");
        waitFor(() -> !dot(n, reply));
        m.findViewById(R.id.nav_home).performClick();
        // Leaving and coming back reloads the tab, so the unread badge drops to empty.
        m.findViewById(R.id.nav_mine).performClick();
        waitFor(() -> s(m, R.id.tvUnread).isEmpty());
    }

    private static String tiles(Activity a) {
        ViewGroup g = a.findViewById(R.id.statGrid);
        String s = "";
        // Takes the first child's text of each grid tile, each followed by a space, so four tiles
        // read "a b c d " and match base plus the pending count and a space.
        for (int i = 0; i < g.getChildCount(); i++) s += ((TextView) ((ViewGroup) g.getChildAt(i)).getChildAt(0)).getText() + " ";
        return s;
    }

    private static String notice(JSONObject login) throws Exception {
        return ((JSONObject) as(login, () -> Api.get("/api/notice"))).getJSONArray("list").getJSONObject(0).getString("title");
    }

    @Test
    public void adminAuditsRoleApplications() throws Exception {
        JSONObject st = (JSONObject) as(admin(), () -> Api.get("/api/admin/stats"));
        // Expected tiles from the snapshot: three more users and today's new users (the two in us
        // and the one manager() gives), and one more team; pending is checked apart because it
        // rises by 2 and falls back.
        String base = (st.getInt("userCount") + 3) + " " + (st.getInt("todayNewUsers") + 3) + " " + (st.getInt("teamCount") + 1) + " ";
        int pending = st.getInt("pendingRoleApplications");
        JSONObject[] us = {register(), register()};
        for (JSONObject u : us) as(u, () -> Api.postJson("/api/role/apply", new JSONObject().put("applyRole", "manager").put("reason", "因" + name(u))));
        manager();
        Api.postJson("/api/team", new JSONObject().put("name", "队").put("maxMembers", 5));
        as(admin());
        MainActivity m = mine();
        waitFor(() -> m.findViewById(R.id.menuAdmin).isShown() && m.findViewById(R.id.adminDivider).isShown());
        AdminActivity a = open(m, R.id.menuAdmin, AdminActivity.class);
        waitFor(() -> tiles(a).equals(base + (pending + 2) + " "));
        for (int k = 0; k < 2; k++) {
            String n = name(us[k]);
            // The first applicant is approved and the second refused; each row leaves the list
            // after the confirm, and each account then gets the matching notice.
            row(a, "理由：因" + n).findViewById(k == 0 ? R.id.btnApprove : R.id.btnReject).performClick();
            answer();
            waitToast(k == 0 ? "已通过" : "已拒绝");
            waitFor(() -> find(a, n) == null);
        }
        // Both applications were decided, so the pending tile is back to its snapshot value.
        waitFor(() -> tiles(a).equals(base + pending + " "));
        assertEquals("等级申请已通过 等级申请未通过", notice(us[0]) + " " + notice(us[1]));
    }
}
