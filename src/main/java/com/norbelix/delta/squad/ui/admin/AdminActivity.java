/*
 * Shows an admin screen with a grid of four count cards and a list of pending role applications,
 * each with approve and reject buttons. load() fetches the stats object and one page of
 * applications inside a single Http.call task. Its result callback clears the refresh spinner,
 * rebuilds the grid from the stats and hands the array to AppAdapter, which keeps only entries
 * whose status is "pending". Approving or rejecting asks for confirmation and sends a PUT. On
 * success it calls load() again, so the counts and the list both reflect the decision.
 */
package com.norbelix.delta.squad.ui.admin;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/** 管理后台：置顶统计 + 待审等级申请。 */
public class AdminActivity extends AppCompatActivity {

    private SwipeRefreshLayout refresh;
    private GridLayout statGrid;
    /**
     * Created with the field rather than in onCreate, so it exists before the RecyclerView is
     * attached; setData swaps in a new array on every load.
     */
    private final AppAdapter adapter = new AppAdapter();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_admin);
        ((TextView) findViewById(R.id.tvTitle)).setText("管理后台");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        refresh = findViewById(R.id.refresh);
        statGrid = findViewById(R.id.statGrid);
        RecyclerView rv = findViewById(R.id.rvApps);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // Pull-to-refresh and the first load share load(), which turns the spinner on itself, so
        // the first fetch also shows it.
        refresh.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        refresh.setRefreshing(true);
        Http.call(() -> {
            JSONObject stats = null;
            // A failing stats request is swallowed, so the application list still loads; stats
            // stays null and renderStats then leaves the grid empty.
            try { stats = (JSONObject) Api.get("/api/admin/stats"); } catch (Exception ignored) {}
            // 拉待审申请，兼容 list / records 两种分页字段
            // A page object with neither field leaves an empty array, so the list always receives
            // a non-null JSONArray. A failed request reaches the error callback.
            JSONObject p = (JSONObject) Api.get("/api/admin/role-application/page?page=1&size=50&status=pending");
            JSONArray apps = p.optJSONArray("list");
            if (apps == null) apps = p.optJSONArray("records");
            if (apps == null) apps = new JSONArray();
            // Both requests run in this one background task. Index 0 is the stats object, or
            // null; index 1 is the array.
            return new Object[]{stats, apps};
        }, res -> {
            // The spinner is cleared on both the success and the error path, so it cannot stay on
            // after a failed request.
            refresh.setRefreshing(false);
            renderStats((JSONObject) res[0]);
            adapter.setData((JSONArray) res[1]);
        }, e -> { refresh.setRefreshing(false); Util.toast(this, e); });
    }

    private void renderStats(JSONObject st) {
        // Cleared first so repeated loads replace the cards instead of appending a second set;
        // with null stats the grid simply stays empty.
        statGrid.removeAllViews();
        if (st == null) return;
        // optInt yields 0 for a missing field, so a card still appears and shows "0" instead of
        // being skipped.
        addStat(st.optInt("userCount"), "注册用户");
        addStat(st.optInt("todayNewUsers"), "今日新增");
        addStat(st.optInt("teamCount"), "战队总数");
        addStat(st.optInt("pendingRoleApplications"), "待审等级申请");
    }

    private void addStat(int v, String label) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundResource(R.drawable.bg_card);
        c.setPadding(dp(12), dp(14), dp(12), dp(14));
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = 0; lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Width 0 with column weight 1 makes every card take an equal share of the row; the column
        // count comes from the layout.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // Only the right and bottom margins are set, which leaves an 8dp gap between neighbouring
        // cards and rows.
        lp.setMargins(0, 0, dp(8), dp(8));
        c.setLayoutParams(lp);
        TextView num = new TextView(this);
        num.setText(String.valueOf(v));
        num.setTextColor(0xFFFF7A1A);
        num.setTextSize(24);
        num.setTypeface(Typeface.DEFAULT_BOLD);
        TextView lb = new TextView(this);
        lb.setText(label);
        lb.setTextColor(0xFF86909C);
        lb.setTextSize(12);
        lb.setPadding(0, dp(4), 0, 0);
        c.addView(num);
        c.addView(lb);
        statGrid.addView(c);
    }

    /** 审核：approve=true 通过，false 拒绝。 */
    private void audit(JSONObject a, boolean approve) {
        final String action = approve ? "通过" : "拒绝";
        new AlertDialog.Builder(this)
                .setMessage("确定" + action + "「" + a.optString("nickname") + "」的等级申请？")
                .setNegativeButton("取消", null)
                .setPositiveButton(action, (d, w) -> {
                    JSONObject body = new JSONObject();
                    // The body is always {"approve": true} or {"approve": false}.
                    try { body.put("approve", approve); } catch (Exception ignored) {}
                    // optLong gives 0 when the entry has no id. The success callback reloads, so
                    // the audited entry drops out of the list.
                    Http.call(() -> Api.putJson("/api/admin/role-application/" + a.optLong("id") + "/audit", body),
                            r -> { Util.toast(this, "已" + action); load(); },
                            e -> Util.toast(this, e));
                }).show();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(14) = (int)(38.5 +
     * 0.5) = 39.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density + 0.5f); }

    class AppAdapter extends RecyclerView.Adapter<AppAdapter.VH> {
        private JSONArray data = new JSONArray();
        /**
         * d must be non-null; load() guarantees this by falling back to an empty array.
         */
        void setData(JSONArray d) {
            // 只保留待审
            JSONArray p = new JSONArray();
            for (int i = 0; i < d.length(); i++) {
                JSONObject o = d.optJSONObject(i);
                // Entries that are not objects, or whose status is missing or anything other than
                // "pending", are dropped even though the request already asks for pending ones.
                if (o != null && "pending".equals(o.optString("status"))) p.put(o);
            }
            data = p; notifyDataSetChanged();
        }
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_role_app, parent, false));
        }
        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            JSONObject a = data.optJSONObject(pos);
            if (a == null) return;
            // Any applyRole other than "manager", including a missing one, is shown with the
            // member label.
            String roleLabel = "manager".equals(a.optString("applyRole")) ? "战队管理" : "成员";
            ((TextView) h.itemView.findViewById(R.id.tvName))
                    .setText(a.optString("nickname", "—") + "（" + a.optString("username", "") + "）"
                            + " 申请成为 " + roleLabel);
            ((TextView) h.itemView.findViewById(R.id.tvReason))
                    .setText("理由：" + a.optString("reason", "—"));
            ((TextView) h.itemView.findViewById(R.id.tvTime)).setText(Util.fmtTime(a.optString("createdAt")));
            // Listeners are set again on every bind, so a recycled row acts on the entry it
            // currently shows.
            h.itemView.findViewById(R.id.btnApprove).setOnClickListener(v -> audit(a, true));
            h.itemView.findViewById(R.id.btnReject).setOnClickListener(v -> audit(a, false));
        }
        @Override public int getItemCount() { return data.length(); }
        class VH extends RecyclerView.ViewHolder { VH(@NonNull View v) { super(v); } }
    }
}
