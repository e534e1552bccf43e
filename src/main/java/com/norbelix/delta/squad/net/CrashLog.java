/*
 * Keeps a single crash report in a private preferences file. write overwrites it with a timestamp,
 * a location label and the stack trace, read returns it, and clear removes it.
 */
package com.norbelix.delta.squad.net;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 异常记录：保存最近一次界面异常，直到用户在登录页确认后清除。 */
public final class CrashLog {
    private CrashLog() {
    }

    /** Written at once (commit, not apply), so that the report survives a dying process. */
    public static void write(Context c, String where, Throwable t) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // Each write replaces the previous report under the same key, so only the latest one is
        // ever kept.
        c.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
                .putString("report", time + "  " + where + "\n" + stack(t)).commit();
    }

    /** The last report, or null. */
    public static String read(Context c) {
        return c.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("report", null);
    }

    public static void clear(Context c) {
        c.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().remove("report").commit();
    }

    public static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        // Captures the full printStackTrace text, causes included, as a string.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
