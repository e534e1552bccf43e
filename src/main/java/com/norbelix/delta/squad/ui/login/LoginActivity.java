/*
 * Drives a combined sign-in and sign-up screen. One form switches between the two modes, and a new
 * image captcha is fetched whenever the mode changes, the image is tapped or a submit fails.
 * Credentials go to the matching auth endpoint together with the captcha id, and a successful
 * reply is stored through Session before MainActivity takes over. A stored token skips the form
 * entirely. The isLogin flag is the shared state that picks the endpoint and decides whether the
 * confirmation password must match.
 */
package com.norbelix.delta.squad.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.CrashLog;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Session;
import com.norbelix.delta.squad.net.Util;
import com.norbelix.delta.squad.ui.main.MainActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * True for sign-in, false for sign-up; it starts true without switchMode being called, so the
     * initial tab styling comes from the layout.
     */
    private boolean isLogin = true;
    private EditText etUser, etPwd, etPwd2, etCaptcha;
    private ImageView imgCaptcha;
    /**
     * Id of the captcha image shown now; each successful captcha load replaces it, and it is sent
     * back with the typed code, so it must belong to the image the user read.
     */
    private String captchaId;
    private TextView tabLogin, tabReg, btnSubmit;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A stored token means the user is already signed in, so the layout is never inflated;
        // returning right after finish keeps the rest of onCreate from touching views that were
        // never found.
        if (Session.token() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        etUser = findViewById(R.id.etUsername);
        etPwd = findViewById(R.id.etPassword);
        etPwd2 = findViewById(R.id.etPassword2);
        etCaptcha = findViewById(R.id.etCaptcha);
        imgCaptcha = findViewById(R.id.imgCaptcha);
        tabLogin = findViewById(R.id.tabLogin);
        tabReg = findViewById(R.id.tabReg);
        btnSubmit = findViewById(R.id.btnSubmit);

        tabLogin.setOnClickListener(v -> switchMode(true));
        tabReg.setOnClickListener(v -> switchMode(false));
        imgCaptcha.setOnClickListener(v -> loadCaptcha());
        btnSubmit.setOnClickListener(v -> submit());
        // The form starts with no image, so the first captcha is requested at once.
        loadCaptcha();
        showCrashReportIfAny();
    }

    /**
     * Shows a saved crash log once in a dialog that cannot be cancelled, so the log is cleared
     * only through its button; any failure while reading or showing is swallowed so the login
     * screen still opens.
     */
    private void showCrashReportIfAny() {
        try {
            String report = CrashLog.read(this);
            if (report != null && !report.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("检测到上次异常退出")
                        .setMessage("请截图本页面反馈给开发者：\n\n" + report)
                        .setPositiveButton("知道了", (d, w) -> CrashLog.clear(this))
                        .setCancelable(false)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives the selected tab the brand background and bold white text, toggles the confirmation
     * field and relabels the button; every switch also requests a new captcha, even a tap on the
     * tab already selected.
     */
    private void switchMode(boolean login) {
        isLogin = login;
        if (login) {
            tabLogin.setBackgroundResource(R.drawable.bg_brand_btn);
            tabLogin.setTextColor(0xFFFFFFFF);
            tabLogin.getPaint().setFakeBoldText(true);
            tabReg.setBackground(null);
            tabReg.setTextColor(getColor(R.color.text_sub));
            etPwd2.setVisibility(View.GONE);
            btnSubmit.setText("登 录");
        } else {
            tabReg.setBackgroundResource(R.drawable.bg_brand_btn);
            tabReg.setTextColor(0xFFFFFFFF);
            tabReg.getPaint().setFakeBoldText(true);
            tabLogin.setBackground(null);
            tabLogin.setTextColor(getColor(R.color.text_sub));
            etPwd2.setVisibility(View.VISIBLE);
            btnSubmit.setText("注 册");
        }
        loadCaptcha();
    }

    private void loadCaptcha() {
        // The old image is cleared first so a stale captcha is not shown while the request runs;
        // if the reply's image holds no comma the view stays empty, though captchaId is still
        // updated.
        imgCaptcha.setImageDrawable(null);
        Http.call(
                () -> (JSONObject) Api.get("/api/auth/captcha"),
                res -> {
                    captchaId = res.optString("captchaId");
                    // 图片为 data URI，取逗号后的 base64 部分解码
                    String data = res.optString("image");
                    int idx = data.indexOf(',');
                    if (idx >= 0) {
                        try {
                            byte[] bytes = Base64.decode(data.substring(idx + 1), Base64.DEFAULT);
                            // decodeByteArray returns null for bytes it cannot decode, which also
                            // leaves the view empty.
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            imgCaptcha.setImageBitmap(bmp);
                        } catch (Exception ignored) {
                        }
                    }
                },
                msg -> Util.toast(this, msg));
    }

    /**
     * Checks run in order: username and password present, password length 6 to 32 counted on the
     * untrimmed text, confirmation matching only in sign-up mode, then a captcha code; the first
     * failing check toasts and stops, so a 5-character password is rejected before the captcha is
     * looked at.
     */
    private void submit() {
        String u = etUser.getText().toString().trim();
        String p = etPwd.getText().toString();
        String c = etCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) {
            Util.toast(this, "请输入用户名和密码");
            return;
        }
        if (p.length() < 6 || p.length() > 32) {
            Util.toast(this, "密码长度须为 6~32 位");
            return;
        }
        if (!isLogin && !p.equals(etPwd2.getText().toString())) {
            Util.toast(this, "两次密码不一致");
            return;
        }
        if (TextUtils.isEmpty(c)) {
            Util.toast(this, "请输入图形验证码");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("username", u);
            body.put("password", p);
            // If no captcha has loaded yet captchaId is null, and JSONObject.put with a null value
            // leaves the key out.
            body.put("captchaId", captchaId);
            body.put("captchaCode", c);
        } catch (Exception ignored) {
        }
        String path = isLogin ? "/api/auth/login" : "/api/auth/register";
        // Disabled to block repeat taps while the request runs; only the failure path enables it
        // again, since success finishes the activity.
        btnSubmit.setEnabled(false);
        Http.call(
                () -> (JSONObject) Api.postJson(path, body),
                res -> {
                    // The token and user info are stored before MainActivity starts, so that
                    // screen and any later launch of this one find a token.
                    Session.login(res.optString("token"), res.optJSONObject("userInfo"));
                    Util.toast(this, isLogin ? "登录成功" : "注册成功");
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                },
                msg -> {
                    btnSubmit.setEnabled(true);
                    Util.toast(this, msg);
                    // Each failure loads a new image and clears the typed code, so the next
                    // attempt never pairs the old code with the new id.
                    loadCaptcha();
                    etCaptcha.setText("");
                });
    }
}
