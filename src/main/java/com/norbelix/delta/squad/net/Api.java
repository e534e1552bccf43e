/*
 * Static REST client over one shared OkHttp client. Every public call builds a request and hands
 * it to send, which resolves the base URL, adds the stored bearer token and unwraps the server's
 * code/msg/data envelope into plain data or an exception. Calls run synchronously on the calling
 * thread, so screens go through Http.call or another background thread. Session.init must have run
 * first, because send reads the token on every request.
 */
package com.norbelix.delta.squad.net;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST 接口。服务器回复 {"code":0,"msg":"…","data":…}；code 非 0 时抛出带服务器 msg 的异常。
 * 登录后每个请求带上 Authorization: Bearer token。
 */
public final class Api {
    /**
     * One client serves every call, so connections are pooled rather than opened per request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private Api() {
    }

    /** The server's base URL: the system property squad.api, else port 8080 of this machine. */
    static String base() {
        // The property is read on every request, not cached, so a test can set it after this class
        // has loaded and still redirect all calls.
        return System.getProperty("squad.api", "http://localhost:8080");
    }

    /** A server path such as /uploads/a.png as a full URL; an http(s) URL stays as it is. */
    public static String media(String url) {
        return url == null || url.startsWith("http") ? url : base() + url;
    }

    /** The reply's data: a JSONObject, JSONArray, Integer or other value, or null. */
    public static Object get(String path) throws Exception {
        return send(path, "GET", null);
    }

    public static Object postJson(String path, JSONObject body) throws Exception {
        return send(path, "POST", RequestBody.create(body.toString(), JSON));
    }

    public static Object putJson(String path, JSONObject body) throws Exception {
        return send(path, "PUT", RequestBody.create(body.toString(), JSON));
    }

    public static Object delete(String path) throws Exception {
        return send(path, "DELETE", null);
    }

    public static Object deleteJson(String path, JSONObject body) throws Exception {
        return send(path, "DELETE", RequestBody.create(body.toString(), JSON));
    }

    /** Sends the Uri's content as the multipart part named field. */
    public static Object upload(Context c, String path, String field, Uri uri) throws Exception {
        ContentResolver cr = c.getContentResolver();
        byte[] bytes;
        try (InputStream in = cr.openInputStream(uri)) {
            // The whole content is read into memory before the request is built, and the stream
            // closes when the try block ends.
            bytes = Okio.buffer(Okio.source(in)).readByteArray();
        }
        String type = cr.getType(uri);
        if (type == null) type = "application/octet-stream";
        String name = uri.getLastPathSegment();
        // A picker's content Uri often ends in a bare id: the MIME subtype gives the extension.
        if (!name.contains(".")) name = name + "." + type.substring(type.indexOf('/') + 1);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(field, name, RequestBody.create(bytes, MediaType.parse(type))).build();
        return send(path, "POST", body);
    }

    private static Object send(String path, String method, RequestBody body) throws Exception {
        // GET and DELETE pass a null body. The path is appended to the base as it stands, so it
        // must start with a slash.
        Request.Builder req = new Request.Builder().url(base() + path).method(method, body);
        String token = Session.token();
        if (token != null) req.header("Authorization", "Bearer " + token);
        try (Response resp = CLIENT.newCall(req.build()).execute()) {
            // An absent body is read as empty text, which then fails to parse below.
            String text = resp.body() == null ? "" : resp.body().string();
            JSONObject o;
            try {
                // Any reply that isn't a JSON object, including an HTML error page or an empty
                // body, becomes an IOException naming the HTTP status.
                o = new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("服务器错误（HTTP " + resp.code() + "）");
            }
            // A missing code counts as -1, so only an envelope with code 0 succeeds; failures
            // carry the server's msg or a generic text. The HTTP status is never checked when the
            // body parses.
            if (o.optInt("code", -1) != 0) throw new IOException(o.optString("msg", "请求失败"));
            Object data = o.opt("data");
            // An explicit JSON null in data becomes Java null, so callers can test the result with
            // == null.
            return data == JSONObject.NULL ? null : data;
        }
    }
}
