/*
 * Small display helpers shared by the screens: short toasts, timestamp trimming, image-url lists
 * from JSON arrays and role labels.
 */
package com.norbelix.delta.squad.net;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class Util {
    private Util() {
    }

    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** "yyyy-MM-dd HH:mm:ss" shown to the minute; empty, or a JSON null read as "null", shows "". */
    public static String fmtTime(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return "";
        // An ISO form with T becomes space-separated, and keeping 16 characters drops the seconds:
        // "yyyy-MM-ddTHH:mm:ss" (19 characters) becomes "yyyy-MM-dd HH:mm".
        s = s.replace('T', ' ');
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    /** The image urls of a post or a reply: its "images" array. */
    public static List<String> parseImages(Object images) {
        List<String> urls = new ArrayList<>();
        // Anything that is not a JSONArray, null included, yields an empty list, and empty entries
        // are skipped.
        if (images instanceof JSONArray) {
            JSONArray a = (JSONArray) images;
            for (int i = 0; i < a.length(); i++) if (!a.optString(i).isEmpty()) urls.add(a.optString(i));
        }
        return urls;
    }

    public static String roleText(String role) {
        // Any unknown or empty role falls back to the ordinary-user label.
        return "admin".equals(role) ? "管理员" : "manager".equals(role) ? "战队管理" : "普通用户";
    }
}
