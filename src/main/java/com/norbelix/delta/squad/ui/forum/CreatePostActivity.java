/*
 * Builds a forum post from a board chosen in a spinner, a title, text with emoji insertion, up to
 * nine images and one optional video, then publishes it. The boards array keeps the same order as
 * the spinner names, so at submit time the spinner position picks the board id. The picker
 * callbacks fill images and video, and ImgAdapter previews and removes entries from that same
 * list. submit() checks the input, then in an Http.io task uploads each image and then the video,
 * moving a progress dialog forward. Finally it posts a JSON body with the returned URLs. Any
 * failure dismisses the dialog and shows the message, leaving the form open for another try.
 */
package com.norbelix.delta.squad.ui.forum;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 发布帖子：板块 + 标题 + 正文（表情）+ 多图 + 视频。 */
public class CreatePostActivity extends AppCompatActivity {

    private Spinner spBoard;
    private EditText etTitle, etContent;
    private GridLayout emojiPanel;
    private TextView tvVideo;
    /**
     * Empty until loadBoards returns; index i here is spinner entry i.
     */
    private JSONArray boards = new JSONArray();
    /**
     * Shared by the image picker callback, ImgAdapter and the upload loop; it never holds more
     * than 9 entries.
     */
    private final List<Uri> images = new ArrayList<>();
    private Uri video;
    private ImgAdapter imgAdapter;

    // 多选图片（最多9）
    private ActivityResultLauncher<PickVisualMediaRequest> pickImages;
    // 单选视频
    private ActivityResultLauncher<PickVisualMediaRequest> pickVideo;

    /**
     * 48 emoji, laid out as buttons by buildEmojiPanel; the column count comes from the layout.
     */
    private static final String[] EMOJIS = {
            "😀", "😁", "😂", "🤣", "😊", "😍", "😎", "🤔", "😴", "😭", "😡", "🥳",
            "👍", "👎", "👏", "🙏", "💪", "🤝", "✌️", "👌", "🔥", "💯", "🎯", "🏆",
            "❤️", "🧡", "💛", "💚", "💙", "💜", "⚡", "⭐", "🌊", "🎮", "🔫", "💣",
            "🛡️", "🚁", "🚗", "☠️", "👀", "💬", "📢", "🎉", "🍺", "🚀", "🌙", "☀️"
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_create_post);
        ((TextView) findViewById(R.id.tvTitle)).setText("发布新帖");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        spBoard = findViewById(R.id.spBoard);
        etTitle = findViewById(R.id.etTitle);
        etContent = findViewById(R.id.etContent);
        emojiPanel = findViewById(R.id.emojiPanel);
        tvVideo = findViewById(R.id.tvVideo);

        RecyclerView rv = findViewById(R.id.rvImages);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        imgAdapter = new ImgAdapter();
        rv.setAdapter(imgAdapter);

        findViewById(R.id.btnEmoji).setOnClickListener(v ->
                emojiPanel.setVisibility(emojiPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // The launchers are only used from these click handlers, which fire after the
        // registrations below. Those registrations must happen in onCreate, before the activity is
        // started.
        findViewById(R.id.btnPickImg).setOnClickListener(v ->
                pickImages.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));
        findViewById(R.id.btnPickVideo).setOnClickListener(v ->
                pickVideo.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build()));
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());

        // Each pick is limited to 9, but repeated picks add to the list, so the loop caps the
        // total: with 7 already chosen and 5 picked, only the first 2 are added.
        pickImages = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9), uris -> {
                    if (uris == null) return;
                    for (Uri u : uris) if (images.size() < 9) images.add(u);
                    imgAdapter.notifyDataSetChanged();
                });
        pickVideo = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {
                    if (uri != null) {
                        // A new pick replaces any earlier video; only one is kept.
                        video = uri;
                        tvVideo.setVisibility(View.VISIBLE);
                        tvVideo.setText("🎬 已选择视频（点击移除）");
                        // Tapping the label clears the chosen video and hides the label again.
                        tvVideo.setOnClickListener(v -> { video = null; tvVideo.setVisibility(View.GONE); });
                        Util.toast(this, "视频已选择");
                    }
                });

        buildEmojiPanel();
        loadBoards();
    }

    private void buildEmojiPanel() {
        for (String e : EMOJIS) {
            TextView tv = new TextView(this);
            tv.setText(e);
            tv.setTextSize(22);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(6, 10, 6, 10);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Width 0 with column weight 1 gives every emoji cell an equal share of the row.
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> {
                // With no cursor the start can be -1, so it is clamped to 0 and the emoji goes at
                // the beginning. With a range selected, the emoji is inserted at its start and
                // nothing is replaced.
                int start = etContent.getSelectionStart();
                etContent.getText().insert(Math.max(start, 0), e);
            });
            emojiPanel.addView(tv);
        }
    }

    private void loadBoards() {
        Http.call(() -> (JSONArray) Api.get("/api/forum/boards"),
                res -> {
                    // A null response is treated as no boards, which leaves the spinner empty.
                    boards = res == null ? new JSONArray() : res;
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < boards.length(); i++) names.add(boards.optJSONObject(i).optString("name"));
                    spBoard.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
                },
                e -> Util.toast(this, e));
    }

    private void submit() {
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        // The position is -1 while the spinner has no items, for example before the boards have
        // loaded or when there are none.
        if (spBoard.getSelectedItemPosition() < 0) { Util.toast(this, "请选择板块"); return; }
        // Counted after trimming: "  a " has length 1 and is rejected.
        if (title.length() < 2) { Util.toast(this, "标题至少 2 个字"); return; }
        // A post needs at least one of text, images or video; a title alone is not enough.
        if (TextUtils.isEmpty(content) && images.isEmpty() && video == null) {
            Util.toast(this, "正文、图片、视频至少填一项"); return;
        }
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setTitle("发布中");
        // One step per upload: 3 images plus a video give a maximum of 4, and a text-only post
        // gives 0.
        pd.setMax(images.size() + (video == null ? 0 : 1));
        pd.setCancelable(false);
        pd.show();

        // Uploads and the post run inside the Http.io task; every change to the dialog, toast or
        // activity goes back through runOnUiThread.
        Http.io(() -> {
            try {
                JSONArray imgUrls = new JSONArray();
                int done = 0;
                for (Uri u : images) {
                    JSONObject r = (JSONObject) Api.upload(this, "/api/upload/image", "file", u);
                    imgUrls.put(r.optString("url"));
                    done++;
                    // A fresh final copy is needed because the lambda cannot capture the changing
                    // counter.
                    final int d = done;
                    runOnUiThread(() -> pd.setProgress(d));
                }
                String videoUrl = "";
                // Read into a local once, so the null check and the upload use the same value.
                Uri v = video;
                if (v != null) {
                    JSONObject r = (JSONObject) Api.upload(this, "/api/upload/video", "file", v);
                    videoUrl = r.optString("url");
                    // After the video the progress reaches images.size() + 1, which equals the
                    // maximum set above.
                    runOnUiThread(() -> pd.setProgress(images.size() + 1));
                }
                JSONObject body = new JSONObject();
                // getJSONObject throws if the position has no board; the catch below turns that
                // into a toast like any other failure.
                body.put("boardId", boards.getJSONObject(spBoard.getSelectedItemPosition()).optLong("id"));
                body.put("title", title);
                body.put("content", content);
                body.put("images", imgUrls);
                // Without a video the field is sent as an empty string rather than left out.
                body.put("video", videoUrl);
                Api.postJson("/api/forum/post", body);
                // The screen closes only after the post request returns without an exception.
                runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show(); finish(); });
            } catch (Exception e) {
                // Any failed upload or post stops the whole sequence; the dialog closes and the
                // form stays filled in, so the user can press submit again.
                runOnUiThread(() -> { pd.dismiss(); Util.toast(this, e.getMessage()); });
            }
        });
    }

    // ---- 选图预览 ----
    private class ImgAdapter extends RecyclerView.Adapter<ImgAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_image, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            Uri u = images.get(pos);
            Glide.with(h.itemView).load(u).centerCrop().into((ImageView) h.itemView.findViewById(R.id.img));
            h.itemView.findViewById(R.id.btnDel).setOnClickListener(v -> {
                // The position is read when the click happens, not taken from pos at bind time,
                // because earlier removals shift later items; notifyDataSetChanged then rebinds
                // every row.
                images.remove(h.getBindingAdapterPosition());
                notifyDataSetChanged();
            });
        }
        @Override public int getItemCount() { return images.size(); }
        class VH extends RecyclerView.ViewHolder {
            VH(@NonNull View v) { super(v);
                // item 占满所在列宽，四周留 4dp 间距
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(lp);
                // The cast truncates: at density 2.75 this gives 11 pixels, not 11.
                int pad = (int) (4 * getResources().getDisplayMetrics().density);
                lp.setMargins(pad, pad, pad, pad);
            }
        }
    }
}
