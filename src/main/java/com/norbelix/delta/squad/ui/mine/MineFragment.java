/*
 * Shows the signed-in user's summary, unread notice count and team name, with menu links, an admin
 * entry and logout. load requests the current user, the unread count and the team one after
 * another. Each request catches its own failure, so one error does not block the others, and all
 * three results go to render. render prefers the fresh user object and saves it to Session. If
 * that is missing it falls back to Session.user(), and with neither it leaves the views as they
 * were. Data reloads on every onResume and onShown, and on swipe-to-refresh.
 */
package com.norbelix.delta.squad.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.admin.AdminActivity;
import com.norbelix.delta.squad.ui.login.LoginActivity;
import com.norbelix.delta.squad.ui.main.SafeFragment;
import com.norbelix.delta.squad.ui.team.TeamDetailActivity;
import com.norbelix.delta.squad.ui.user.NoticeActivity;
import com.norbelix.delta.squad.ui.user.ProfileActivity;

import org.json.JSONObject;

public class MineFragment extends SafeFragment {

    private SwipeRefreshLayout refresh;
    private TextView tvAvatar, tvNick, tvRole, tvSub, tvUnread, tvTeamState;
    /**
     * Shown only when the user's role is exactly "admin".
     */
    private TextView menuAdmin, adminDivider;

    @Override
    public View safeOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) throws Throwable {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        refresh = v.findViewById(R.id.refresh);
        tvAvatar = v.findViewById(R.id.tvAvatar);
        tvNick = v.findViewById(R.id.tvNick);
        tvRole = v.findViewById(R.id.tvRole);
        tvSub = v.findViewById(R.id.tvSub);
        tvUnread = v.findViewById(R.id.tvUnread);
        tvTeamState = v.findViewById(R.id.tvTeamState);
        menuAdmin = v.findViewById(R.id.menuAdmin);
        adminDivider = v.findViewById(R.id.adminDivider);

        refresh.setOnRefreshListener(this::load);

        // Fetches the team again on tap instead of reusing what render displayed.
        v.findViewById(R.id.menuTeam).setOnClickListener(x -> openMyTeam());
        v.findViewById(R.id.menuProfile).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), ProfileActivity.class)));
        v.findViewById(R.id.menuNotice).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), NoticeActivity.class)));
        menuAdmin.setOnClickListener(x ->
                startActivity(new Intent(requireContext(), AdminActivity.class)));

        v.findViewById(R.id.btnLogout).setOnClickListener(x ->
                new AlertDialog.Builder(requireContext())
                        .setMessage("确定退出当前账号？")
                        .setNegativeButton("取消", null)
                        // The activity is taken at the tap: the tab may be gone when the reply comes.
                        .setPositiveButton("退出", (d, w) -> { Activity act = requireActivity(); Http.io(() -> {
                            try {
                                // A failed logout request is ignored, so the local session is
                                // still cleared and the user still reaches the login screen.
                                Api.postJson("/api/auth/logout", new JSONObject());
                            } catch (Exception ignored) {
                            }
                            Session.clear();
                            Http.main(() -> {
                                Intent it = new Intent(act, LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK starts login in a fresh task and drops
                                // the existing back stack, so Back cannot return to this screen.
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                act.startActivity(it);
                                act.finish();
                            });
                        }); })
                        .show());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, unlike a one-time load, so edits made in other screens show up
        // on return.
        load();
    }

    @Override
    public void onShown() {
        load();
    }

    private void load() {
        refresh.setRefreshing(true);
        Http.io(() -> {
            JSONObject me = null;
            try {
                me = (JSONObject) Api.get("/api/auth/me");
            } catch (Exception ignored) {
            }
            // Defaults to 0 so a failed count leaves the badge blank; the cast expects the
            // endpoint to return an Integer.
            Integer unread = 0;
            try {
                unread = (Integer) Api.get("/api/notice/unread-count");
            } catch (Exception ignored) {
            }
            JSONObject team = null;
            try {
                team = (JSONObject) Api.get("/api/team/my");
            } catch (Exception ignored) {
            }
            // The lambda passed to Http.main needs effectively final copies of the reassigned
            // locals.
            JSONObject finalMe = me;
            Integer finalUnread = unread;
            JSONObject finalTeam = team;
            Http.main(() -> render(finalMe, finalUnread, finalTeam));
        });
    }

    private void render(JSONObject me, Integer unread, JSONObject teamResp) {
        // The spinner is stopped before any early return, so it never stays on.
        refresh.setRefreshing(false);

        JSONObject u = null;
        if (me != null) {
            u = me.optJSONObject("userInfo");
            if (u != null) Session.saveUser(u);
        }
        if (u == null) u = Session.user();
        // With no fresh or cached user, nothing else is updated, including the unread badge and
        // team label.
        if (u == null) return;

        // Falls back to username only when the nickname key is absent. The avatar shows the first
        // character, or "?" when the result is empty.
        String nick = u.optString("nickname", u.optString("username", ""));
        tvNick.setText(nick);
        tvAvatar.setText(nick.isEmpty() ? "?" : nick.substring(0, 1));
        tvRole.setText(Util.roleText(u.optString("role")));
        String sub = "账号 " + u.optString("username");
        String gid = u.optString("gameId");
        if (gid != null && !gid.isEmpty()) sub += " · ID " + gid;
        tvSub.setText(sub);

        // For example, 5 shows "5", while 0, a negative count or null shows nothing.
        tvUnread.setText(unread == null || unread <= 0 ? "" : String.valueOf(unread));

        boolean isAdmin = "admin".equals(u.optString("role"));
        menuAdmin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        adminDivider.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        if (teamResp != null) {
            JSONObject team = teamResp.optJSONObject("team");
            // A null response or one without a "team" object both show the not-joined label.
            tvTeamState.setText(team != null ? team.optString("name") : "未加入战队");
        } else {
            tvTeamState.setText("未加入战队");
        }
    }

    private void openMyTeam() {
        Util.toast(requireContext(), "查询中…");
        Http.call(() -> (JSONObject) Api.get("/api/team/my"), resp -> {
            JSONObject team = resp == null ? null : resp.optJSONObject("team");
            // A null response or a missing team shows the same message as a request error, without
            // opening anything.
            if (team == null) {
                Util.toast(requireContext(), "你还没有加入任何战队");
                return;
            }
            Intent it = new Intent(requireContext(), TeamDetailActivity.class);
            it.putExtra("id", team.optLong("id"));
            startActivity(it);
        }, e -> Util.toast(requireContext(), "你还没有加入任何战队"));
    }
}
