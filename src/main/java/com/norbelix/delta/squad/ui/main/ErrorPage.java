/*
 * Builds a fallback screen for a failed UI load in code, with no layout file: a title, the
 * exception class and message, a retry button, an optional logout button and a scrollable,
 * selectable stack trace. Callers supply the actions to run. The logout helper clears the session
 * and restarts at the login screen in a fresh task.
 */
package com.norbelix.delta.squad.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norbelix.delta.squad.net.CrashLog;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.ui.login.LoginActivity;

public final class ErrorPage {
    private ErrorPage() {
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating; at
     * density 2.75, 20dp gives 55 + 0.5 = 55.5, which becomes 55.
     */
    public static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A null retry still shows the button, which then does nothing, while a null logout leaves
     * that button out; t must not be null since its class, message and stack are all read.
     */
    public static View build(Context c, Throwable t, Runnable retry, Runnable logout) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.rgb(244, 246, 248));
        int p = dp(c, 20);
        root.setPadding(p, p, p, p);

        TextView title = new TextView(c);
        title.setText("界面加载失败");
        title.setTextSize(18);
        title.setTextColor(Color.rgb(31, 35, 41));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(c, 36), 0, dp(c, 8));
        root.addView(title);

        TextView msg = new TextView(c);
        String name = t.getClass().getName();
        // A throwable without a message shows its class name followed by an empty line.
        String detail = t.getMessage() == null ? "" : t.getMessage();
        msg.setText(name + "\n" + detail);
        msg.setTextSize(13);
        msg.setTextColor(Color.rgb(242, 93, 121));
        msg.setGravity(Gravity.CENTER);
        root.addView(msg);

        Button btnRetry = new Button(c);
        btnRetry.setText("重试");
        btnRetry.setTextColor(Color.WHITE);
        btnRetry.setBackgroundColor(Color.rgb(255, 122, 26));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 46));
        rp.topMargin = dp(c, 18);
        btnRetry.setLayoutParams(rp);
        if (retry != null)
            btnRetry.setOnClickListener(v -> retry.run());
        root.addView(btnRetry);

        if (logout != null) {
            Button btnLogout = new Button(c);
            btnLogout.setText("退出登录");
            btnLogout.setTextColor(Color.rgb(242, 93, 121));
            btnLogout.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 46));
            lp.topMargin = dp(c, 8);
            btnLogout.setLayoutParams(lp);
            btnLogout.setOnClickListener(v -> logout.run());
            root.addView(btnLogout);
        }

        ScrollView sv = new ScrollView(c);
        // Zero height with weight 1 gives the trace whatever vertical space the rows above leave,
        // so a long trace scrolls inside it instead of pushing the buttons off screen.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        svParams.topMargin = dp(c, 10);
        sv.setLayoutParams(svParams);
        TextView stackView = new TextView(c);
        stackView.setText(CrashLog.stack(t));
        stackView.setTextSize(10);
        stackView.setTextColor(Color.rgb(154, 160, 166));
        stackView.setTextIsSelectable(true);
        int stackPad = dp(c, 10);
        stackView.setPadding(0, stackPad, 0, stackPad);
        sv.addView(stackView);
        root.addView(sv);
        return root;
    }

    public static void logout(Context c) {
        Session.clear();
        Intent i = new Intent(c, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the existing
        // activities so Back cannot return to signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
    }
}
