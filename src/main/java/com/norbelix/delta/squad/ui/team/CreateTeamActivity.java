/*
 * Collects a new team's name, tag, member limit, intro and region, and posts them as JSON to
 * /api/team. onCreate wires the views, and submit checks the name and limit, builds the body and
 * closes the screen once the server accepts it.
 */
package com.norbelix.delta.squad.ui.team;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Util;

import org.json.JSONObject;

/**
 * 创建战队
 */
public class CreateTeamActivity extends AppCompatActivity {

    private EditText etName, etTag, etMax, etIntro;
    private Spinner spRegion;
    private TextView btn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_create_team);
        ((TextView) findViewById(R.id.tvTitle)).setText("创建战队");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        etName = findViewById(R.id.etName);
        etTag = findViewById(R.id.etTag);
        etMax = findViewById(R.id.etMax);
        etIntro = findViewById(R.id.etIntro);
        spRegion = findViewById(R.id.spRegion);
        btn = findViewById(R.id.btnSubmit);
        spRegion.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"微信区", "QQ区"}));
        btn.setOnClickListener(v -> submit());
    }

    private void submit() {
        // The name is required, but the tag and intro are sent as they are and may be empty
        // strings.
        String name = etName.getText().toString().trim(), tag = etTag.getText().toString().trim(), intro = etIntro.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Util.toast(this, "请输入战队名称");
            return;
        }
        // A blank or non-numeric entry leaves max at 0, which fails the range check below, so it
        // gets the same message as an out-of-range number.
        int max = 0;
        try {
            max = Integer.parseInt(etMax.getText().toString().trim());
        } catch (Exception ignored) {
        }
        // The bounds are inclusive: 2 and 51 are rejected, while 3 and 50 pass.
        if (max < 3 || max > 50) {
            Util.toast(this, "人数上限须为 3~50");
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            o.put("tag", tag);
            // The region is sent as the selected label string, not as the spinner position.
            o.put("region", spRegion.getSelectedItem());
            o.put("maxMembers", max);
            o.put("intro", intro);
        } catch (Exception ignored) {
        }
        // The button stays disabled while the request is pending so it cannot be submitted twice.
        // Only the failure callback re-enables it, because success closes the screen.
        btn.setEnabled(false);
        Http.call(() -> Api.postJson("/api/team", o), d -> {
            Util.toast(this, "战队创建成功");
            finish();
        }, msg -> {
            btn.setEnabled(true);
            Util.toast(this, msg);
        });
    }
}
