/*
 * Shows the home tab as a single list. Its first row is a header with a time-of-day greeting and a
 * grid of forum boards, followed by the hot posts, of which ten are requested. Both endpoints load
 * in one background call on the first resume, on pull-to-refresh and whenever the tab is shown
 * again; the header is then rebuilt and the post data replaced. Tapping a board leaves its id in a
 * static ForumFragment field and switches the bottom navigation to the forum tab, and tapping a
 * post opens its detail screen.
 */
package com.norbelix.delta.squad.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.forum.ForumFragment;
import com.norbelix.delta.squad.ui.forum.PostDetailActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页:论坛分区(快捷入口)+ 热榜 */
public class HomeFragment extends SafeFragment {
    private SwipeRefreshLayout refresh;
    private HotAdapter adapter;
    /**
     * Set on the first resume so later resumes do not reload; onShown only refreshes once this
     * first load has started.
     */
    private boolean loaded = false;

    @Override
    public View safeOnCreateView(LayoutInflater inf, ViewGroup parent, Bundle b) throws Throwable {
        // The swipe gesture is wired to the same load used on resume, and the adapter starts
        // empty, so the list shows nothing until the first reply.
        View v = inf.inflate(R.layout.fragment_home, parent, false);
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.rvHot);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new HotAdapter();
        rv.setAdapter(adapter);
        refresh.setOnRefreshListener(this::load);
        return v;
    }

    // 仅首次 onResume 时加载;之后的刷新由下拉或 onShown 触发。
    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    // 页面再次显示时刷新
    @Override
    public void onShown() {
        if (loaded)
            load();
    }

    /**
     * Both requests run inside one call, so the screen updates only when both succeed; either
     * failure takes the error path and the old header and posts stay. The spinner is started here
     * for resume and onShown loads and stopped on both paths.
     */
    private void load() {
        refresh.setRefreshing(true);
        Http.call(() -> new Object[] {
                (JSONArray) Api.get("/api/forum/boards"),
                (JSONArray) Api.get("/api/forum/hot?limit=10")
        }, res -> {
            refresh.setRefreshing(false);
            // res[0] holds the boards and res[1] the hot posts, in the order the array was built.
            renderHeader((JSONArray) res[0]);
            adapter.setData((JSONArray) res[1]);
        }, msg -> {
            refresh.setRefreshing(false);
            Util.toast(requireContext(), msg);
        });
    }

    private void renderHeader(JSONArray boards) {
        // A new header view is inflated on every load and replaces the old one in the adapter.
        View header = LayoutInflater.from(requireContext()).inflate(R.layout.view_home_header, null);
        TextView hello = header.findViewById(R.id.tvHello);
        JSONObject me = Session.user();
        // The name falls back from nickname to username to a fixed default, which is also used
        // when no user is stored.
        String name = me != null ? me.optString("nickname", me.optString("username", "战士")) : "战士";
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0–5, 6–11, 12–17 and 18–23 pick the four greetings; at 14:00 h is 14, fails h < 12
        // and passes h < 18, giving the afternoon text.
        String greet = h < 6 ? "凌晨好" : h < 12 ? "上午好" : h < 18 ? "下午好" : "晚上好";
        hello.setText(greet + "，" + name);

        GridLayout grid = header.findViewById(R.id.boardGrid);
        grid.removeAllViews();
        // Icons go by a board's position in the reply, not its id: a skipped null entry still uses
        // up its icon, and the fifth board onward gets a pin.
        String[] icons = { "💬", "🎯", "📖", "🌊" };
        for (int i = 0; i < boards.length(); i++) {
            JSONObject bd = boards.optJSONObject(i);
            if (bd == null)
                continue;
            View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_board, grid, false);
            ((TextView) item.findViewById(R.id.tvBoardIcon)).setText(i < icons.length ? icons[i] : "📌");
            ((TextView) item.findViewById(R.id.tvBoardName)).setText(bd.optString("name"));
            ((TextView) item.findViewById(R.id.tvBoardDesc)).setText(bd.optString("description", bd.optString("desc", "")));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width with column weight 1 splits each grid row into equal columns, whatever
            // the grid's column count.
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            item.setLayoutParams(lp);
            long bdId = bd.optLong("id");
            item.setOnClickListener(v -> {
                // The board id is handed over through a static field before the forum tab is
                // selected; nothing here clears the field.
                ForumFragment.pendingBoardId = bdId;
                BottomNavigationView nav = requireActivity().findViewById(R.id.bottomNav);
                nav.setSelectedItemId(R.id.nav_forum);
            });
            grid.addView(item);
        }
        adapter.setHeader(header);
    }

    /**
     * Puts the optional header at position 0 and shifts every post down one row; header and data
     * may be set in either order, and each set redraws the whole list.
     */
    static class HotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int T_HEADER = 0, T_ITEM = 1;
        private View header;
        private JSONArray data = new JSONArray();

        void setHeader(View h) {
            header = h;
            notifyDataSetChanged();
        }

        void setData(JSONArray d) {
            // Null data becomes an empty array, so the count and lookups never see null.
            data = d == null ? new JSONArray() : d;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
            // The header row is a box that binding fills with the header set last.
            View v = type == T_HEADER ? new FrameLayout(p.getContext())
                    : LayoutInflater.from(p.getContext()).inflate(R.layout.item_hot, p, false);
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            if (getItemViewType(pos) == T_HEADER) {
                // A view can have only one parent, and addView throws if it already has one, so
                // the header is first detached from whichever frame held it before.
                if (header.getParent() != null)
                    ((ViewGroup) header.getParent()).removeView(header);
                ((ViewGroup) h.itemView).removeAllViews();
                ((ViewGroup) h.itemView).addView(header);
                return;
            }
            // With a header, list position 3 maps to post index 2; optJSONObject returns null for
            // an entry that is not an object, and that row keeps its previous content.
            JSONObject it = data.optJSONObject(header != null ? pos - 1 : pos);
            if (it == null)
                return;
            View v = h.itemView;
            TextView rank = v.findViewById(R.id.tvRank);
            int rankPos = header != null ? pos - 1 : pos;
            String[] medal = { "🥇", "🥈", "🥉" };
            // The first three posts get medal glyphs and later ones their 1-based rank, so rankPos
            // 3 shows 4.
            if (rankPos < 3) {
                rank.setText(medal[rankPos]);
                rank.setBackgroundColor(Color.TRANSPARENT);
            } else {
                rank.setText(String.valueOf(rankPos + 1));
            }
            ((TextView) v.findViewById(R.id.tvTitle)).setText(it.optString("title"));
            String sub = it.optString("boardName", "") + " · " + it.optString("authorName", "")
                    + " · 👁" + it.optInt("viewCount") + " 💬" + it.optInt("replyCount")
                    + " 👍" + it.optInt("likeCount");
            ((TextView) v.findViewById(R.id.tvSub)).setText(sub);
            String cover = it.optString("cover");
            ImageView img = v.findViewById(R.id.imgCover);
            if (!cover.isEmpty()) {
                img.setVisibility(View.VISIBLE);
                // The cover path goes through Api.media before Glide loads it, cropped to fill the
                // image view.
                Glide.with(v).load(Api.media(cover)).centerCrop().into(img);
            } else {
                img.setVisibility(View.GONE);
            }
            // The listener captures this bind's post, so a click opens the post last bound to the
            // row.
            v.setOnClickListener(c -> {
                Intent i = new Intent(c.getContext(), PostDetailActivity.class);
                i.putExtra("id", it.optLong("id"));
                c.getContext().startActivity(i);
            });
        }

        @Override
        public int getItemCount() {
            // The header adds one row ahead of the posts only while it is set.
            return (header != null ? 1 : 0) + data.length();
        }

        @Override
        public int getItemViewType(int pos) {
            return (pos == 0 && header != null) ? T_HEADER : T_ITEM;
        }
    }
}
