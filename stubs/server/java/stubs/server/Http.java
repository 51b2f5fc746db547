// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request, reply and error types of the platform stand-in's router, plus a multipart/form-data reader. */
final class Http {
    private Http() {
    }

    interface Handler {
        /** Returns a JsonElement (200 JSON), a Reply, or null (204). */
        Object handle(Req r) throws Exception;
    }

    static final class Req {
        final String method;
        final String path;                 // after /restletrouter/, decoded, without query
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();
        Store.Session session;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        int qi(String name, int def) {
            try {
                return query.containsKey(name) ? Integer.parseInt(query.get(name).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                return J.parse(text());
            } catch (RuntimeException e) {
                throw new ApiError(400, "ROUTER_ERR_400_BAD_JSON", "Body is not JSON");
            }
        }

        /** The body as an object; a missing or empty body reads as {}. */
        JsonObject obj() {
            JsonElement e = json();
            if (e.isJsonNull()) return new JsonObject();
            if (!e.isJsonObject()) throw new ApiError(400, "ROUTER_ERR_400_BAD_JSON", "A JSON object is expected");
            return e.getAsJsonObject();
        }

        /** The named part of a multipart/form-data body, or null. */
        byte[] part(String name) {
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary=")) return null;
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;                     // skip CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0 || start >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"" + name + "\"")) {
                    int from = headEnd + 4, to = next - 2;               // data ends before CRLF--boundary
                    byte[] data = new byte[Math.max(0, to - from)];
                    System.arraycopy(body, from, data, 0, data.length);
                    return data;
                }
                pos = next;
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Headers headers = new Headers();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json;charset=UTF-8", J.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String type, byte[] data) {
            return new Reply(200, type, data);
        }

        Reply header(String name, String value) {
            headers.add(name, value);
            return this;
        }
    }

    /** Thrown by handlers; becomes an error reply with the platform's error body {code, message}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Reply reply() {
            return Reply.json(status, J.o("code", code, "message", getMessage(), "exceptionId", Integer.toHexString(hashCode())));
        }
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "ROUTER_ERR_404", what + " not found");
    }
}
