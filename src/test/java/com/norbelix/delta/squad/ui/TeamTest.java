/*
 * Robolectric tests that drive the team screens, the team hall, the create form, the team detail
 * and the Mine tab, against the server reached through Api. The static helpers build the state for
 * each case straight through the API: team() makes a new manager, keeps it in the shared field
 * lead and creates the team, and join() files applications and approves them. The tests then open
 * activities and poll with waitFor, because every screen fills itself from asynchronous replies.
 * Which login is active at each step decides what the screens show, so the order of as(...),
 * team() and register() calls matters.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.norbelix.delta.squad.AppTestBase;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.main.MainActivity;
import com.norbelix.delta.squad.ui.team.*;


import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TeamTest extends AppTestBase {

    /**
     * Leader of the team made by the latest team() call; join() and several tests switch back to
     * this login to act as the leader.
     */
    private static JSONObject lead;

    /** A team of a new manager, lead; the session stays on lead. */
    private static long team(String name, int max) throws Exception {
        lead = manager();
        return ((JSONObject) Api.postJson("/api/team", new JSONObject().put("name", name).put("tag", "pro")
                .put("region", "QQ区").put("maxMembers", max).put("intro", "about " + name))).getLong("id");
    }

    /** The users apply and lead approves them. */
    private static void join(long id, JSONObject... users) throws Exception {
        // Each user applies under its own login, so the applications are pending before the leader
        // lists them.
        for (JSONObject u : users) as(u, () -> Api.postJson("/api/team/" + id + "/apply", new JSONObject()));
        JSONArray apps = (JSONArray) as(lead, () -> Api.get("/api/team/" + id + "/applications"));
        // Approves every pending application of the team, including any filed before this call.
        for (int i = 0; i < apps.length(); i++)
            Api.putJson("/api/team/application/" + apps.getJSONObject(i).get("id") + "/audit", new JSONObject().put("approve", true));
    }

    /**
     * Returns the direct child of the container whose subtree contains the text, or null. Tests
     * use it both to wait for a row to appear and to wait for it to go.
     */
    private static View row(Activity a, int box, String text) {
        ViewGroup g = a.findViewById(box);
        for (int i = 0; i < g.getChildCount(); i++) if (find(g.getChildAt(i), text) != null) return g.getChildAt(i);
        return null;
    }

    private static MainActivity tab(int id) {
        // Emptied here and filled by MainActivity's own refresh of the stored user, whose reply
        // can't then land on the next login's user.
        Session.saveUser(new JSONObject());
        MainActivity a = start(MainActivity.class, null);
        // Waits until MainActivity's refresh has stored a user with a role, so the tab click
        // happens after the login's user is known.
        waitFor(() -> Session.user().has("role"));
        a.findViewById(id).performClick();
        // Runs the queued main-thread work from the tab click before the caller reads the tab's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static TeamDetailActivity detail(long id) {
        TeamDetailActivity d = start(TeamDetailActivity.class, new Intent().putExtra("id", id));
        // An empty name means the detail reply has not been shown yet.
        waitFor(() -> text(d, R.id.tvName).length() > 0);
        return d;
    }

    private static EditText input() {
        // The text field of the latest dialog is the first child of its custom view area.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void hallListsSearchesAndRefreshes() throws Exception {
        team("hawk", 5);
        team("wolf", 8);
        as(register());
        MainActivity a = tab(R.id.nav_team);
        waitFor(() -> row(a, R.id.rv, "hawk") != null);
        // A new team holds only its leader, so the hawk row counts 1 of its 5 places.
        for (String s : new String[]{"about hawk", "招募中", "#pro", "QQ区", "👥 1/5"}) assertNotNull(s, find(row(a, R.id.rv, "hawk"), s));
        EditText et = a.findViewById(R.id.etSearch);
        et.setText("hawk");
        a.findViewById(R.id.btnSearch).performClick();
        // The search by name drops wolf from the list, while hawk stays.
        waitFor(() -> find(a, "wolf") == null);
        assertNotNull(find(a, "hawk"));
        et.setText("wolf");
        // The keyboard's search action must filter just like the button does.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> find(a, "hawk") == null);
        // Clears the filter so the refresh also lists the lynx team created afterwards, which the
        // loaded list does not yet hold.
        et.setText("");
        long id = team("lynx", 3);
        pull((View) a.findViewById(R.id.rv).getParent());
        click(a, "lynx");
        // Clicking a row must open the detail screen with that team's id.
        assertEquals(id, shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
    }

    @Test
    public void createButtonOnlyForManagersAndAdmins() throws Exception {
        JSONObject[] logins = {register(), manager(), admin()};
        // The logins are user, manager and admin in that order, so only i = 1 and i = 2 may see
        // the create button.
        for (int i = 0; i < 3; i++) {
            as(logins[i]);
            assertEquals(i > 0, tab(R.id.nav_team).findViewById(R.id.fab).isShown());
        }
    }

    @Test
    public void managerCreatesATeam() throws Exception {
        manager();
        MainActivity a = tab(R.id.nav_team);
        a.findViewById(R.id.fab).performClick();
        CreateTeamActivity c = opened(a, CreateTeamActivity.class);
        text(c, R.id.etName).setText("eagle");
        text(c, R.id.etMax).setText("12");
        ((Spinner) c.findViewById(R.id.spRegion)).setSelection(1);
        c.findViewById(R.id.btnSubmit).performClick();
        waitFor(c::isFinishing);
        assertEquals("战队创建成功", toast());
        pull((View) a.findViewById(R.id.rv).getParent());
        waitFor(() -> row(a, R.id.rv, "eagle") != null);
        // The region entry chosen at index 1 must show on the new row as QQ区, and 12 places must
        // show as 1/12.
        assertNotNull(find(row(a, R.id.rv, "eagle"), "QQ区"));
        assertNotNull(find(row(a, R.id.rv, "eagle"), "👥 1/12"));
    }

    @Test
    public void createTeamRefusals() throws Exception {
        CreateTeamActivity c = start(CreateTeamActivity.class, null);
        // These cases are a blank name, an empty limit, and the limits 2 and 51 just outside 3 to
        // 50. The toast is read without waiting.
        for (String[] k : new String[][]{{" ", "10"}, {"x", ""}, {"x", "2"}, {"x", "51"}}) {
            text(c, R.id.etName).setText(k[0]);
            text(c, R.id.etMax).setText(k[1]);
            c.findViewById(R.id.btnSubmit).performClick();
            assertEquals(k[0].isBlank() ? "请输入战队名称" : "人数上限须为 3~50", toast());
        }
        // A fresh manager who already leads a team becomes the login, so the still-filled form
        // passes the local checks and the server refuses it.
        team("first", 3);
        text(c, R.id.etMax).setText("3");
        c.findViewById(R.id.btnSubmit).performClick();
        // The button stays disabled while the request is in flight and comes back once the refusal
        // arrives.
        assertFalse(c.findViewById(R.id.btnSubmit).isEnabled());
        waitToast("你已在战队中，不能再创建");
        assertTrue(c.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void outsiderSeesTheTeamAndApplies() throws Exception {
        long id = team("info", 5);
        as(register());
        TeamDetailActivity d = detail(id);
        assertNotNull(find(d.findViewById(R.id.membersBox), "队长"));
        assertNotNull(find(d, "暂无战绩记录"));
        // The edit, dissolve and add-record buttons are for the leader only, so an outsider must
        // not see them.
        for (int v : new int[]{R.id.btnEdit, R.id.btnDissolve, R.id.btnAddRecord}) assertFalse(d.findViewById(v).isShown());
        click(d, "申请加入");
        // Fills the message prompt, which the leader's application list must then return.
        answer("hi");
        waitToast("申请已提交，等待队长审核");
        JSONArray apps = (JSONArray) as(lead, () -> Api.get("/api/team/" + id + "/applications"));
        assertEquals("hi", apps.getJSONObject(0).getString("message"));
    }

    @Test
    public void fullOrDissolvedTeamsStopRecruiting() throws Exception {
        long id = team("busy", 3);
        // The leader and two members fill all 3 places, so the first round sees the team as full.
        join(id, register(), register());
        JSONObject out = register();
        for (int i = 0; i < 2; i++) {
            // In the second round the leader dissolves the team, and the same outsider must see it
            // as dissolved.
            if (i == 1) as(lead, () -> Api.delete("/api/team/" + id));
            as(out);
            TeamDetailActivity d = detail(id);
            assertFalse(d.findViewById(R.id.btnPrimary).isEnabled());
            assertNotNull(find(d, "该战队已停止招募"));
            assertNotNull(find(d, i == 0 ? "已满员" : "已解散"));
        }
    }

    @Test
    public void leaderAuditsAndManagesTheTeam() throws Exception {
        long id = team("crew", 3);
        String[] n = new String[3];
        // Three users apply to a team of 3. Only two of them can join, since the leader holds one
        // place.
        for (int i = 0; i < 3; i++) {
            JSONObject u = register();
            n[i] = u.getJSONObject("userInfo").getString("nickname");
            as(u, () -> Api.postJson("/api/team/" + id + "/apply", new JSONObject()));
        }
        as(lead);
        TeamDetailActivity d = detail(id);
        // The leader gets edit and dissolve buttons instead of the apply button.
        assertTrue(text(d, R.id.btnEdit).isShown() && text(d, R.id.btnDissolve).isShown() && !text(d, R.id.btnPrimary).isShown());
        waitFor(() -> row(d, R.id.appsBox, n[2]) != null);
        for (String x : n) {
            row(d, R.id.appsBox, x).findViewById(R.id.btnApprove).performClick();
            // The third approval is refused, so its row stays and no wait is made for it.
            if (!x.equals(n[2])) waitFor(() -> row(d, R.id.membersBox, x) != null && row(d, R.id.appsBox, x) == null);
        }
        // The refusal of the third approval shows as the full-team toast.
        waitToast("战队已满员");
        assertNotNull(find(d, "已满员"));
        row(d, R.id.appsBox, n[2]).findViewById(R.id.btnReject).performClick();
        // Rejecting the last pending application leaves none, so the section title hides.
        waitFor(() -> !d.findViewById(R.id.tvAppsTitle).isShown());
        // The first remove button belongs to n[0], which the following wait checks.
        click(d, "移除");
        dialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> row(d, R.id.membersBox, n[0]) == null);
        // With 2 of 3 places taken, the team is recruiting again.
        assertNotNull(find(d, "招募中"));

        click(d, "编辑简介");
        // The edit prompt starts from the current intro.
        assertEquals("about crew", input().getText().toString());
        answer("weekends");
        waitFor(() -> "weekends".equals(text(d, R.id.tvIntro).getText().toString()));

        // Spinner index i gives win, loss and draw in turn, matched by the i-th character of 胜负平.
        for (int i = 0; i < 3; i++) {
            click(d, "记录战绩");
            Dialog r = ShadowDialog.getLatestDialog();
            ((TextView) r.findViewById(R.id.etMap)).setText("map" + i);
            ((TextView) r.findViewById(R.id.etKills)).setText("7");
            ((TextView) r.findViewById(R.id.etNote)).setText("n" + i);
            ((Spinner) r.findViewById(R.id.spResult)).setSelection(i);
            dialog(AlertDialog.BUTTON_POSITIVE);
            String map = "map" + i;
            waitFor(() -> row(d, R.id.recordsBox, map) != null);
            assertNotNull(find(row(d, R.id.recordsBox, map), "胜负平".substring(i, i + 1)));
        }
        // One record of each result must give the totals 1, 1 and 1.
        assertNotNull(find(d, "胜 1  负 1  平 1"));
        // The detail line of record map1 joins the kills and the note.
        assertNotNull(find(d, " · 淘汰 7 · n1"));

        click(d, "解散战队");
        dialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(d::isFinishing);
        assertEquals("战队已解散", toast());
    }

    @Test
    public void mineTabOpensTheTeamAndAMemberLeaves() throws Exception {
        long id = team("mates", 5);
        JSONObject me = register();
        join(id, me);
        as(me);
        MainActivity a = tab(R.id.nav_mine);
        // The Mine tab shows the name of the team the login belongs to.
        waitFor(() -> "mates".equals(text(a, R.id.tvTeamState).getText().toString()));
        a.findViewById(R.id.menuTeam).performClick();
        TeamDetailActivity d = opened(a, TeamDetailActivity.class);
        click(d, "退出战队");
        dialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(d::isFinishing);
        assertEquals("已退出战队", toast());
        // Switching away and back makes the Mine tab load the team state again after leaving.
        a.findViewById(R.id.nav_team).performClick();
        a.findViewById(R.id.nav_mine).performClick();
        waitFor(() -> "未加入战队".equals(text(a, R.id.tvTeamState).getText().toString()));
        a.findViewById(R.id.menuTeam).performClick();
        waitToast("你还没有加入任何战队");
        // With no team, the menu entry only shows a toast and opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
