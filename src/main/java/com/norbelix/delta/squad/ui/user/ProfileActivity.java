/*
 * Profile screen: it loads the signed-in user and their role-application status, and lets them
 * edit nickname, game id and class, change password, apply for the manager role, or deactivate the
 * account. load runs both lookups in one background call and then fills the form and the status
 * line. Save and role application call load again after success, so the fields and the Session
 * cache follow the server. Password change only shows a toast. Deactivation clears the session and
 * restarts at the login screen. Every dialog is built in code, with sizes converted by dp.
 */
package com.norbelix.delta.squad.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.login.LoginActivity;

import org.json.JSONObject;

/**
 * 个人中心  接口 ：<br>
 * - 资料：GET /api/auth/me，保存：PUT /api/user/profile，提交后刷新展示<br>
 * - 安全：PUT /api/user/password（需输入原密码）<br>
 * - 账号：/api/user/deactivate（需输入密码）<br>
 * - 等级申请：POST /api/role/apply / GET /api/role/my
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * The array order sets the spinner positions. The chosen string is sent as soldierClass, and
     * load matches the stored value back to an index in this array.
     */
    private static final String[] CLASSES = {"突击", "支援", "工程", "侦察"};

    /**
     * Null until the first successful load; it is assigned only in load's success callback.
     */
    private JSONObject user;
    private EditText etNick, etGameId;
    private Spinner spClass;
    /**
     * load sets btnApplyRole's visibility twice: first from the role, then hiding it while an
     * application is pending.
     */
    private TextView tvRole, tvApplyState, btnApplyRole;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_profile);
        ((TextView) findViewById(R.id.tvTitle)).setText("个人中心");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etNick = findViewById(R.id.etNick);
        etGameId = findViewById(R.id.etGameId);
        spClass = findViewById(R.id.spClass);
        tvRole = findViewById(R.id.tvRole);
        tvApplyState = findViewById(R.id.tvApplyState);
        btnApplyRole = findViewById(R.id.btnApplyRole);

        spClass.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, CLASSES));

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnPwd).setOnClickListener(v -> showPwdDialog());
        findViewById(R.id.btnDeactivate).setOnClickListener(v -> showDeactivateDialog());
        btnApplyRole.setOnClickListener(v -> showApplyDialog());

        load();
    }

    private void load() {
        Http.call(() -> {
            JSONObject me = (JSONObject) Api.get("/api/auth/me");
            // Stays null if the role lookup throws. The error is swallowed so the profile still
            // shows, and the status line then reads as if no application exists.
            Object my = null;
            try {
                my = Api.get("/api/role/my");
            } catch (Exception ignore) {
            }
            // Returns both results as a two-element array, [userInfo, role application], so the
            // success callback receives them together.
            return new Object[]{me.optJSONObject("userInfo"), my};
        }, arr -> {
            user = (JSONObject) arr[0];
            // Caches the fresh user in Session before filling the form.
            Session.saveUser(user);
            etNick.setText(user.optString("nickname"));
            etGameId.setText(user.optString("gameId"));
            String sc = user.optString("soldierClass");
            // If the stored class matches none of CLASSES, the spinner keeps its current
            // selection, which is the first entry on first load.
            for (int i = 0; i < CLASSES.length; i++) {
                if (CLASSES[i].equals(sc)) spClass.setSelection(i);
            }
            // A missing role defaults to "user", which keeps the apply button visible.
            String role = user.optString("role", "user");
            tvRole.setText(Util.roleText(role));
            // 仅普通用户可申请等级
            btnApplyRole.setVisibility(
                    "admin".equals(role) || "manager".equals(role) ? View.GONE : View.VISIBLE);

            Object my = arr[1];
            if (my instanceof JSONObject) {
                JSONObject m = (JSONObject) my;
                // Status 0, 1 and 2 index the three labels. A missing status (-1) or any value
                // outside 0..2 falls back to the pending label. For example, status 2 with reason
                // "x" shows the rejected label followed by x in full-width parentheses.
                int st = m.optInt("status", -1);
                String[] texts = {"审核中", "已通过", "已驳回"};
                String t = "等级申请：" + (st >= 0 && st < 3 ? texts[st] : "审核中")
                        + (m.optString("reason").isEmpty() ? "" : "（" + m.optString("reason") + "）");
                tvApplyState.setText(t);
                // 审核中不允许重复申请
                btnApplyRole.setVisibility(st == 0 ? View.GONE : btnApplyRole.getVisibility());
            } else {
                // Reached when the role result is null (a failed lookup) or is not a JSON object.
                tvApplyState.setText("尚未提交过等级申请");
            }
        }, m -> Util.toast(this, m));
    }

    private void save() {
        // The nickname is trimmed, so an input of only spaces is rejected before any request is
        // sent.
        String nick = etNick.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            Util.toast(this, "昵称不能为空");
            return;
        }
        JSONObject req = new JSONObject();
        try {
            req.put("nickname", nick);
            req.put("gameId", etGameId.getText().toString().trim());
            // getSelectedItem returns the CLASSES string at the spinner's position, not an index.
            req.put("soldierClass", spClass.getSelectedItem());
        } catch (Exception ignored) {
        }
        // Reloads after saving, so the form and the Session cache show what the server stored.
        Http.call(() -> Api.putJson("/api/user/profile", req), o -> {
            Util.toast(this, "资料已保存");
            load();
        }, m -> Util.toast(this, m));
    }

    // ---------------- 等级申请 ----------------
    private void showApplyDialog() {
        final EditText et = new EditText(this);
        et.setHint("说明你申请成为战队管理的理由");
        et.setMinLines(3);
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        new AlertDialog.Builder(this)
                .setTitle("申请成为「战队管理」")
                .setView(et)
                .setMessage("通过后可创建战队、发起约战，需管理员审核。")
                .setNegativeButton("取消", null)
                .setPositiveButton("提交申请", (d, w) -> {
                    JSONObject req = new JSONObject();
                    try {
                        // The requested role is always "manager". The reason is trimmed but may be
                        // empty, since there is no local check.
                        req.put("applyRole", "manager");
                        req.put("reason", et.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    Http.call(() -> Api.postJson("/api/role/apply", req), o -> {
                        Util.toast(this, "申请已提交，等待管理员审核");
                        // Reloading makes the status line show the new application, and hides the
                        // button while it is pending.
                        load();
                    }, m -> Util.toast(this, m));
                })
                .show();
    }

    // ---------------- 改密 ----------------
    private void showPwdDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        final EditText old = mkPwd("原密码");
        final EditText np = mkPwd("新密码（6~32 位）");
        final EditText np2 = mkPwd("确认新密码");
        box.addView(old);
        box.addView(np);
        box.addView(np2);

        new AlertDialog.Builder(this)
                .setTitle("修改密码")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    String n = np.getText().toString();
                    // Checks the length of the untrimmed new password against 6..32 inclusive, so
                    // 5 characters are rejected and 32 are accepted. If a check fails, the dialog
                    // closes with only a toast.
                    if (n.length() < 6 || n.length() > 32) {
                        Util.toast(this, "新密码长度须为 6~32 位");
                        return;
                    }
                    // The confirmation must match exactly, including spaces.
                    if (!n.equals(np2.getText().toString())) {
                        Util.toast(this, "两次新密码不一致");
                        return;
                    }
                    JSONObject req = new JSONObject();
                    try {
                        // The old password is not checked locally; it is only sent to the server.
                        req.put("oldPassword", old.getText().toString());
                        req.put("newPassword", n);
                    } catch (Exception ignored) {
                    }
                    Http.call(() -> Api.putJson("/api/user/password", req),
                            o -> Util.toast(this, "密码修改成功，下次登录生效"),
                            m -> Util.toast(this, m));
                })
                .show();
    }

    /**
     * Builds a full-width masked text field with a 10dp bottom margin, so the three fields stack
     * evenly in the vertical box.
     */
    private EditText mkPwd(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        et.setLayoutParams(lp);
        return et;
    }

    // ---------------- 注销 ----------------
    private void showDeactivateDialog() {
        final EditText et = new EditText(this);
        et.setHint("输入登录密码以确认注销");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        et.setBackgroundResource(R.drawable.bg_input);
        new AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后账号不可恢复，你创建的战队将被解散。确定继续？")
                .setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认注销", (d, w) -> {
                    JSONObject req = new JSONObject();
                    try {
                        // The password is sent as typed; an empty value is not blocked here.
                        req.put("password", et.getText().toString());
                    } catch (Exception ignored) {
                    }
                    // Sends the password as the body of a DELETE call. On success the session is
                    // cleared first, then the login screen starts with NEW_TASK|CLEAR_TASK, which
                    // removes this screen from the back stack.
                    Http.call(() -> Api.deleteJson("/api/user/deactivate", req), o -> {
                        Session.clear();
                        Intent i = new Intent(this, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }, m -> Util.toast(this, m));
                })
                .show();
    }

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating. For example, at density
     * 2.75, dp(14) gives 38.5 + 0.5 = 39 pixels.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
