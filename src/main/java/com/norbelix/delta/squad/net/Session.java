/*
 * Login state backed by a private preferences file. login stores the token and the user JSON, the
 * readers parse the user again on each call, and clear wipes both keys. init must run before any
 * other method, because every method dereferences sp.
 */
package com.norbelix.delta.squad.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录态：token 与用户信息存于 SharedPreferences，重启应用后仍保持登录。 */
public final class Session {
    private static SharedPreferences sp;

    private Session() {
    }

    public static void init(Context c) {
        sp = c.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** null when logged out. */
    public static String token() {
        return sp.getString("token", null);
    }

    public static void login(String token, JSONObject userInfo) {
        // apply writes to disk later but updates the in-memory map at once, so token() sees the
        // new value immediately.
        sp.edit().putString("token", token).apply();
        saveUser(userInfo);
    }

    /** A null user is ignored and the stored one stays. */
    public static void saveUser(JSONObject userInfo) {
        if (userInfo != null) sp.edit().putString("user", userInfo.toString()).apply();
    }

    public static JSONObject user() {
        String s = sp.getString("user", null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            // Corrupt stored JSON is treated as having no user, so uid gives -1 and role gives "".
            return null;
        }
    }

    /** The user's id, or -1 when no user is stored. */
    public static long uid() {
        JSONObject u = user();
        return u == null ? -1 : u.optLong("id", -1);
    }

    public static String role() {
        JSONObject u = user();
        // A stored user without a role gives the empty string, which isManagerOrAdmin treats as
        // neither role.
        return u == null ? "" : u.optString("role");
    }

    public static boolean isManagerOrAdmin() {
        String role = role();
        return "manager".equals(role) || "admin".equals(role);
    }

    public static void clear() {
        sp.edit().clear().apply();
    }
}
