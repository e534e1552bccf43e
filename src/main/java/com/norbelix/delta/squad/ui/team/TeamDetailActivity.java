/*
 * Shows one team's details and lets the current user act on it according to their role in that
 * team. load() fetches the team and its match records, finds the user's member role in the member
 * list, and then render() rebuilds the header, bottom button, member rows and record rows from
 * that shared state. For the leader it also fetches and lists pending applications. Each dialog
 * action (apply, leave, kick, edit intro, add record, approve or reject) sends one request through
 * Http.call; on success it either reloads everything or closes the screen. The render methods read
 * team, records, apps and myMemberRole, so they run only after load() has filled those fields.
 */
package com.norbelix.delta.squad.ui.team;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 战队详情：队长可管理成员、战绩与申请；非成员可申请加入，普通成员可退出。
 */
public class TeamDetailActivity extends AppCompatActivity {

    /**
     * Comes from the "id" intent extra and is 0 when that extra is absent; every request path is
     * built from it.
     */
    private long teamId;
    /**
     * Last team object loaded by load(); it stays null until the first successful load, which
     * onResume relies on.
     */
    private JSONObject team;
    /**
     * Set by matching Session.uid() against the member list. Null means the user is not a member,
     * and "leader" turns on the management controls and the application list.
     */
    private String myMemberRole;
    /**
     * Starts empty and is replaced as a whole on each load.
     */
    private JSONArray records = new JSONArray();
    /**
     * Pending applications; they are fetched only when the user is the leader.
     */
    private JSONArray apps = new JSONArray();

    private LinearLayout membersBox, appsBox, recordsBox;
    private TextView tvAppsTitle, btnPrimary, btnAddRecord;
    private View leaderActions;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_team_detail);
        teamId = getIntent().getLongExtra("id", 0);
        ((TextView) findViewById(R.id.tvTitle)).setText("战队详情");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        membersBox = findViewById(R.id.membersBox);
        appsBox = findViewById(R.id.appsBox);
        recordsBox = findViewById(R.id.recordsBox);
        tvAppsTitle = findViewById(R.id.tvAppsTitle);
        btnPrimary = findViewById(R.id.btnPrimary);
        leaderActions = findViewById(R.id.leaderActions);
        btnAddRecord = findViewById(R.id.btnAddRecord);

        findViewById(R.id.btnEdit).setOnClickListener(v -> editIntro());
        findViewById(R.id.btnDissolve).setOnClickListener(v -> dissolve());
        btnAddRecord.setOnClickListener(v -> showRecordDialog());

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume right after onCreate, team is normally still null, so this check
        // avoids a second request. After the user returns from another screen, the data is fetched
        // again.
        if (teamId > 0 && team != null) load();
    }

    private void load() {
        // The team and its records are fetched in one Http.call and reach the success callback as
        // a two-element array, so render() always gets both together.
        Http.call(() -> new Object[]{
                (JSONObject) Api.get("/api/team/" + teamId), (JSONArray) Api.get("/api/team/" + teamId + "/records")
        }, r -> {
            team = (JSONObject) r[0];
            records = (JSONArray) r[1];
            // 定位自己身份
            JSONArray ms = team.optJSONArray("members");
            long uid = Session.uid();
            // Reset before the scan so that a user who has left or been removed falls back to
            // non-member. If several entries match the uid, the last one wins.
            myMemberRole = null;
            if (ms != null) for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                if (m != null && m.optLong("userId") == uid) myMemberRole = m.optString("memberRole");
            }
            render();
            // Applications are requested only after render() has run, and only for the leader.
            if ("leader".equals(myMemberRole)) loadApps();
        }, err -> Util.toast(this, err));
    }

    private void loadApps() {
        Http.call(() -> (JSONArray) Api.get("/api/team/" + teamId + "/applications"), a -> {
            // A null result is treated as an empty list.
            apps = a == null ? new JSONArray() : a;
            renderApps();
        }, err -> Util.toast(this, err));
    }

    private void render() {
        ((TextView) findViewById(R.id.tvName)).setText(team.optString("name"));
        TextView st = findViewById(R.id.tvStatus);
        int s = team.optInt("status", 0);
        // Status 0 is recruiting and 1 is full; any other value, including an unknown code, is
        // shown as dissolved.
        st.setText(s == 0 ? "招募中" : s == 1 ? "已满员" : "已解散");
        st.setTextColor(Color.parseColor(s == 0 ? "#FF7A1A" : s == 1 ? "#5B8FF9" : "#9AA0A6"));

        JSONArray ms = team.optJSONArray("members");
        int mc = ms == null ? 0 : ms.length();
        // Holds the nickname of the last member whose role is "leader". With 3 members and
        // maxMembers 5, the meta line reads like "#tag    region    👥 3/5    队长：name", and an
        // empty name shows as "—".
        String leader = "";
        if (ms != null) for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m != null && "leader".equals(m.optString("memberRole")))
                leader = m.optString("nickname");
        }
        ((TextView) findViewById(R.id.tvMeta)).setText("#" + team.optString("tag") + "    "
                + team.optString("region") + "    👥 " + mc + "/" + team.optInt("maxMembers")
                + "    队长：" + (leader.isEmpty() ? "—" : leader));
        ((TextView) findViewById(R.id.tvIntro)).setText(team.optString("intro", "暂无简介"));

        boolean isLeader = "leader".equals(myMemberRole);
        // The intro editor, dissolve action and add-record button are shown only to the leader.
        leaderActions.setVisibility(isLeader ? View.VISIBLE : View.GONE);
        btnAddRecord.setVisibility(isLeader ? View.VISIBLE : View.GONE);

        // 底部主按钮：非成员→申请加入；队长→隐藏；其他成员→退出
        btnPrimary.setVisibility(View.VISIBLE);
        // The button is set back to visible first because an earlier render for a leader may have
        // hidden it. For a non-member it opens the apply dialog, and it is disabled with a notice
        // whenever the status is not 0.
        if (myMemberRole == null) {
            btnPrimary.setText("申请加入");
            btnPrimary.setOnClickListener(v -> showApplyDialog());
            if (s != 0) { btnPrimary.setText("该战队已停止招募"); btnPrimary.setEnabled(false); }
            else btnPrimary.setEnabled(true);
        } else if (isLeader) {
            btnPrimary.setVisibility(View.GONE);
        } else {
            btnPrimary.setText("退出战队");
            btnPrimary.setBackgroundResource(R.drawable.bg_danger_btn);
            btnPrimary.setOnClickListener(v -> leave());
        }

        renderMembers();
        renderRecords();
    }

    private void renderMembers() {
        // Rows are rebuilt from scratch on every render, so repeated loads do not stack duplicate
        // rows.
        membersBox.removeAllViews();
        JSONArray ms = team.optJSONArray("members");
        if (ms == null) return;
        boolean isLeader = "leader".equals(myMemberRole);
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m == null) continue;
            View row = LayoutInflater.from(this).inflate(R.layout.item_member, membersBox, false);
            // "成员" applies only when the key is missing. An empty nickname shows "?" as the
            // avatar; otherwise the avatar is the first character.
            String nick = m.optString("nickname", "成员");
            ((TextView) row.findViewById(R.id.tvAvatar)).setText(nick.isEmpty() ? "?" : nick.substring(0, 1));
            ((TextView) row.findViewById(R.id.tvName)).setText(nick);
            // The leader's row never gets a kick button, so the leader cannot remove themselves.
            boolean leaderRow = "leader".equals(m.optString("memberRole"));
            TextView tvRole = row.findViewById(R.id.tvRole);
            // Only the leader's row sets its role label; other rows keep the label's visibility
            // from the layout.
            if (leaderRow) { tvRole.setText("队长"); tvRole.setVisibility(View.VISIBLE); }
            String gid = m.optString("gameId"), sc = m.optString("soldierClass");
            ((TextView) row.findViewById(R.id.tvSub)).setText(
                    (TextUtils.isEmpty(gid) ? "游戏ID：—" : "游戏ID：" + gid)
                            + (TextUtils.isEmpty(sc) ? "" : " · " + sc));
            TextView btnKick = row.findViewById(R.id.btnKick);
            // uid and nick are captured per row, so each kick button targets its own member. A
            // successful removal reloads the whole page.
            if (isLeader && !leaderRow) {
                btnKick.setVisibility(View.VISIBLE);
                long uid = m.optLong("userId");
                btnKick.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setTitle("移除成员").setMessage("确定将 " + nick + " 移出战队？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("移除", (d, w) -> Http.call(
                                () -> Api.delete("/api/team/" + teamId + "/member/" + uid),
                                r -> { Util.toast(this, "已移除"); load(); }, err -> Util.toast(this, err))).show());
            }
            membersBox.addView(row);
        }
    }

    private void renderApps() {
        appsBox.removeAllViews();
        // The title is hidden and the list stays empty when the user is not the leader or nothing
        // is pending.
        boolean show = "leader".equals(myMemberRole) && apps.length() > 0;
        tvAppsTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a == null) continue;
            View row = LayoutInflater.from(this).inflate(R.layout.item_app, appsBox, false);
            // The name falls back from nickname to username to "用户", and each fallback applies
            // only when its key is missing.
            String nick = a.optString("nickname", a.optString("username", "用户"));
            ((TextView) row.findViewById(R.id.tvName)).setText(nick);
            String msg = a.optString("message", "");
            String gid = a.optString("gameId"), sc = a.optString("soldierClass");
            ((TextView) row.findViewById(R.id.tvMsg)).setText(
                    (TextUtils.isEmpty(msg) ? "（未留言）" : msg) + "\n"
                            + (TextUtils.isEmpty(gid) ? "" : "游戏ID：" + gid + "  ")
                            + (TextUtils.isEmpty(sc) ? "" : sc)
                            + "    " + Util.fmtTime(a.optString("createdAt")));
            // Each row's approve and reject buttons capture that row's application id.
            long appId = a.optLong("id");
            row.findViewById(R.id.btnApprove).setOnClickListener(v -> audit(appId, true));
            row.findViewById(R.id.btnReject).setOnClickListener(v -> audit(appId, false));
            appsBox.addView(row);
        }
    }

    private void renderRecords() {
        recordsBox.removeAllViews();
        // Win, lose and draw tallies. Any result other than "win" or "lose", including a missing
        // one, counts as a draw.
        int w = 0, lo = 0, dr = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r == null) continue;
            String res = r.optString("result");
            if ("win".equals(res)) w++; else if ("lose".equals(res)) lo++; else dr++;
            View row = LayoutInflater.from(this).inflate(R.layout.item_record, recordsBox, false);
            TextView tvR = row.findViewById(R.id.tvResult);
            int color;
            String txt;
            if ("win".equals(res)) { color = Color.parseColor("#34B368"); txt = "胜"; }
            else if ("lose".equals(res)) { color = Color.parseColor("#F25D79"); txt = "负"; }
            else { color = Color.parseColor("#9AA0A6"); txt = "平"; }
            tvR.setText(txt);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            // Integer.toHexString of an opaque color gives eight digits, e.g. "ff34b368". Dropping
            // the alpha pair and prefixing "#14" gives "#1434B368", the same hue at low alpha
            // behind the colored text.
            gd.setColor(Color.parseColor("#14" + Integer.toHexString(color).substring(2)));
            tvR.setBackground(gd);
            tvR.setTextColor(color);
            ((TextView) row.findViewById(R.id.tvMap)).setText(r.optString("mapName", "未记录地图"));
            ((TextView) row.findViewById(R.id.tvSub)).setText(
                    r.optString("matchDate", "") + " · 淘汰 " + r.optInt("kills")
                            + (TextUtils.isEmpty(r.optString("note")) ? "" : " · " + r.optString("note")));
            recordsBox.addView(row);
        }
        // The summary is built after the loop because the counts are known only then. It is
        // inserted at index 0 so it sits above the rows; results win, lose, win and an unknown
        // value give "胜 2  负 1  平 1".
        if (records.length() > 0) {
            TextView sum = new TextView(this);
            sum.setText("近期战绩：胜 " + w + "  负 " + lo + "  平 " + dr);
            sum.setTextSize(12);
            sum.setTextColor(Color.parseColor("#646A73"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10); sum.setLayoutParams(lp);
            recordsBox.addView(sum, 0);
        } else {
            // Placeholder shown when there are no records.
            TextView empty = new TextView(this);
            empty.setText("暂无战绩记录");
            empty.setTextColor(Color.parseColor("#9AA0A6"));
            empty.setTextSize(13);
            empty.setPadding(0, dp(4), 0, dp(4));
            recordsBox.addView(empty);
        }
    }

    private void showApplyDialog() {
        EditText et = new EditText(this);
        et.setHint("留言给队长（选填）：兵种 / 在线时间 / 联系方式");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        new AlertDialog.Builder(this).setTitle("申请加入战队").setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (d, w) -> {
                    JSONObject j = new JSONObject();
                    // The catch is there because JSONObject.put declares the checked
                    // JSONException. An empty trimmed message is still sent, and a successful
                    // request reloads the page so the new state shows.
                    try { j.put("message", et.getText().toString().trim()); } catch (Exception ignored) { }
                    Http.call(() -> Api.postJson("/api/team/" + teamId + "/apply", j),
                            r -> { Util.toast(this, "申请已提交，等待队长审核"); load(); },
                            err -> Util.toast(this, err));
                }).show();
    }

    private void leave() {
        // On success the screen closes rather than reloading.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出当前战队？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (d, w) -> Http.call(
                        () -> Api.postJson("/api/team/" + teamId + "/leave", new JSONObject()),
                        r -> { Util.toast(this, "已退出战队"); finish(); },
                        err -> Util.toast(this, err))).show();
    }

    private void dissolve() {
        // As with leaving, a successful dissolve closes the screen.
        new AlertDialog.Builder(this).setTitle("危险操作")
                .setMessage("解散后成员将全部移出，且不可恢复！确定解散？")
                .setNegativeButton("取消", null)
                .setPositiveButton("解散", (d, w) -> Http.call(
                        () -> Api.delete("/api/team/" + teamId),
                        r -> { Util.toast(this, "战队已解散"); finish(); },
                        err -> Util.toast(this, err))).show();
    }

    private void editIntro() {
        EditText et = new EditText(this);
        // Prefilled with the current intro, or left empty when the team has none.
        et.setText(team.optString("intro"));
        et.setMinLines(3);
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        new AlertDialog.Builder(this).setTitle("修改战队简介").setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    JSONObject j = new JSONObject();
                    try {
                        // The other team fields are resent from the cached team object, so the
                        // request carries the loaded values unchanged along with the new intro.
                        j.put("name", team.optString("name"));
                        j.put("tag", team.optString("tag"));
                        j.put("region", team.optString("region"));
                        j.put("maxMembers", team.optInt("maxMembers"));
                        j.put("intro", et.getText().toString().trim());
                    } catch (Exception ignored) { }
                    Http.call(() -> Api.putJson("/api/team/" + teamId, j),
                            r -> { Util.toast(this, "已保存"); load(); },
                            err -> Util.toast(this, err));
                }).show();
    }

    private void showRecordDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_record, null);
        EditText etDate = v.findViewById(R.id.etDate);
        // Prefilled with today's date as yyyy-MM-dd. The user may edit it, and the text is sent
        // trimmed but otherwise as typed.
        etDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        EditText etMap = v.findViewById(R.id.etMap);
        EditText etKills = v.findViewById(R.id.etKills);
        EditText etNote = v.findViewById(R.id.etNote);
        Spinner spRes = v.findViewById(R.id.spResult);
        spRes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"胜利", "失败", "平局"}));

        new AlertDialog.Builder(this).setTitle("记录战绩").setView(v)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // Index-aligned with the spinner labels: position 0 "胜利" maps to "win", 1 "失败"
                    // to "lose" and 2 "平局" to "draw".
                    String[] keys = {"win", "lose", "draw"};
                    JSONObject j = new JSONObject();
                    try {
                        j.put("matchDate", etDate.getText().toString().trim());
                        j.put("mapName", etMap.getText().toString().trim());
                        j.put("result", keys[spRes.getSelectedItemPosition()]);
                        int k = 0;
                        // Empty or non-numeric input such as "abc" sends 0, while "12" sends 12.
                        // The separate try keeps a bad number from skipping the note field.
                        try { k = Integer.parseInt(etKills.getText().toString().trim()); } catch (Exception ignored) { }
                        j.put("kills", k);
                        j.put("note", etNote.getText().toString().trim());
                    } catch (Exception ignored) { }
                    Http.call(() -> Api.postJson("/api/team/" + teamId + "/records", j),
                            r -> { Util.toast(this, "战绩已记录"); load(); },
                            err -> Util.toast(this, err));
                }).show();
    }

    private void audit(long appId, boolean approve) {
        JSONObject j = new JSONObject();
        try { j.put("approve", approve); } catch (Exception ignored) { }
        // After the audit, load() refreshes the member list and, because the user is still the
        // leader, the application list too.
        Http.call(() -> Api.putJson("/api/team/application/" + appId + "/audit", j),
                r -> { Util.toast(this, approve ? "已通过，对方已加入" : "已拒绝"); load(); },
                err -> Util.toast(this, err));
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel; at
     * density 2.75, dp(10) is 27.5 + 0.5 = 28.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
