/*
 * Form for starting a match: a title, a player limit, a description and a time chosen through a
 * date dialog followed by a time dialog. Submit checks that the title is non-empty, builds a JSON
 * body and posts it to /api/match. A successful post closes the screen. A failed one re-enables
 * the button and shows the error message.
 */
package com.norbelix.delta.squad.ui.match;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;
import com.norbelix.delta.squad.net.Http;
import com.norbelix.delta.squad.net.Util;

import java.util.Calendar;

import org.json.JSONObject;

/** 发起约战 */
public class CreateMatchActivity extends AppCompatActivity {

    private EditText etTitle, etMax, etContent;
    private TextView btnTime;
    /**
     * Empty until a time is picked. submit then sends JSON null for matchTime instead of an empty
     * string.
     */
    private String matchTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_match);
        ((TextView) findViewById(R.id.tvTitle)).setText("发起约战");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        etTitle = findViewById(R.id.etTitle);
        etMax = findViewById(R.id.etMax);
        etContent = findViewById(R.id.etContent);
        btnTime = findViewById(R.id.btnTime);
        btnTime.setOnClickListener(v -> pickDateTime());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    private void pickDateTime() {
        final Calendar c = Calendar.getInstance();
        // Picking a date opens a 24-hour time dialog. Both dialogs start at the current date and
        // time.
        new DatePickerDialog(this, (view, y, m, day) -> new TimePickerDialog(this, (tv, h, min) -> {
            // The date picker's month is 0-based, so m + 1 is written. For example, month index 2,
            // hour 9 and minute 5 give "-03-" and "09:05:00", with seconds always 00.
            matchTime = String.format("%04d-%02d-%02d %02d:%02d:00", y, m + 1, day, h, min);
            btnTime.setText(matchTime);
            btnTime.setTextColor(0xFF1F2329);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show(),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void submit() {
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) { Util.toast(this, "请输入比赛标题"); return; }
        int max = 0;
        // An empty or non-numeric limit leaves 0, which the detail screen displays as no player
        // limit.
        try { max = Integer.parseInt(etMax.getText().toString().trim()); } catch (Exception ignored) {}
        JSONObject data = new JSONObject();
        try {
            data.put("title", title);
            data.put("content", etContent.getText().toString().trim());
            data.put("matchTime", TextUtils.isEmpty(matchTime) ? JSONObject.NULL : matchTime);
            data.put("maxPlayers", max);
        } catch (Exception ignored) {}
        // Disabled to block double submits. Only the failure callback enables it again; success
        // finishes the screen.
        findViewById(R.id.btnSubmit).setEnabled(false);
        Http.call(() -> Api.postJson("/api/match", data), r -> {
            Util.toast(this, "约战已发起");
            finish();
        }, msg -> { findViewById(R.id.btnSubmit).setEnabled(true); Util.toast(this, msg); });
    }
}
