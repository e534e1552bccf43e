/*
 * Lists teams from /api/team/page in a RecyclerView, optionally filtered by a search keyword, and
 * opens a team's detail screen when a row is tapped. load() is the single fetch path: the search
 * button, the keyboard search action, pull-to-refresh, the first onResume and re-showing the
 * fragment all call it, and it reads the current search text each time. Each response replaces the
 * adapter's whole array. The floating button that opens CreateTeamActivity is shown only when
 * Session.isManagerOrAdmin() returns true.
 */
package com.norbelix.delta.squad.ui.team;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallFragment extends SafeFragment {

    private EditText etSearch;
    private SwipeRefreshLayout refresh;
    private TeamAdapter adapter;
    /**
     * This flag limits onResume to a single automatic fetch. It also keeps onHiddenChanged from
     * fetching before that first load has happened.
     */
    private boolean loaded = false;

    @Override
    public View safeOnCreateView(LayoutInflater inf, ViewGroup c, Bundle b) throws Throwable {
        View v = inf.inflate(R.layout.fragment_hall, c, false);
        etSearch = v.findViewById(R.id.etSearch);
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter = new TeamAdapter());
        v.findViewById(R.id.btnSearch).setOnClickListener(x -> load());
        etSearch.setOnEditorActionListener((tv, a, e) -> {
            if (a == EditorInfo.IME_ACTION_SEARCH) {
                load();
                return true;
            }
            return false;
        });
        refresh.setOnRefreshListener(this::load);
        v.findViewById(R.id.fab).setVisibility(Session.isManagerOrAdmin() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.fab).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), CreateTeamActivity.class)));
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
    public void onHiddenChanged(boolean hidden) {
        // The list reloads each time the fragment becomes visible again, but only after the
        // initial load.
        if (!hidden && loaded) load();
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onShown() { }

    void load() {
        String kw = etSearch.getText().toString().trim();
        // The spinner is turned on before the request, and both the success and the failure
        // callbacks turn it off.
        refresh.setRefreshing(true);
        Http.call(() -> {
            // Only the first page of up to 50 teams is fetched. The keyword is URL-encoded (for
            // example "a b" becomes "a+b") and omitted entirely when the search text is empty.
            String path = "/api/team/page?page=1&size=50"
                    + (kw.isEmpty() ? "" : "&keyword=" + URLEncoder.encode(kw, "UTF-8"));
            JSONObject r = (JSONObject) Api.get(path);
            return r.optJSONArray("list");
        }, a -> {
            refresh.setRefreshing(false);
            // A response without a "list" array becomes an empty array, so the list is cleared and
            // shows zero rows.
            adapter.setData(a == null ? new JSONArray() : a);
        }, msg -> {
            refresh.setRefreshing(false);
            Util.toast(requireContext(), msg);
        });
    }

    static class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.H> {
        /**
         * The array starts empty, so getItemCount returns 0 until the first response arrives.
         */
        private JSONArray data = new JSONArray();

        /**
         * The whole array is replaced and every row is redrawn, with no per-item diffing.
         */
        void setData(JSONArray a) {
            data = a;
            notifyDataSetChanged();
        }

        @Override
        public H onCreateViewHolder(ViewGroup p, int vt) {
            return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_team, p, false));
        }

        @Override
        public void onBindViewHolder(H h, int i) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) return;
            ((TextView) h.itemView.findViewById(R.id.tvName)).setText(o.optString("name"));
            // A missing status counts as 0. Status 0 shows as recruiting, 1 as full, and any other
            // value as disbanded.
            int s = o.optInt("status", 0);
            TextView tvS = h.itemView.findViewById(R.id.tvStatus);
            tvS.setText(s == 0 ? "招募中" : (s == 1 ? "已满员" : "已解散"));
            tvS.setTextColor(color(tvS, s));
            ((TextView) h.itemView.findViewById(R.id.tvIntro)).setText(o.optString("intro", "暂无简介"));
            ((TextView) h.itemView.findViewById(R.id.tvTag)).setText("#" + o.optString("tag", ""));
            ((TextView) h.itemView.findViewById(R.id.tvRegion)).setText("  " + o.optString("region", ""));
            ((TextView) h.itemView.findViewById(R.id.tvMembers))
                    .setText("👥 " + o.optInt("memberCount", 0) + "/" + o.optInt("maxMembers"));
            // The team's "id" is passed to the detail screen as a long extra. optLong yields 0
            // when the field is absent.
            h.itemView.setOnClickListener(x -> {
                Intent it = new Intent(x.getContext(), TeamDetailActivity.class);
                it.putExtra("id", o.optLong("id"));
                x.getContext().startActivity(it);
            });
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        /**
         * This uses the same three-way split as the status text: 0 maps to brand, 1 to info, and
         * anything else to text_dim.
         */
        private int color(TextView tv, int s) {
            return s == 0 ? tv.getResources().getColor(R.color.brand) : (s == 1 ? tv.getResources().getColor(R.color.info) : tv.getResources().getColor(R.color.text_dim));
        }

        static class H extends RecyclerView.ViewHolder {
            H(View v) {
                super(v);
            }
        }
    }
}
