/*
 * Shows the user's notices in a pull-to-refresh list and lets them mark one notice or all of them
 * as read. load fetches up to 50 notices from the first page and hands the array to NoticeAdapter,
 * which draws one row per entry. The "mark all" button is shown only when that array is non-empty.
 * Every successful mark-read request, for a single row or for all rows, calls load again, so the
 * unread dots always reflect the server's latest answer. The refresh and adapter fields must be
 * assigned in onCreate before the first load, because load's callbacks use both.
 */
package com.norbelix.delta.squad.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

/**
 * 消息通知    GET /api/notice · PUT /api/notice/read/{id} · PUT /api/notice/read-all
 */
public class NoticeActivity extends AppCompatActivity {

    /**
     * load turns this indicator on at its start and off in both the success and the error
     * callback, so it never stays spinning after a failed request.
     */
    private SwipeRefreshLayout refresh;
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_notice);
        ((TextView) findViewById(R.id.tvTitle)).setText("消息通知");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        TextView btnAll = findViewById(R.id.btnAction);
        btnAll.setText("全部已读");
        // Sends an empty JSON body, and on success reloads the whole list instead of changing rows
        // locally, so the read flags come from the server.
        btnAll.setOnClickListener(v -> Http.call(() -> Api.putJson("/api/notice/read-all", new JSONObject()),
                o -> load(), msg -> Util.toast(this, msg)));

        refresh = findViewById(R.id.refresh);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NoticeAdapter();
        rv.setAdapter(adapter);
        // A swipe triggers the same load as the initial fetch and the mark-read actions.
        refresh.setOnRefreshListener(this::load);
        // The first load runs only after the adapter is set, because its success callback calls
        // adapter.setData.
        load();
    }

    private void load() {
        // Turned on here as well as by a swipe, so a reload started by a button or a row tap also
        // shows the indicator.
        refresh.setRefreshing(true);
        Http.call(() -> {
            JSONObject resp = (JSONObject) Api.get("/api/notice?page=1&size=50");
            JSONArray arr = resp.optJSONArray("list");
            // The page may come back under either "list" or "records". If neither is present an
            // empty array is returned, which gives zero rows and hides the button.
            if (arr == null) arr = resp.optJSONArray("records");
            return arr == null ? new JSONArray() : arr;
        }, arr -> {
            refresh.setRefreshing(false);
            // The button is GONE for an empty list, so it takes no space in the header.
            allReadVisible(arr.length() > 0);
            adapter.setData(arr);
        }, m -> {
            refresh.setRefreshing(false);
            Util.toast(this, m);
        });
    }

    /**
     * Looks up btnAction each time; it is the same view that onCreate labelled and wired as the
     * mark-all button.
     */
    private void allReadVisible(boolean visible) {
        findViewById(R.id.btnAction).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.H> {
        /**
         * Starts as an empty array, so getItemCount returns 0 until the first load succeeds.
         */
        private JSONArray data = new JSONArray();

        /**
         * Replaces the whole array and redraws every row; no per-item change events are sent.
         */
        void setData(JSONArray a) { data = a; notifyDataSetChanged(); }

        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int t) {
            return new H(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull H h, int pos) {
            // Entries that are not JSON objects make optJSONObject return null, and their rows are
            // skipped here.
            final JSONObject o = data.optJSONObject(pos);
            if (o == null) return;
            // A missing "read" field defaults to 1 and counts as read; only an explicit 0 is
            // unread. So {"read":0} shows the dot, and {} leaves it INVISIBLE, which still keeps
            // its space.
            boolean unread = o.optInt("read", 1) == 0;
            h.v.findViewById(R.id.dot).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            ((TextView) h.v.findViewById(R.id.tvTitle)).setText(o.optString("title"));
            ((TextView) h.v.findViewById(R.id.tvTime)).setText(Util.fmtTime(o.optString("createdAt")));
            ((TextView) h.v.findViewById(R.id.tvContent)).setText(o.optString("content"));
            // The listener is set again on every bind because holders are reused, so it captures
            // this row's notice and its unread flag.
            h.v.setOnClickListener(v -> {
                // Tapping a row that is already read sends no request.
                if (!unread) return;
                // If the notice has no id, optLong gives 0 and the request path ends in "/read/0".
                Http.call(() -> Api.putJson("/api/notice/read/" + o.optLong("id"), new JSONObject()),
                        res -> load(), msg -> Util.toast(NoticeActivity.this, msg));
            });
        }

        @Override
        public int getItemCount() { return data.length(); }

        /**
         * Holds only the row's root view; each bind looks up its child views by id.
         */
        class H extends RecyclerView.ViewHolder {
            final View v;
            H(@NonNull View item) { super(item); v = item; }
        }
    }
}
