// Part of the stand-in for the Matrix Android SDK (not served here): the HTTP plumbing every
// request of the stand-in goes through. OkHttp 3 calls to the homeserver's client-server API
// (r0) and media API, run on background threads; results, homeserver errors ({errcode, error})
// and network failures come back to an ApiCallback on the main thread. An M_UNKNOWN_TOKEN reply
// is also reported to the session's data handler.
package org.matrix.androidsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MXHttp {
    public static final String CLIENT = "_matrix/client/r0";
    public static final String MEDIA = "_matrix/media/r0";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Long enough for a /sync long-poll (30 s) and a slow upload. */
    private static final OkHttpClient OK_HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .build();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mx-http");
        t.setDaemon(true);
        return t;
    });

    /** Reads a reply body into the callback's type; may throw anything (reported as unexpected). */
    public interface Parser<T> {
        T parse(JsonElement body) throws Exception;
    }

    /** Told when the homeserver no longer knows the access token. */
    public interface TokenListener {
        void onUnknownToken();
    }

    private final HomeServerConnectionConfig config;
    private final TokenListener tokenListener;

    public MXHttp(HomeServerConnectionConfig config, TokenListener tokenListener) {
        this.config = config;
        this.tokenListener = tokenListener;
    }

    public HomeServerConnectionConfig getConfig() {
        return config;
    }

    // ---- threads ----

    public static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runInBackground(Runnable r) {
        EXECUTOR.execute(r);
    }

    public static final Parser<Void> VOID = body -> null;

    /** A callback that hands its result to next and any failure to outer. */
    public static <A> ApiCallback<A> then(ApiCallback<?> outer, java.util.function.Consumer<A> next) {
        return new ApiCallback<A>() {
            @Override
            public void onSuccess(A info) {
                next.accept(info);
            }

            @Override
            public void onNetworkError(Exception e) {
                outer.onNetworkError(e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                outer.onMatrixError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                outer.onUnexpectedError(e);
            }
        };
    }

    // ---- URLs ----

    /** The homeserver's base URL plus a fixed prefix ("_matrix/client/r0/rooms") and encoded segments. */
    public HttpUrl url(String prefix, String... segments) {
        HttpUrl base = HttpUrl.parse(config.getHomeserverUri().toString());
        if (base == null) throw new IllegalArgumentException("Bad homeserver URL " + config.getHomeserverUri());
        HttpUrl.Builder b = base.newBuilder();
        // drop an empty last segment left by a trailing slash
        if (base.pathSegments().size() > 0 && base.pathSegments().get(base.pathSegments().size() - 1).isEmpty())
            b.removePathSegment(base.pathSegments().size() - 1);
        b.addPathSegments(prefix);
        for (String s : segments) b.addPathSegment(s);
        return b.build();
    }

    // ---- requests ----

    /** Runs a JSON request in the background and reports to cb on the main thread. */
    public <T> void call(String method, HttpUrl url, Map<String, String> query, JsonElement body, Parser<T> parser, ApiCallback<T> cb) {
        EXECUTOR.execute(() -> {
            try {
                T value = parser.parse(execute(method, url, query, body));
                runOnMain(() -> cb.onSuccess(value));
            } catch (MatrixError e) {
                runOnMain(() -> cb.onMatrixError(e));
            } catch (IOException e) {
                runOnMain(() -> cb.onNetworkError(e));
            } catch (Exception e) {
                runOnMain(() -> cb.onUnexpectedError(e));
            }
        });
    }

    /** A JSON request on the calling thread. */
    public JsonElement execute(String method, HttpUrl url, Map<String, String> query, JsonElement body) throws IOException, MatrixError {
        return send(newCall(method, url, query, body));
    }

    /** A JSON request as a call the caller may cancel (the /sync long-poll). */
    public Call newCall(String method, HttpUrl url, Map<String, String> query, JsonElement body) {
        HttpUrl.Builder u = url.newBuilder();
        if (query != null) for (Map.Entry<String, String> q : query.entrySet()) if (q.getValue() != null) u.addQueryParameter(q.getKey(), q.getValue());
        RequestBody rb = null;
        if (body != null) rb = RequestBody.create(JSON, body.toString());
        else if (!"GET".equals(method) && !"DELETE".equals(method)) rb = RequestBody.create(JSON, "{}");
        Request.Builder req = new Request.Builder().url(u.build()).method(method, rb);
        String token = config.getCredentials() == null ? null : config.getCredentials().accessToken;
        if (token != null) req.header("Authorization", "Bearer " + token);
        return OK_HTTP.newCall(req.build());
    }

    /** Sends raw bytes (a media upload) and reads the JSON reply. */
    public JsonElement upload(byte[] data, String contentType, String fileName) throws IOException, MatrixError {
        HttpUrl.Builder u = url(MEDIA, "upload").newBuilder();
        if (fileName != null) u.addQueryParameter("filename", fileName);
        Request.Builder req = new Request.Builder().url(u.build())
                .post(RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/octet-stream"), data));
        String token = config.getCredentials() == null ? null : config.getCredentials().accessToken;
        if (token != null) req.header("Authorization", "Bearer " + token);
        return send(OK_HTTP.newCall(req.build()));
    }

    /** A plain GET of any URL, for media downloads; the caller closes the response. */
    public static Response get(String url) throws IOException {
        return OK_HTTP.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    public JsonElement send(Call call) throws IOException, MatrixError {
        try (Response resp = call.execute()) {
            ResponseBody rb = resp.body();
            String text = rb == null ? "" : rb.string();
            if (resp.isSuccessful()) return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            throw toError(resp.code(), resp.message(), text);
        }
    }

    /** The homeserver's error reply as a MatrixError (M_UNKNOWN when the body is not one). */
    public MatrixError toError(int status, String reason, String text) {
        String errcode = MatrixError.UNKNOWN, error = reason;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("errcode")) errcode = o.get("errcode").getAsString();
                if (o.has("error")) error = o.get("error").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: keep the HTTP reason
        }
        MatrixError m = new MatrixError(errcode, error);
        m.mStatus = status;
        m.mReason = reason != null && !reason.isEmpty() ? reason : String.valueOf(status);
        m.mErrorBodyAsString = text;
        if (MatrixError.UNKNOWN_TOKEN.equals(errcode) && tokenListener != null) runOnMain(tokenListener::onUnknownToken);
        return m;
    }
}
