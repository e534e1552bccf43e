/*
 * Robolectric tests cover the match tab, match creation and the detail screen against a live API.
 * seed() posts matches as whichever account is signed in, then the tests switch accounts with
 * as(), register(), manager() and admin() to see how status filters, list rows and the detail
 * screen's primary and secondary buttons follow signup, creator or admin role, and the player cap.
 * Helpers wait on visible text instead of fixed delays: row() reads a field from one list row, and
 * primary() waits until the detail screen has loaded and shows the expected button label. tap()
 * confirms the framework date and time pickers.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbelix.delta.squad.AppTestBase;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.ui.main.MainActivity;
import com.norbelix.delta.squad.ui.match.CreateMatchActivity;
import com.norbelix.delta.squad.ui.match.MatchDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MatchTest extends AppTestBase {
    private static final int OK = AlertDialog.BUTTON_POSITIVE;

    /**
     * Returns the new match id from the reply. A null time makes JSONObject.put drop the matchTime
     * key, so such matches are posted without a time.
     */
    private static long seed(String title, int max, Object time) throws Exception {
        return ((JSONObject) Api.postJson("/api/match", new JSONObject().put("title", title).put("matchTime", time).put("maxPlayers", max))).getLong("id");
    }

    private static MainActivity tab() {
        MainActivity a = start(MainActivity.class, null);
        a.findViewById(R.id.nav_match).performClick();
        waitFor(() -> a.findViewById(R.id.fab) != null);
        return a;
    }

    private static MatchDetailActivity open(String title) {
        MainActivity a = tab();
        click(a, title);
        return opened(a, MatchDetailActivity.class);
    }

    private static MatchDetailActivity detail(long id) {
        return start(MatchDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), MatchDetailActivity.class).putExtra("id", id));
    }

    /**
     * Waits for the title, then climbs from its TextView to the row view that is a direct child of
     * the RecyclerView; the title must sit inside a RecyclerView, otherwise the climb fails on a
     * non-View parent.
     */
    private static String row(Activity a, String title, int id) {
        waitFor(() -> find(a, title) != null);
        View v = find(a, title);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Returns null for a field that is hidden in that row, so a hidden joined mark can be
        // asserted as null.
        return v.findViewById(id).isShown() ? ((TextView) v.findViewById(id)).getText().toString() : null;
    }

    /**
     * Date and time pickers are framework AlertDialogs, so their OK button is pressed directly;
     * idling lets the date listener open the time picker before the next cast.
     */
    private static void tap() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(OK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A non-empty tvMeta shows the match has loaded, so the label check cannot match a default
     * text shown before the reply.
     */
    private static TextView primary(Activity a, String text) {
        waitFor(() -> text(a, R.id.tvMeta).length() > 0 && text.equals(text(a, R.id.btnPrimary).getText().toString()));
        return text(a, R.id.btnPrimary);
    }

    @Test
    public void listTabsFilterByStatusAndRowsShowTheMatch() throws Exception {
        JSONObject m = manager();
        String who = "发起人 " + m.getJSONObject("userInfo").getString("username");
        Api.delete("/api/match/" + seed("取消局", 0, null));
        Api.putJson("/api/match/" + seed("结束局", 0, null) + "/finish", new JSONObject());
        long open = seed("开放局", 5, "2030-01-02 20:30:00");
        as(register(), () -> Api.postJson("/api/match/" + open + "/signup", new JSONObject()));
        MainActivity a = tab();
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        // The joined mark and the hidden create button show that the list is seen by the account
        // that signed up, not by the manager that seeded the matches.
        assertEquals("报名中", row(a, "开放局", R.id.tvStatus));
        assertEquals(who + " · 2030-01-02 20:30 · 👥1/5", row(a, "开放局", R.id.tvMeta));
        assertEquals("✓ 我已报名", row(a, "开放局", R.id.tvJoined));
        // With no time and a cap of 0 the meta line keeps only the creator and the bare count,
        // with no "/max" part.
        assertEquals(who + " · 👥0", row(a, "结束局", R.id.tvMeta));
        assertNull(row(a, "结束局", R.id.tvJoined));
        // The tab's first show loads twice (onResume, then onShown): lets the second reply land
        // before a filter, so a late unfiltered list can't overwrite the filtered one.
        Thread.sleep(300);
        // Each entry is {filter label, title that must stay, title that must go}; the test waits
        // for the excluded title to disappear, then checks the remaining row's status equals the
        // label.
        String[][] tabs = {{"已结束", "结束局", "开放局"}, {"已取消", "取消局", "结束局"}, {"报名中", "开放局", "取消局"}};
        for (String[] t : tabs) {
            click(a, t[0]);
            waitFor(() -> find(a, t[2]) == null);
            assertEquals(t[0], row(a, t[1], R.id.tvStatus));
        }
        as(m);
        assertEquals(View.VISIBLE, tab().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void createMatchWithPickedTimeIsListed() throws Exception {
        manager();
        MainActivity a = tab();
        a.findViewById(R.id.fab).performClick();
        CreateMatchActivity c = start(CreateMatchActivity.class, shadowOf(a).getNextStartedActivity());
        c.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入比赛标题", toast());
        ((EditText) c.findViewById(R.id.etTitle)).setText("周末约战");
        c.findViewById(R.id.btnTime).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 2, 5);
        // DatePickerDialog months count from zero, so the month argument 2 is shown as 03 in the
        // button text checked below.
        tap();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 7);
        tap();
        assertEquals("2031-03-05 09:07:00", text(c, R.id.btnTime).getText().toString());
        c.findViewById(R.id.btnSubmit).performClick();
        waitFor(c::isFinishing);
        assertEquals("约战已发起", toast());
        click(a, "全部");
        assertTrue(row(a, "周末约战", R.id.tvMeta).endsWith(" · 2031-03-05 09:07 · 👥0"));
    }

    @Test
    public void signUpWithRemarkThenCancel() throws Exception {
        manager();
        seed("单人局", 1, null);
        JSONObject u = as(register());
        MatchDetailActivity d = open("单人局");
        // The confirm dialog takes a remark; the label turning to cancel shows the signup went
        // through before the toast and meta are read.
        primary(d, "我要报名").performClick();
        answer("突击位");
        primary(d, "取消报名");
        assertEquals("报名成功", toast());
        assertTrue(text(d, R.id.tvMeta).getText().toString().endsWith("报名人数：1 / 1"));
        assertNotNull(find(d, "留言：突击位"));

        as(register());
        // A second account sees the only place taken, so its primary button is disabled.
        assertFalse(primary(open("单人局"), "报名已满").isEnabled());

        as(u);
        d.findViewById(R.id.btnPrimary).performClick();
        dialog(OK);
        primary(d, "我要报名");
        assertEquals("已取消报名", toast());
        assertNull(find(d, "留言：突击位"));
    }

    @Test
    public void creatorFinishesAndAdminCancels() throws Exception {
        manager();
        seed("待结束", 0, null);
        seed("待取消", 0, null);
        MatchDetailActivity d = open("待结束");
        primary(d, "结束比赛").performClick();
        dialog(OK);
        assertFalse(primary(d, "比赛已结束").isEnabled());
        assertEquals("已结束", text(d, R.id.tvStatus).getText().toString());

        as(admin());
        MatchDetailActivity c = open("待取消");
        // Used only to wait for the admin's page to load; cancelling is on the secondary button.
        primary(c, "结束比赛");
        c.findViewById(R.id.btnSecondary).performClick();
        dialog(OK);
        assertFalse(primary(c, "比赛已取消").isEnabled());
        assertEquals("已取消", text(c, R.id.tvStatus).getText().toString());
    }

    @Test
    public void createRefusedByServerEnablesSubmitAgain() throws Exception {
        as(register());
        CreateMatchActivity c = start(CreateMatchActivity.class, null);
        ((EditText) c.findViewById(R.id.etTitle)).setText("越权局");
        c.findViewById(R.id.btnSubmit).performClick();
        // The button is disabled while the request is out and enabled again once the server
        // refuses with its reason.
        assertFalse(c.findViewById(R.id.btnSubmit).isEnabled());
        waitToast("仅战队管理或管理员可发起约战");
        assertTrue(c.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void buttonsFollowSignupThenCreatorOrAdminThenCap() throws Exception {
        manager();
        long id = seed("满员局", 1, null);
        Api.postJson("/api/match/" + id + "/signup", new JSONObject());
        primary(detail(id), "取消报名");
        as(admin());
        // The admin neither signed up nor created the match, so finishing is the primary action
        // and the secondary cancel button is shown.
        assertEquals(View.VISIBLE, primary(detail(id), "结束比赛").getRootView().findViewById(R.id.btnSecondary).getVisibility());
        manager();
        // The account given by manager() here neither signed up nor created the match, so with the
        // one place taken it sees the full label.
        assertFalse(primary(detail(id), "报名已满").isEnabled());
    }

    @Test
    public void refusedActionsToastTheServersReason() throws Exception {
        JSONObject u = register(), m = manager();
        long full = seed("抢位局", 1, null), shut = seed("关闭局", 0, null);
        as(u, () -> Api.postJson("/api/match/" + shut + "/signup", new JSONObject()));
        MatchDetailActivity a = detail(full), b = detail(shut);
        // Both pages are loaded first; the changes below are then made behind them, so each stale
        // button sends a request the server refuses with its own reason.
        primary(a, "我要报名");
        primary(b, "取消报名");
        as(register(), () -> Api.postJson("/api/match/" + full + "/signup", new JSONObject()));
        as(m, () -> Api.putJson("/api/match/" + shut + "/finish", new JSONObject()));
        as(u);
        a.findViewById(R.id.btnPrimary).performClick();
        dialog(OK);
        waitToast("报名人数已满");
        b.findViewById(R.id.btnPrimary).performClick();
        dialog(OK);
        waitToast("比赛已结束或已取消");
        // An id with no match makes the detail screen toast the server's not-found reason.
        detail(99999);
        waitToast("比赛不存在");
    }
}
