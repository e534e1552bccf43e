/*
 * Shows one match, chosen by the "id" intent extra, together with its signup list. load fetches
 * the match and its signups in one background task, then render rebuilds the header, the signup
 * rows and the action buttons. The buttons depend on match status, whether the user has signed up,
 * whether the user is the creator or an admin, and whether the match is full. Each action confirms
 * in a dialog, calls the API, toasts the result and reloads, so the screen always redraws from
 * fresh server data.
 */
package com.norbelix.delta.squad.ui.match;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/** 比赛详情 + 报名 */
public class MatchDetailActivity extends AppCompatActivity {

    /**
     * Stays 0 when the extra is missing. onResume refreshes only while it is positive.
     */
    private long matchId;
    private JSONObject match;
    private JSONArray signups = new JSONArray();
    private LinearLayout signupsBox;
    private TextView btnPrimary, btnSecondary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_detail);
        matchId = getIntent().getLongExtra("id", 0);
        ((TextView) findViewById(R.id.tvTitle)).setText("比赛详情");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        signupsBox = findViewById(R.id.signupsBox);
        btnPrimary = findViewById(R.id.btnPrimary);
        btnSecondary = findViewById(R.id.btnSecondary);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // match is still null on the first resume right after onCreate's load, so this only
        // reloads on returning to the screen. If no load has succeeded yet, it never reloads here.
        if (matchId > 0 && match != null) load();
    }

    private void load() {
        // Both requests run in one task. If either fails, the error callback runs and neither
        // field is updated.
        Http.call(() -> new Object[]{
                (JSONObject) Api.get("/api/match/" + matchId),
                (JSONArray) Api.get("/api/match/" + matchId + "/signups")
        }, r -> {
            match = (JSONObject) r[0];
            signups = (JSONArray) r[1];
            render();
        }, msg -> Util.toast(this, msg));
    }

    private void render() {
        ((TextView) findViewById(R.id.tvTitle)).setText(match.optString("title"));
        int status = match.optInt("status", 0);
        TextView tvStatus = findViewById(R.id.tvStatus);
        // 0 is shown as open for signup, 1 as ended, and any other value as cancelled.
        tvStatus.setText(status == 0 ? "报名中" : status == 1 ? "已结束" : "已取消");

        String meta = "发起人：" + match.optString("creatorName");
        String time = match.optString("matchTime");
        // optString turns a JSON null into the text "null", hence the extra check.
        if (!TextUtils.isEmpty(time) && !"null".equals(time)) meta += "\n比赛时间：" + Util.fmtTime(time);
        int max = match.optInt("maxPlayers");
        // For example, signupCount 3 and maxPlayers 10 show "3 / 10". A maxPlayers of 0 shows the
        // no-limit label instead.
        meta += "\n报名人数：" + match.optInt("signupCount") + (max > 0 ? " / " + max : "（不限人数）");
        ((TextView) findViewById(R.id.tvMeta)).setText(meta);
        ((TextView) findViewById(R.id.tvContent)).setText(match.optString("content", "暂无说明"));

        // Rows are rebuilt from scratch on every render, so a reload never duplicates them.
        signupsBox.removeAllViews();
        for (int i = 0; i < signups.length(); i++) {
            JSONObject s = signups.optJSONObject(i);
            if (s == null) continue;
            View v = LayoutInflater.from(this).inflate(R.layout.item_signup, signupsBox, false);
            // The default applies only when the key is absent. An empty nickname stays empty and
            // gets "?" as its avatar.
            String nick = s.optString("nickname", "成员");
            ((TextView) v.findViewById(R.id.tvAvatar)).setText(nick.isEmpty() ? "?" : nick.substring(0, 1));
            ((TextView) v.findViewById(R.id.tvName)).setText(nick);
            String gameId = s.optString("gameId");
            String cls = s.optString("soldierClass");
            String remark = s.optString("remark");
            StringBuilder sub = new StringBuilder();
            sub.append(TextUtils.isEmpty(gameId) ? "游戏ID：—" : "游戏ID：" + gameId);
            sub.append(TextUtils.isEmpty(cls) ? "" : " · " + cls);
            sub.append(TextUtils.isEmpty(remark) ? "" : "\n留言：" + remark);
            sub.append("\n").append(Util.fmtTime(s.optString("createdAt")));
            ((TextView) v.findViewById(R.id.tvSub)).setText(sub.toString());
            signupsBox.addView(v);
        }

        // 操作按钮：发起人(或管理员)可取消/结束比赛；普通人只能报名/取消报名
        boolean isCreator = match.optLong("creatorId") == Session.uid() || "admin".equals(Session.role());
        // Hidden by default; only the creator branch shows it again.
        btnSecondary.setVisibility(View.GONE);
        if (status != 0) {
            btnPrimary.setText(status == 1 ? "比赛已结束" : "比赛已取消");
            btnPrimary.setEnabled(false);
            btnPrimary.setAlpha(0.7f);
        } else {
            btnPrimary.setEnabled(true);
            btnPrimary.setAlpha(1f);
            // With maxPlayers 4 and signupCount 4 the match is full. With maxPlayers 0 it is never
            // full.
            boolean full = max > 0 && match.optInt("signupCount") >= max;
            // Branches are checked in order, so a creator who has signed up sees only the
            // cancel-signup action.
            if (match.optBoolean("signedUp")) {
                btnPrimary.setText("取消报名");
                btnPrimary.setBackgroundResource(R.drawable.bg_input);
                btnPrimary.setTextColor(0xFFF25D79);
                btnPrimary.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setMessage("确定取消报名？")
                        .setNegativeButton("再想想", null)
                        .setPositiveButton("取消报名", (d, w) -> Http.call(() -> Api.delete("/api/match/" + matchId + "/signup"), r -> {
                            Util.toast(this, "已取消报名");
                            load();
                        }, msg -> Util.toast(this, msg)))
                        .show());
            } else if (isCreator) {
                // 发起人：结束比赛 / 取消整场比赛
                btnPrimary.setText("结束比赛");
                // Finishing the match sends a PUT with an empty JSON body through confirmAct.
                btnPrimary.setOnClickListener(v -> confirmAct("确定结束这场比赛？", () -> Api.putJson("/api/match/" + matchId + "/finish", new JSONObject()), "已结束"));
                btnSecondary.setVisibility(View.VISIBLE);
                btnSecondary.setText("取消比赛");
                btnSecondary.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setTitle("取消比赛")
                        .setMessage("确定取消这场比赛？成员将看到已取消状态。")
                        .setNegativeButton("再想想", null)
                        .setPositiveButton("确定取消", (d, w) -> Http.call(() -> Api.delete("/api/match/" + matchId), r -> {
                            Util.toast(this, "已取消");
                            load();
                        }, msg -> Util.toast(this, msg)))
                        .show());
            } else if (full) {
                btnPrimary.setText("报名已满");
                btnPrimary.setEnabled(false);
                btnPrimary.setAlpha(0.7f);
            } else {
                btnPrimary.setText("我要报名");
                btnPrimary.setBackgroundResource(R.drawable.bg_brand_btn);
                btnPrimary.setTextColor(0xFFFFFFFF);
                btnPrimary.setOnClickListener(v -> showSignupDialog());
            }
        }
    }

    private void showSignupDialog() {
        final EditText et = new EditText(this);
        et.setHint("留言（选填）：兵种 / 联系方式 / 擅长位置");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        new AlertDialog.Builder(this)
                .setTitle("报名参加")
                .setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认报名", (d, w) -> {
                    JSONObject data = new JSONObject();
                    // An empty remark is still sent, as an empty string.
                    try { data.put("remark", et.getText().toString().trim()); } catch (Exception ignored) {}
                    Http.call(() -> Api.postJson("/api/match/" + matchId + "/signup", data), r -> {
                        Util.toast(this, "报名成功");
                        load();
                    }, msg -> Util.toast(this, msg));
                })
                .show();
    }

    /**
     * Shared confirm, call, toast and reload sequence for simple actions. task runs only after the
     * user confirms.
     */
    private void confirmAct(String text, Http.Task<Object> task, String okMsg) {
        new AlertDialog.Builder(this).setMessage(text).setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> Http.call(task, r -> {
                    Util.toast(this, okMsg);
                    load();
                }, msg -> Util.toast(this, msg))).show();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 14 dp at density 2.75
     * gives 38.5 + 0.5 = 39.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
