/*
 * Shows the forum post list, filtered by board chips and a search keyword, with pull-to-refresh
 * and a button that opens post creation. Refresh, the search key and chip taps all lead to
 * loadPosts. loadPosts reads the current boardId and search text, requests one page and hands the
 * result to PostAdapter. Boards arrive through loadBoards and become chips, and boardId is the
 * shared filter state, where 0 means all boards. The static pendingBoardId lets other screens
 * request a board; onResume, onShown and the board load apply it through selectBoard, which
 * re-highlights the chips before loading.
 */
package com.norbelix.delta.squad.ui.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.main.SafeFragment;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** 论坛列表 */
public class ForumFragment extends SafeFragment {

    /** 非空时，下次 onResume 或板块加载完成后切到该板块 */
    public static Long pendingBoardId = null;

    /**
     * Raw board objects from the server; renderChips and boardChipId both read id and name from
     * them.
     */
    private JSONArray boards = new JSONArray();
    /**
     * Current board filter; 0 checks the 全部 chip and sends no boardId parameter.
     */
    private long boardId = 0;
    private ChipGroup chips;
    private EditText etSearch;
    private SwipeRefreshLayout refresh;
    private PostAdapter adapter;
    /**
     * Set by onResume; until then onShown does nothing.
     */
    private boolean loaded = false;

    @Override
    public View safeOnCreateView(LayoutInflater inf, ViewGroup box, Bundle s) throws Throwable {
        View v = inf.inflate(R.layout.fragment_forum, box, false);
        chips = v.findViewById(R.id.chips);
        etSearch = v.findViewById(R.id.etSearch);
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PostAdapter();
        rv.setAdapter(adapter);

        refresh.setOnRefreshListener(this::loadPosts);

        etSearch.setOnEditorActionListener((view, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                loadPosts();
                return true;
            }
            return false;
        });
        v.findViewById(R.id.fab).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), CreatePostActivity.class)));

        // Boards load once per view creation, while posts are loaded by onResume, not here.
        loadBoards();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending board switches the filter and loads; otherwise posts load as they are. The
        // pending id is cleared so it is applied only once.
        loaded = true;
        if (pendingBoardId != null) { selectBoard(pendingBoardId); } else { loadPosts(); }
        pendingBoardId = null;
    }

    @Override
    public void onShown() {
        // A board tapped on the home tab while this tab was already created arrives here.
        if (loaded && pendingBoardId != null) { selectBoard(pendingBoardId); pendingBoardId = null; }
        else if (loaded) { loadPosts(); }
    }

    // === 板块 ===
    private void loadBoards() {
        // A null result counts as an empty list. On failure no chips are rendered and the error
        // is shown.
        Http.call(() -> (JSONArray) Api.get("/api/forum/boards"),
            arr -> { boards = arr == null ? new JSONArray() : arr; renderChips(); if (pendingBoardId != null) selectBoard(pendingBoardId); },
            e -> Util.toast(requireContext(), e));
    }

    /**
     * Rebuilds all chips from boards, with 全部 first and non-object entries skipped, checking the
     * one whose id equals boardId. A board chosen before the list arrived is therefore highlighted
     * once it does: with boardId 7 and boards [{id 3},{id 7}], the third chip is checked.
     */
    private void renderChips() {
        chips.removeAllViews();
        chips.addView(makeChip("全部", 0, boardId == 0));
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b == null) continue;
            long id = b.optLong("id");
            chips.addView(makeChip(b.optString("name"), id, boardId == id));
        }
    }

    private Chip makeChip(String name, long id, boolean checked) {
        Chip c = new Chip(requireContext());
        c.setText(name);
        c.setCheckable(true);
        c.setChecked(checked);
        // Every chip is unchecked by hand before this one is checked, and then posts reload with
        // the new filter.
        c.setOnClickListener(v -> {
            boardId = id;
            for (int i = 0; i < chips.getChildCount(); i++) ((Chip) chips.getChildAt(i)).setChecked(false);
            c.setChecked(true);
            loadPosts();
        });
        return c;
    }

    /**
     * Sets the filter and syncs the highlight. When the chips are not rendered yet the loop has
     * nothing to do, and renderChips later checks the right chip from boardId.
     */
    private void selectBoard(long id) {
        boardId = id;
        // 同步 chip 高亮
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip c = (Chip) chips.getChildAt(i);
            // The 全部 chip is recognised by its text, because chips carry no id.
            boolean isAll = c.getText().equals("全部");
            c.setChecked(isAll ? (id == 0) : boardChipId(c) == id);
        }
        loadPosts();
    }

    /**
     * Maps a chip back to its board by comparing names, so two boards with the same name both
     * resolve to the first one's id; returns -1 when no name matches.
     */
    private long boardChipId(Chip c) {
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b != null && b.optString("name").equals(c.getText().toString())) return b.optLong("id");
        }
        return -1;
    }

    // === 帖子列表 ===
    private void loadPosts() {
        // The spinner shows for every load, including searches and chip taps, and is turned off in
        // both callbacks.
        refresh.setRefreshing(true);
        String kw = etSearch.getText().toString().trim();
        // Only the first 50 posts are requested; no later page is ever fetched.
        StringBuilder url = new StringBuilder("/api/forum/post/page?page=1&size=50");
        if (boardId > 0) url.append("&boardId=").append(boardId);
        if (!kw.isEmpty()) {
            // The keyword is URL-encoded as UTF-8, so "a b" is sent as keyword=a+b.
            try { url.append("&keyword=").append(URLEncoder.encode(kw, "UTF-8")); } catch (Exception ignored) {}
        }
        Http.call(() -> {
            JSONObject res = (JSONObject) Api.get(url.toString());
            // A response without a list yields null, which the success callback turns into an
            // empty list.
            return res.optJSONArray("list");
        }, arr -> { refresh.setRefreshing(false); adapter.setData(arr == null ? new JSONArray() : arr); },
                e -> { refresh.setRefreshing(false); Util.toast(requireContext(), e); });
    }

    /** 列表适配 */
    static class PostAdapter extends RecyclerView.Adapter<PostAdapter.H> {
        private JSONArray data = new JSONArray();
        /**
         * Keeps the given array itself and redraws every row.
         */
        void setData(JSONArray d) { this.data = d; notifyDataSetChanged(); }

        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new H(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull H h, int pos) {
            JSONObject p = data.optJSONObject(pos);
            if (p == null) return;
            TextView tvTitle = h.root.findViewById(R.id.tvTitle);
            String t = p.optString("title");
            // A hasVideo value of 1 marks the title with a play sign.
            if (p.optInt("hasVideo") == 1) t = "▶ " + t;
            tvTitle.setText(t);
            ((TextView) h.root.findViewById(R.id.tvBoard)).setText(p.optString("boardName", ""));
            ((TextView) h.root.findViewById(R.id.tvMeta)).setText(
                p.optString("authorName", "") + " · " + Util.fmtTime(p.optString("createdAt"))
                + "  👁" + p.optInt("viewCount")
                + " 💬" + p.optInt("replyCount")
                + " 👍" + p.optInt("likeCount"));
            // 封面
            ImageView cover = h.root.findViewById(R.id.imgCover);
            String c = p.optString("cover");
            // Visibility is set in both branches because a recycled row may have shown a cover
            // before.
            if (!c.isEmpty()) {
                cover.setVisibility(View.VISIBLE);
                Glide.with(h.root).load(Api.media(c)).centerCrop().into(cover);
            } else cover.setVisibility(View.GONE);
            // The post id goes in the "id" extra, which PostDetailActivity reads with a default of
            // 0.
            h.root.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), PostDetailActivity.class);
                i.putExtra("id", p.optLong("id"));
                v.getContext().startActivity(i);
            });
        }

        @Override public int getItemCount() { return data.length(); }
        static class H extends RecyclerView.ViewHolder {
            final View root;
            H(View v) { super(v); root = v; }
        }
    }
}
