/*
 * Hosts the five bottom-bar tabs in one container. Each tab's fragment is created on first use and
 * switched by hide/show, so every tab keeps its state. Any throwable from setup or from a tab
 * switch is logged through CrashLog and replaced by a full-screen error page offering retry or
 * logout. After setup it arms a 2.5 s render check against the current tab, refreshes the stored
 * user in the background, and 1.5 s later checks for a newer client version. The fatalShown flag
 * makes the error page appear at most once until retry clears it.
 */
package com.norbelix.delta.squad.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.CrashLog;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.forum.ForumFragment;
import com.norbelix.delta.squad.ui.match.MatchesFragment;
import com.norbelix.delta.squad.ui.mine.MineFragment;
import com.norbelix.delta.squad.ui.team.HallFragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 主界面：5个底部Tab，切换时复用Fragment实例。
 * 初始化或切换页面出错时会被捕获并显示错误页。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One slot per bottom tab, indexed 0..4 in the bottom bar's menu order. Each fragment is
     * created on first use and reused afterwards, so a tab keeps its state across switches.
     */
    private final Fragment[] fragments = new Fragment[5];
    private BottomNavigationView nav;
    private View container;
    /**
     * Index of the tab last passed to showFragment. The render watchdog reads it to decide which
     * fragment must be visible.
     */
    private int current = 0;
    /**
     * Stops nested or repeated showFatal calls from rebuilding the page. Only the retry callback
     * resets it.
     */
    private boolean fatalShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            init();
        } catch (Throwable t) {
            CrashLog.write(getApplicationContext(), "MainActivity.onCreate", t);
            showFatal(t);
        }
    }

    private void init() {
        setContentView(R.layout.activity_main);
        container = findViewById(R.id.container);
        nav = findViewById(R.id.bottomNav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Any id not listed falls back to slot 0, the same slot createFragment's default fills
            // with the home fragment.
            int idx = id == R.id.nav_team ? 1 : id == R.id.nav_forum ? 2 :
                    id == R.id.nav_match ? 3 : id == R.id.nav_mine ? 4 : 0;
            showFragment(idx);
            // Returning true lets the bar mark the tapped item as selected.
            return true;
        });
        // After a recreate, the tabs the fragment manager brought back fill their slots by their
        // tags, and the one that was shown is shown again, as the bottom bar's restored selection
        // says.
        int first = 0;
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
            // On a fresh start every slot is null, so tab 0 is shown. If several restored tabs are
            // not hidden, the highest index wins.
            if (fragments[i] != null && !fragments[i].isHidden()) first = i;
        }
        showFragment(first);

        // 渲染看门狗：2.5秒内主页面未真正显示则转入错误页，绝不停留在空白
        container.postDelayed(() -> {
            try {
                Fragment f = fragments[current];
                View v = (f != null) ? f.getView() : null;
                // A view that exists but is laid out at 0 by 0 also counts as failure. An empty
                // container is treated like a missing fragment.
                boolean ok = f != null && f.isAdded() && v != null && v.isAttachedToWindow()
                        && v.getWidth() != 0 && v.getHeight() != 0;
                if (!ok) {
                    showFatal(new IllegalStateException("主界面渲染超时（watchdog），请点重试"));
                }
            } catch (Throwable th) {
                showFatal(th);
            }
        }, 2500);

        // 刷新最新用户信息
        Http.io(() -> {
            try {
                JSONObject me = (JSONObject) Api.get("/api/auth/me");
                // Fetch failures are ignored, so the previously saved user stays in the session.
                if (me != null) Session.saveUser(me.optJSONObject("userInfo"));
            } catch (Exception ignored) {}
        });

        // 检查客户端是否有新版本
        getWindow().getDecorView().postDelayed(this::checkUpdate, 1500);
    }

    private void showFragment(int idx) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            for (Fragment f : fragments) {
                // Every added fragment is hidden, including the target. The later show in the same
                // transaction leaves only the target visible.
                if (f != null && f.isAdded()) tx.hide(f);
            }
            if (fragments[idx] == null) {
                fragments[idx] = createFragment(idx);
            }
            Fragment target = fragments[idx];
            // The "tab" + idx tag is what init looks up to refill the slots after a recreate.
            if (!target.isAdded()) tx.add(R.id.container, target, "tab" + idx);
            tx.show(target);
            // Allowing state loss keeps a switch made after the state is saved from throwing. Such
            // a switch may not be kept on restore.
            tx.commitAllowingStateLoss();
            current = idx;
            // onShown is posted rather than called inline, so it runs on a later main-thread pass
            // instead of inside the switch.
            container.post(() -> {
                if (target instanceof Refreshable) ((Refreshable) target).onShown();
            });
        } catch (Throwable t) {
            CrashLog.write(getApplicationContext(), "MainActivity.showFragment", t);
            showFatal(t);
        }
    }

    private Fragment createFragment(int idx) {
        switch (idx) {
            case 1: return new HallFragment();
            case 2: return new ForumFragment();
            case 3: return new MatchesFragment();
            case 4: return new MineFragment();
            // Index 0 and any out-of-range index both produce the home fragment.
            case 0: default: return new HomeFragment();
        }
    }

    /** 渲染一个全局错误/重试页，并阻断继续操作；重试=重建界面，注销=登出并关闭界面 */
    private void showFatal(Throwable t) {
        if (fatalShown) return;
        fatalShown = true;
        try {
            // Retry clears the guard and recreates the activity, which runs onCreate and init
            // again. Logout goes through ErrorPage and then closes this screen.
            View page = ErrorPage.build(this, t,
                    () -> { fatalShown = false; recreate(); },
                    () -> { ErrorPage.logout(getApplicationContext()); finish(); });
            // Replacing the content view removes the bottom bar, so no further tab switches are
            // possible. If building the page throws, the screen is left as it was.
            setContentView(page);
        } catch (Throwable ignored) {}
    }

    /** 联网检测是否有新版本，有则弹框引导下载 */
    private void checkUpdate() {
        // The whole check runs through Http.io. Network errors, malformed JSON or a missing
        // "android" object all end silently in the outer catch.
        Http.io(() -> {
            try {
                Request req = new Request.Builder().url("https://app.example/delta/version.json").build();
                try (Response resp = new OkHttpClient().newCall(req).execute()) {
                    // A missing body becomes "", which JSONObject rejects, so the check stops in
                    // the catch.
                    String body = resp.body() == null ? "" : resp.body().string();
                    JSONObject av = new JSONObject(body).getJSONObject("android");
                    // A missing versionCode reads as 0 and never passes the threshold, so no
                    // dialog appears.
                    int latest = av.optInt("versionCode");
                    if (latest > 9) {
                        String url = av.optString("url");
                        String notes = av.optString("releaseNotes", "");
                        String ver = av.optString("version");
                        // The dialog is built through Http.main. If showing it fails, for example
                        // because the activity is already gone, the error is swallowed.
                        Http.main(() -> {
                            try {
                                new AlertDialog.Builder(this)
                                        .setTitle("发现新版本 v" + ver)
                                        .setMessage(notes)
                                        .setPositiveButton("立即下载", (d, w) -> {
                                            // Opens the download url in whatever handles
                                            // ACTION_VIEW. If nothing can open it, the tap does
                                            // nothing.
                                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
                                        })
                                        .setNegativeButton("稍后", null)
                                        .setCancelable(false)
                                        .show();
                            } catch (Exception ignored) {}
                        });
                    }
                }
            } catch (Exception ignored) {}
        });
    }
}
