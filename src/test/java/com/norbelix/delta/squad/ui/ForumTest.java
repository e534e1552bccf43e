/*
 * End-to-end tests of the forum screens. Each test registers a fresh user, seeds posts through the
 * API, then drives MainActivity, CreatePostActivity and PostDetailActivity by tapping and by
 * waiting for text that background calls fill in. Helpers create posts, fake picker results with
 * temporary files, read TextViews from a view or an activity, and open a post's detail screen
 * until its title shows. Session state carries between steps, so the order of as, register, user
 * and admin calls decides which account each request and each screen acts as.
 */
package com.norbelix.delta.squad.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.norbelix.delta.squad.*;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.forum.*;
import com.norbelix.delta.squad.ui.main.MainActivity;
import com.norbelix.delta.squad.ui.user.ProfileActivity;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ForumTest extends AppTestBase {
    private static String user() throws Exception {
        // Registers and logs in a new user, returning the nickname that the home greeting shows.
        return as(register()).getJSONObject("userInfo").getString("nickname");
    }

    private static long post(int board, String title, String video, String... imgs) throws Exception {
        // Posts as the current session; the new post's id comes from the reply's data. An empty
        // video string means no video.
        return ((JSONObject) Api.postJson("/api/forum/post", new JSONObject().put("boardId", board).put("title", title)
                .put("content", "正文" + title).put("images", new JSONArray(imgs)).put("video", video))).getLong("id");
    }

    private static void pick(Activity a, int button, String... names) throws Exception {
        tap(a, button);
        // Every file goes into ClipData and the first one also into data, so the screen has input
        // whether it reads one Uri or several.
        var data = new Intent();
        // newPlainText creates a first item with empty text, so the clip holds one blank item
        // ahead of the files.
        data.setClipData(ClipData.newPlainText("", ""));
        for (String n : names) {
            // Each temp file holds its own name as bytes. Names starting with "empty" give
            // zero-length files, to trigger the empty-content refusal.
            var u = Uri.fromFile(Files.write(Files.createTempFile(null, n), n.startsWith("empty") ? new byte[0] : n.getBytes()).toFile());
            data.getClipData().addItem(new ClipData.Item(u));
            if (data.getData() == null) data.setData(u);
        }
        // Answers the picker intent that the button just started, as a successful result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static boolean has(Activity a, String title) {
        return find(a, title) != null;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String t(Object o, int id) {
        // Accepts either a View or an Activity and returns the text of the TextView with that id.
        return ((TextView) (o instanceof View ? ((View) o).findViewById(id) : ((Activity) o).findViewById(id))).getText().toString();
    }

    private static PostDetailActivity open(Object o, String title) {
        // A Long argument becomes the id extra; an Intent, such as one a list row started, is used
        // as it is.
        var d = start(PostDetailActivity.class, o instanceof Intent ? (Intent) o : new Intent().putExtra("id", (long) o));
        waitFor(() -> title.equals(t(d, R.id.tvTitle)));
        return d;
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void homeShowsBoardsAndHotPosts() throws Exception {
        // s collects a signature string of icons, ranks and cover visibility that is compared in
        // one assertion.
        String nick = user(), h = "热帖", s = "";
        long[] ids = {post(1, h + 1, "", "/uploads/c.png"), post(2, h + 2, ""), post(3, h + 3, "")};
        // 120 detail views split 60, 40 and 20 across the three posts, so the hot list ranks post
        // 1 first, post 2 second and post 3 third.
        for (int i = 0; i < 120; i++) Api.get("/api/forum/post/" + ids[i < 60 ? 0 : i < 100 ? 1 : 2]);
        var a = start(MainActivity.class, null);
        // The third-ranked title is the last hot row, so once it shows, the list has loaded.
        waitFor(() -> find(a, h + 3) != null);
        assertNotNull(find(a, "好，" + nick));
        ViewGroup grid = a.findViewById(R.id.boardGrid);
        for (int i = 0; i < 5; i++) s += t(grid.getChildAt(i), R.id.tvBoardIcon);
        View row = null;
        // Walks ranks 3 down to 1, so row ends on the top post. Only post 1 has an image, so only
        // its cover is shown.
        for (int i = 3; i > 0; i--) {
            row = (View) find(a, h + i).getParent().getParent();
            s += t(row, R.id.tvRank) + row.findViewById(R.id.imgCover).isShown();
        }
        assertEquals("💬🎯📖🌊📌🥉false🥈false🥇true", s);
        // The top post's sub line shows the board name, the author's nickname, 60 views, no
        // replies and no likes.
        assertEquals("综合讨论 · " + nick + " · 👁60 💬0 👍0", t(row, R.id.tvSub));
        row.performClick();
        // Tapping the row must start a detail screen for that same post.
        open(shadowOf(a).getNextStartedActivity(), h + 1);
    }

    @Test
    public void homeReloadRenewsHeader() throws Exception {
        String nick = user();
        var a = start(MainActivity.class, null);
        waitFor(() -> has(a, "好，" + nick));
        var p = start(ProfileActivity.class, null);
        // A filled role field shows that the profile has finished loading, so the edit isn't
        // overwritten.
        waitFor(() -> !t(p, R.id.tvRole).isEmpty());
        ((EditText) p.findViewById(R.id.etNick)).setText("雪豹");
        tap(p, R.id.btnSave);
        // Saving updates the stored Session user. Switching tabs away and back must then rebuild
        // the greeting from it.
        waitFor(() -> "雪豹".equals(Session.user().optString("nickname")));
        tap(a, R.id.nav_forum);
        tap(a, R.id.nav_home);
        // Both checks together guard against a stale header that still shows the old nickname.
        waitFor(() -> has(a, "好，雪豹") && !has(a, "好，" + nick));
    }

    @Test
    public void boardTapFiltersForumShownOrNot() throws Exception {
        user();
        post(2, "战术帖", "");
        post(3, "攻略帖", "");
        var a = start(MainActivity.class, null);
        // Each row gives the board label to tap, the title that must show, and the title that must
        // not show.
        for (String[] k : new String[][] {{"战术研讨", "战术帖", "攻略帖"}, {"攻略心得", "攻略帖", "战术帖"}}) {
            tap(a, R.id.nav_home);
            click(a, k[0]);
            // Lets any other reply land first, so a late unfiltered list can't pass unseen.
            Thread.sleep(300);
            waitFor(() -> has(a, k[1]) && !has(a, k[2]));
        }
    }

    @Test
    public void forumListChipsSearchRefresh() throws Exception {
        user();
        post(1, "综合帖", "/uploads/v.mp4");
        post(4, "灌水帖", "");
        var a = start(MainActivity.class, null);
        tap(a, R.id.nav_forum);
        // A post with a video is listed with a ▶ prefix on its title.
        waitFor(() -> has(a, "▶ 综合帖") && has(a, "灌水帖"));
        // Six chips are expected: the 全部 chip tapped below plus the boards.
        assertEquals(6, ((ViewGroup) a.findViewById(R.id.chips)).getChildCount());
        click(a, "休闲灌水");
        waitFor(() -> !has(a, "综合帖") && has(a, "灌水帖"));
        click(a, "全部");
        waitFor(() -> has(a, "综合帖"));
        EditText search = a.findViewById(R.id.etSearch);
        search.setText("灌水帖");
        // Fires the keyboard's search action directly, without simulating any key events.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !has(a, "综合帖") && has(a, "灌水帖"));
        post(5, "灌水帖二", "");
        // The refresh layout is taken to be the list's parent, and pull calls its listener
        // directly.
        pull((View) a.findViewById(R.id.rv).getParent());
        waitFor(() -> has(a, "灌水帖二"));
    }

    @Test
    public void createPost() throws Exception {
        user();
        // Kept as a controller, so the activity can be paused and resumed later to reload its
        // list.
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        var a = c.get();
        tap(a, R.id.nav_forum);
        click(a, "发帖");
        var p = start(CreatePostActivity.class, shadowOf(a).getNextStartedActivity());
        Spinner sp = p.findViewById(R.id.spBoard);
        waitFor(() -> sp.getCount() == 5);
        sp.setSelection(2);
        ((EditText) p.findViewById(R.id.etTitle)).setText("新帖");
        EditText body = p.findViewById(R.id.etContent);
        body.setText("ab");
        // With the cursor between a and b, the emoji is inserted there: "ab" becomes "a😎b".
        body.setSelection(1);
        tap(p, R.id.btnEmoji);
        click(p, "😎");
        assertEquals("a😎b", body.getText().toString());
        pick(p, R.id.btnPickImg, "a.png", "b.png");
        // Removes one of the two picked images, so one tile is left.
        click(p, "删除");
        waitFor(() -> ((ViewGroup) p.findViewById(R.id.rvImages)).getChildCount() == 1);
        pick(p, R.id.btnPickVideo, "v.mp4");
        tap(p, R.id.btnSubmit);
        // Taken before the activity finishes. 2/2 means both uploads finished: the one remaining
        // image and the video.
        var pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(p::isFinishing);
        assertEquals("2/2", pd.getProgress() + "/" + pd.getMax());
        // Pause then resume makes the forum tab reload, so the new post appears.
        c.pause().resume();
        waitFor(() -> has(a, "▶ 新帖"));
        var row = (View) find(a, "新帖").getParent().getParent();
        // setSelection(2) chose the third board. The row shows that board's name and a cover
        // because an image was attached.
        assertEquals("攻略心得true", t(row, R.id.tvBoard) + row.findViewById(R.id.imgCover).isShown());
    }

    @Test
    public void createPostRules() throws Exception {
        user();
        var p = start(CreatePostActivity.class, null);
        waitFor(() -> ((Spinner) p.findViewById(R.id.spBoard)).getCount() == 5);
        // A one-character title fails first. A two-character title with no body, image or video
        // fails next. Both are toasted at once, without a request.
        for (String[] k : new String[][] {{"a", "标题至少 2 个字"}, {"ab", "正文、图片、视频至少填一项"}}) {
            ((EditText) p.findViewById(R.id.etTitle)).setText(k[0]);
            tap(p, R.id.btnSubmit);
            assertEquals(k[1], toast());
        }
        pick(p, R.id.btnPickImg, "1", "2", "3", "4", "5");
        pick(p, R.id.btnPickImg, "6", "7", "8", "9", "10");
        // Ten picks over two rounds are capped at nine images.
        assertEquals(9, ((RecyclerView) p.findViewById(R.id.rvImages)).getAdapter().getItemCount());
        pick(p, R.id.btnPickVideo, "empty.mp4");
        tap(p, R.id.btnSubmit);
        // A zero-byte video passes the form checks, but the submit reports empty content and the
        // screen stays open.
        waitToast("文件内容为空");
        assertFalse(p.isFinishing());
    }

    @Test
    public void postDetailAndLikes() throws Exception {
        String nick = user(), title = "详情帖";
        var png = Files.createTempFile(null, ".png").toFile();
        // A real 40x30 PNG, so the uploaded file can be decoded and shown in the preview below.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        var img = (JSONObject) Api.upload(RuntimeEnvironment.getApplication(), "/api/upload/image", "file", Uri.fromFile(png));
        long id = post(3, title, "/uploads/v.mp4", "/uploads/a.png", img.getString("url"));
        // The author adds one like and one reply before a second user views the post.
        Api.postJson("/api/forum/like/post/" + id, new JSONObject());
        Api.postJson("/api/forum/post/" + id + "/reply", new JSONObject().put("content", "r"));
        user();
        // On the first open by the new user, the author line shows the nickname, a time starting
        // with 20 and ending in minutes, and one view. The second open shows two views.
        assertTrue(t(open(id, title), R.id.tvAuthor).matches(nick + "  ·  20.*:\\d\\d  ·  👁1"));
        var d = open(id, title);
        assertTrue(t(d, R.id.tvAuthor).endsWith("👁2"));
        assertEquals("攻略心得正文" + title, t(d, R.id.tvBoard) + t(d, R.id.tvContent));
        assertTrue(d.findViewById(R.id.video).isShown());
        RecyclerView rv = d.findViewById(R.id.rvImages);
        waitFor(() -> rv.getChildCount() == 2);
        // Tapping the second image opens a preview dialog, and tapping the picture dismisses it.
        rv.getChildAt(1).performClick();
        var preview = ShadowDialog.getLatestDialog();
        ImageView iv = (ImageView) ((ViewGroup) preview.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        waitFor(() -> iv.getDrawable() != null);
        iv.performClick();
        assertFalse(preview.isShowing());
        // Each tap toggles a like. The post goes 🤍 1 → ❤️ 2 → 🤍 1 and the reply goes 🤍 0 → ❤️ 1 →
        // 🤍 0, which the final wait checks.
        for (String s : new String[] {"🤍 1", "❤️ 2", "🤍 0", "❤️ 1"}) click(d, s);
        waitFor(() -> find(d, "🤍 1") != null && find(d, "🤍 0") != null);
    }

    @Test
    public void replyNeedsTextOrImages() throws Exception {
        user();
        var d = open(post(1, "回帖", ""), "回帖");
        // A reply with no text and no image is refused with a toast, before any request.
        tap(d, R.id.btnSend);
        assertEquals("说点什么或选张图", toast());
        EditText et = d.findViewById(R.id.etReply);
        et.setText("文字");
        tap(d, R.id.btnSend);
        RecyclerView rv = d.findViewById(R.id.rvReplies);
        waitFor(() -> find(rv, "文字") != null);
        // A successful send clears the input.
        assertEquals("", et.getText().toString());
        pick(d, R.id.btnReplyImg, "r.png");
        tap(d, R.id.btnSend);
        // The image-only reply becomes the second row, with one thumbnail.
        waitFor(() -> rv.getChildCount() == 2 && ((ViewGroup) rv.getChildAt(1).findViewById(R.id.rvImgs)).getChildCount() == 1);
    }

    @Test
    public void authorOrAdminDeletes() throws Exception {
        var author = as(register());
        long id = post(1, "删帖", "");
        user();
        // A user who is neither the author nor an admin gets no delete action.
        assertNull(find(open(id, "删帖"), "删除"));
        as(admin());
        assertNotNull(find(open(id, "删帖"), "删除"));
        as(author);
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        var a = c.get();
        tap(a, R.id.nav_forum);
        click(a, "删帖");
        // Opening from the list row also checks that the row starts the detail screen.
        var d = open(shadowOf(a).getNextStartedActivity(), "删帖");
        click(d, "删除");
        // Confirms the delete dialog.
        dialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(d::isFinishing);
        c.pause().resume();
        waitFor(() -> !has(a, "删帖"));
        start(PostDetailActivity.class, new Intent().putExtra("id", id));
        // Reopening the deleted id toasts the not-found message.
        waitToast("帖子不存在");
    }
}
