/*
 * Lists matches filtered by a row of tab labels built in code, and shows a create-match button to
 * managers and admins. buildTabs adds one TextView per entry of TAB_NAMES. A tap stores the tab's
 * index in curTab, rebuilds the row and calls load. load maps curTab through TAB_STATUS to an
 * optional status parameter, fetches the first page of up to 50 matches, and hands the reply's
 * "list" array to MatchAdapter, which binds one row per JSON object. The first load runs in
 * onResume; later ones come from onShown, swipe-to-refresh and tab taps.
 */
package com.norbelix.delta.squad.ui.match;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.main.SafeFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesFragment extends SafeFragment {

    /**
     * TAB_NAMES and TAB_STATUS are parallel arrays indexed by curTab, so they must keep the same
     * length; a status of -1 means no filter.
     */
    private static final String[] TAB_NAMES = {"全部", "报名中", "已结束", "已取消"};
    private static final int[] TAB_STATUS = {-1, 0, 1, 2};

    private LinearLayout tabs;
    private SwipeRefreshLayout refresh;
    private MatchAdapter adapter;

    /**
     * Index of the selected tab; 0 selects the unfiltered tab.
     */
    private int curTab = 0;
    /**
     * Set on the first onResume, so the initial load happens there and onShown does nothing until
     * then.
     */
    private boolean loaded = false;

    @Override
    public View safeOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) throws Throwable {
        View v = inflater.inflate(R.layout.fragment_matches, container, false);
        tabs = v.findViewById(R.id.tabs);
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter = new MatchAdapter());
        refresh.setOnRefreshListener(this::load);

        // Visibility is decided once, when the view is created, from Session.isManagerOrAdmin().
        v.findViewById(R.id.fab).setVisibility(Session.isManagerOrAdmin() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.fab).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), CreateMatchActivity.class)));

        buildTabs();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    @Override
    public void onShown() {
        if (loaded) load();
    }

    private void buildTabs() {
        // Clearing first lets a tab tap rebuild the row without duplicate labels; each listener
        // captures its own idx rather than the loop variable.
        tabs.removeAllViews();
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final int idx = i;
            TextView tv = new TextView(requireContext());
            tv.setText(TAB_NAMES[i]);
            tv.setTextSize(13);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(16), dp(7), dp(16), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> {
                curTab = idx;
                buildTabs();
                load();
            });
            tabs.addView(tv);
        }
        applyTabStyle();
    }

    private void applyTabStyle() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tv = (TextView) tabs.getChildAt(i);
            boolean on = i == curTab;
            tv.setBackgroundResource(on ? R.drawable.bg_tab_checked : R.drawable.bg_tab_unchecked);
            // The selected tab gets white bold text on the checked background; the others get
            // orange text on the unchecked one.
            tv.setTextColor(on ? 0xFFFFFFFF : Color.parseColor("#FF7A1A"));
            tv.getPaint().setFakeBoldText(on);
        }
    }

    private void load() {
        // Restyling here keeps the highlight in step with curTab when load comes from a refresh or
        // onShown rather than a tap.
        applyTabStyle();
        refresh.setRefreshing(true);
        int st = TAB_STATUS[curTab];
        // For example, curTab 2 maps to status 1, giving
        // "/api/match/page?page=1&size=50&status=1"; curTab 0 maps to -1 and sends no status.
        String uri = "/api/match/page?page=1&size=50" + (st < 0 ? "" : ("&status=" + st));
        Http.call(() -> ((JSONObject) Api.get(uri)).optJSONArray("list"), list -> {
            refresh.setRefreshing(false);
            // optJSONArray returns null when "list" is absent, and an empty array is used instead
            // so that getItemCount never sees null.
            adapter.setData(list == null ? new JSONArray() : list);
        }, e -> {
            refresh.setRefreshing(false);
            // On failure the spinner stops and the rows from the last successful load stay on
            // screen.
            Util.toast(requireContext(), e);
        });
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
        return (int) (v * d + 0.5f);
    }

    static class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.VH> {
        /**
         * Starts empty, so the list shows no rows before the first reply arrives.
         */
        private JSONArray data = new JSONArray();

        void setData(JSONArray d) {
            data = d;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_match, p, false));
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            JSONObject it = data.optJSONObject(i);
            if (it == null) return;
            ((TextView) h.itemView.findViewById(R.id.tvTitle)).setText(it.optString("title"));

            String content = it.optString("content", "暂无说明");
            ((TextView) h.itemView.findViewById(R.id.tvContent)).setText(content);

            int status = it.optInt("status", 0);
            TextView ts = h.itemView.findViewById(R.id.tvStatus);
            // A missing status defaults to 0; 0 and 1 get their own label and colour, and any
            // other value falls to the third label.
            ts.setText(status == 0 ? "报名中" : (status == 1 ? "已结束" : "已取消"));
            ts.setTextColor(status == 0 ? 0xFFFF7A1A : (status == 1 ? 0xFF34B368 : 0xFF9AA0A6));

            String meta = "发起人 " + it.optString("creatorName");
            String mt = it.optString("matchTime");
            // The time segment is added only when Util.fmtTime yields text. The player count shows
            // "/max" only when maxPlayers is positive: 3 of 10 gives "👥3/10", while maxPlayers 0
            // gives "👥3".
            if (!Util.fmtTime(mt).isEmpty()) meta += " · " + Util.fmtTime(mt);
            meta += " · 👥" + it.optInt("signupCount")
                    + (it.optInt("maxPlayers") > 0 ? ("/" + it.optInt("maxPlayers")) : "");
            ((TextView) h.itemView.findViewById(R.id.tvMeta)).setText(meta);

            TextView tj = h.itemView.findViewById(R.id.tvJoined);
            if (it.optBoolean("signedUp")) {
                tj.setText("✓ 我已报名");
                tj.setVisibility(View.VISIBLE);
            } else {
                // Rows are recycled, so the badge must be hidden explicitly or it would carry over
                // from an earlier signed-up match.
                tj.setVisibility(View.GONE);
            }

            h.itemView.setOnClickListener(x -> {
                Intent intent = new Intent(x.getContext(), MatchDetailActivity.class);
                // optLong yields 0 when "id" is missing.
                intent.putExtra("id", it.optLong("id"));
                x.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        /**
         * Holds no view references, so each bind looks up its views again with findViewById.
         */
        static class VH extends RecyclerView.ViewHolder {
            VH(View v) {
                super(v);
            }
        }
    }
}
