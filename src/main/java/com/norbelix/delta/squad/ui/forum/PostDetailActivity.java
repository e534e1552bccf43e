/*
 * Shows one post with its images, optional video, like and delete controls, plus a reply list and
 * a reply box that can attach up to nine images. onCreate reads the post id from the intent, wires
 * the views and calls load, which fetches the post and its replies in one task and hands both to
 * render. render fills the post views and passes the replies to ReplyAdapter. Like taps write the
 * server's liked flag and count back into the cached JSON before redrawing. sendReply uploads the
 * picked images, posts the reply, then calls load again so the whole screen refreshes.
 */
package com.norbelix.delta.squad.ui.forum;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 帖子详情 + 回复 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * Taken from the "id" extra; 0 when the extra is absent.
     */
    private long postId;
    private JSONObject post;
    private JSONArray replies = new JSONArray();
    private EditText etReply;
    private TextView btnReplyImg;
    /**
     * Images picked for the next reply; replaced on every pick and cleared after a successful
     * send.
     */
    private final List<Uri> replyImages = new ArrayList<>();
    private ActivityResultLauncher<PickVisualMediaRequest> pickImages;
    private ReplyAdapter replyAdapter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_post_detail);
        postId = getIntent().getLongExtra("id", 0);

        ((TextView) findViewById(R.id.tvTitle)).setText("帖子详情");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        etReply = findViewById(R.id.etReply);
        btnReplyImg = findViewById(R.id.btnReplyImg);

        RecyclerView rvReplies = findViewById(R.id.rvReplies);
        rvReplies.setLayoutManager(new LinearLayoutManager(this));
        replyAdapter = new ReplyAdapter();
        rvReplies.setAdapter(replyAdapter);

        findViewById(R.id.btnSend).setOnClickListener(v -> sendReply());
        btnReplyImg.setOnClickListener(v ->
                pickImages.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));

        // Registered in onCreate because activity result launchers must be registered before the
        // activity starts; the button lambda reads this field only when tapped, after it is set.
        pickImages = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9),
                uris -> {
                    // A new pick replaces the earlier selection rather than adding to it, and a
                    // null or empty result clears it.
                    replyImages.clear();
                    if (uris != null) for (Uri u : uris) replyImages.add(u);
                    // The button shows the count, so three images give 🖼3.
                    btnReplyImg.setText(replyImages.isEmpty() ? "🖼" : ("🖼" + replyImages.size()));
                });

        load();
    }

    private void load() {
        // Post and replies come from one task, so a failure in either shows only the error and
        // leaves the screen as it was.
        Http.call(() -> {
            Object[] r = new Object[2];
            r[0] = (JSONObject) Api.get("/api/forum/post/" + postId);
            r[1] = (JSONArray) Api.get("/api/forum/post/" + postId + "/replies");
            return r;
        }, r -> {
            post = (JSONObject) r[0];
            replies = (JSONArray) r[1];
            render();
        }, e -> Util.toast(this, e));
    }

    /**
     * Runs after every load, so it resets all texts and replaces the click listeners set by an
     * earlier call.
     */
    private void render() {
        ((TextView) findViewById(R.id.tvTitle)).setText(post.optString("title"));
        // The avatar shows the first char of the author name, or ? when the name is empty.
        String author = post.optString("authorName", "");
        ((TextView) findViewById(R.id.tvAvatar)).setText(author.isEmpty() ? "?" : author.substring(0, 1));
        ((TextView) findViewById(R.id.tvAuthor)).setText(author + "  ·  " + Util.fmtTime(post.optString("createdAt"))
                + "  ·  👁" + post.optInt("viewCount"));
        ((TextView) findViewById(R.id.tvBoard)).setText(post.optString("boardName", ""));
        TextView tvContent = findViewById(R.id.tvContent);
        String content = post.optString("content");
        tvContent.setText(content);
        // Empty content hides the text view so no blank gap remains.
        tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);

        // 图片九宫格
        List<String> imgs = Util.parseImages(post.opt("images"));
        RecyclerView rvImgs = findViewById(R.id.rvImages);
        rvImgs.setLayoutManager(new GridLayoutManager(this, 3));
        // A null adapter clears the grid when the post has no images; the tapped cell's position
        // comes from the tag that ImageGridAdapter sets.
        rvImgs.setAdapter(imgs.isEmpty() ? null : new ImageGridAdapter(imgs,
                v -> {
                    int pos = (int) v.getTag(R.id.tvTitle);
                    preview(imgs.get(pos));
                }));

        // 视频
        VideoView video = findViewById(R.id.video);
        String vurl = post.optString("video");
        // The video view is only ever made visible here; without a video URL its visibility stays
        // as the layout set it.
        if (!TextUtils.isEmpty(vurl)) {
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(Api.media(vurl)));
            video.setMediaController(new MediaController(this));
            video.requestFocus();
        }

        // 点赞按钮
        renderLike();
        // The like endpoint gets an empty body and answers with liked and count, which are stored
        // into post so renderLike draws the new state.
        findViewById(R.id.btnLike).setOnClickListener(v -> Http.call(
                () -> (JSONObject) Api.postJson("/api/forum/like/post/" + postId, new JSONObject()),
                r2 -> {
                    try {
                        post.put("liked", r2.optBoolean("liked"));
                        post.put("likeCount", r2.optInt("count"));
                        renderLike();
                    } catch (Exception ignored) {}
                }, e -> Util.toast(this, e)));

        // 删除按钮（自己的帖子 / 管理员）
        if (post.optLong("authorId") == Session.uid() || "admin".equals(Session.role())) {
            // Shown only when the signed-in user wrote the post or has the admin role; a confirmed
            // delete closes the screen.
            TextView btnDel = findViewById(R.id.btnAction);
            btnDel.setText("删除");
            btnDel.setVisibility(View.VISIBLE);
            btnDel.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("删除帖子").setMessage("确定删除这条帖子？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> Http.call(
                            () -> Api.delete("/api/forum/post/" + postId),
                            r2 -> { Util.toast(this, "已删除"); finish(); }, e -> Util.toast(this, e)))
                    .show());
        }

        // Replies are bound last, after all the post views.
        replyAdapter.setData(replies);
    }

    /**
     * Draws the like button from the liked and likeCount fields of post; liked with a count of 5
     * gives "❤️ 5" with the highlighted background.
     */
    private void renderLike() {
        TextView btnLike = findViewById(R.id.btnLike);
        boolean liked = post.optBoolean("liked");
        btnLike.setText((liked ? "❤️ " : "🤍 ") + post.optInt("likeCount"));
        btnLike.setTextColor(liked ? 0xFFF25D79 : getColor(R.color.text_sub));
        btnLike.setBackgroundResource(liked ? R.drawable.bg_tag_light : R.drawable.bg_input);
    }

    private void preview(String url) {
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Glide.with(this).load(Api.media(url)).fitCenter().into(iv);
        AlertDialog d = new AlertDialog.Builder(this)
                .setView(iv).create();
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawableResource(android.R.color.black);
        // Tapping the picture closes the preview.
        iv.setOnClickListener(x -> d.dismiss());
        d.show();
        // Set after show(), because the dialog applies its own window size when shown and would
        // replace an earlier call.
        if (d.getWindow() != null) d.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setView() gave the image MATCH_PARENT height, 0 px in the dialog's wrap_content panel,
        // at which Glide never loads: it wraps the picture again.
        iv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A reply needs text or at least one image.
     */
    private void sendReply() {
        String content = etReply.getText().toString().trim();
        if (TextUtils.isEmpty(content) && replyImages.isEmpty()) { Util.toast(this, "说点什么或选张图"); return; }
        ProgressDialog pd = new ProgressDialog(this); pd.setMessage("发送中…"); pd.setCancelable(false); pd.show();
        // The uploads and the post run inside Http.io, and every view change goes back through
        // runOnUiThread.
        Http.io(() -> {
            try {
                JSONArray urls = new JSONArray();
                // Images upload one by one in pick order, and their returned urls keep that order.
                // If any upload or the post throws, the dialog closes with the error message and
                // the typed text and picks are kept.
                for (Uri u : replyImages) {
                    JSONObject o = (JSONObject) Api.upload(this, "/api/upload/image", "file", u);
                    urls.put(o.optString("url"));
                }
                JSONObject body = new JSONObject(); body.put("content", content); body.put("images", urls);
                Api.postJson("/api/forum/post/" + postId + "/reply", body);
                // On success the input and picks are cleared, and load refreshes the post and its
                // replies.
                runOnUiThread(() -> { pd.dismiss(); etReply.setText(""); replyImages.clear(); btnReplyImg.setText("🖼");
                        Util.toast(this, "回复成功"); load(); });
            } catch (Exception e) { runOnUiThread(() -> { pd.dismiss(); Util.toast(this, e.getMessage()); }); }
        });
    }

    /** 回复列表适配 */
    private class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.H> {
        /**
         * An inner class so rows can open the activity's preview; data holds the replies array
         * from load.
         */
        private JSONArray data = new JSONArray();
        void setData(JSONArray d) { this.data = d == null ? new JSONArray() : d; notifyDataSetChanged(); }
        @Override public int getItemCount() { return data.length(); }
        @NonNull @Override public H onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new H(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull H h, int pos) {
            // Entries that are not objects are left unbound.
            JSONObject r = data.optJSONObject(pos); if (r == null) return;
            String a = r.optString("authorName", "");
            ((TextView) h.root.findViewById(R.id.tvAvatar)).setText(a.isEmpty() ? "?" : a.substring(0, 1));
            ((TextView) h.root.findViewById(R.id.tvName)).setText(a);
            ((TextView) h.root.findViewById(R.id.tvTime)).setText(Util.fmtTime(r.optString("createdAt")));

            TextView tvText = h.root.findViewById(R.id.tvContent);
            tvText.setText(r.optString("content"));
            // Image-only replies hide the empty text view.
            tvText.setVisibility(TextUtils.isEmpty(r.optString("content")) ? View.GONE : View.VISIBLE);
            List<String> rimgs = Util.parseImages(r.opt("images"));
            RecyclerView rv = h.root.findViewById(R.id.rvImgs);
            rv.setLayoutManager(new GridLayoutManager(h.root.getContext(), 3));
            // Each reply gets its own three-column grid, or none when it has no images.
            rv.setAdapter(rimgs.isEmpty() ? null : new ImageGridAdapter(rimgs,
                    v -> preview(rimgs.get((int) v.getTag(R.id.tvTitle)))));

            TextView btnLike = h.root.findViewById(R.id.btnLike);
            btnLike.setText((r.optBoolean("liked") ? "❤️ " : "🤍 ") + r.optInt("likeCount"));
            // Liking a reply writes the server's answer into that reply object in the shared
            // array, then redraws only its row at the position captured when it was bound.
            btnLike.setOnClickListener(v -> Http.call(
                    () -> (JSONObject) Api.postJson("/api/forum/like/reply/" + r.optLong("id"), new JSONObject()),
                    r2 -> {
                        try { r.put("liked", r2.optBoolean("liked"));
                              r.put("likeCount", r2.optInt("count"));
                              notifyItemChanged(pos); } catch (Exception ignored) {}
                    }, e -> Util.toast(PostDetailActivity.this, e)));
        }

        class H extends RecyclerView.ViewHolder { final View root; H(View v) { super(v); root = v; } }
    }
}
