// Stand-in server for the app's API, for tests and the start command.
// Transport: a small router, JSON via Gson, errors as {"error":{"code","message"}}.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    // The app's Gson leaves absent fields null even for non-null Kotlin types, so nulls are sent.
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Http() {}

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by handlers; sent as a non-2xx status with {"error":{"code","message"}}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record ErrorInfo(String code, String message) {}

    private record ErrorBody(ErrorInfo error) {}

    static ApiException badRequest(String message) {
        return new ApiException(400, "BAD_REQUEST", message);
    }

    static ApiException forbidden(String message) {
        return new ApiException(403, "FORBIDDEN", message);
    }

    static ApiException notFound(String message) {
        return new ApiException(404, "NOT_FOUND", message);
    }

    /** One part of a multipart/form-data body. */
    record Part(String fileName, String contentType, byte[] data) {}

    /** One request: path parameters, query, body, and the authenticated username (auth routes). */
    static final class Call {
        final HttpExchange exchange;
        final Map<String, String> params;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        final String body;
        String user;

        Call(HttpExchange exchange, Map<String, String> params) throws IOException {
            this.exchange = exchange;
            this.params = params;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) query.put(decode(pair), "");
                    else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            raw = exchange.getRequestBody().readAllBytes();
            body = new String(raw, StandardCharsets.UTF_8);
        }

        String param(String name) {
            return params.get(name);
        }

        long longQuery(String name, long fallback) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) return fallback;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw badRequest("参数 " + name + " 无效");
            }
        }

        <T> T body(Class<T> type) {
            T value = GSON.fromJson(body, type);
            if (value == null) throw badRequest("请求格式错误");
            return value;
        }

        /** The multipart/form-data part with the given name, or null when there is none. */
        Part part(String name) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders()
                    .getFirst("Content-Type")));
            if (!m.find()) throw badRequest("需要 multipart/form-data 请求");
            String text = new String(raw, StandardCharsets.ISO_8859_1), delim = "\r\n--" + m.group(1); // one char a byte
            for (int pos = text.indexOf(delim.substring(2)), split, end; pos >= 0; pos = end + 2) {
                split = text.indexOf("\r\n\r\n", pos);
                end = split < 0 ? -1 : text.indexOf(delim, split);
                if (end < 0) return null;
                String head = new String(raw, pos, split - pos, StandardCharsets.UTF_8);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(head);
                if (Pattern.compile("[;\\s]name=\"" + Pattern.quote(name) + "\"").matcher(head).find()) {
                    return new Part(file.find() ? file.group(1) : "file", type.find() ? type.group(1)
                            : "application/octet-stream", Arrays.copyOfRange(raw, split + 4, end));
                }
            }
            return null;
        }

        /** Sends bytes as the response instead of JSON. */
        Object respond(String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            return null;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    static final class Router implements HttpHandler {
        private record Route(String method, Pattern pattern, List<String> names, boolean auth, Handler handler) {}

        private final List<Route> routes = new ArrayList<>();
        private final Function<String, String> tokenToUser;

        /** tokenToUser maps a bearer token to a username, or null when missing/invalid/expired. */
        Router(Function<String, String> tokenToUser) {
            this.tokenToUser = tokenToUser;
        }

        /** path like "api/rooms/{roomId}/messages"; {name} matches one raw path segment. */
        void add(String method, String path, boolean auth, Handler handler) {
            List<String> names = new ArrayList<>();
            StringBuilder regex = new StringBuilder("/");
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            routes.add(new Route(method, Pattern.compile(regex.toString()), names, auth, handler));
        }

        @Override
        public void handle(HttpExchange ex) {
            try {
                Object result = dispatch(ex);
                if (ex.getResponseCode() == -1) send(ex, 200, result == null ? Map.of() : result);
            } catch (ApiException e) {
                sendError(ex, e.status, e.code, e.getMessage());
            } catch (JsonParseException e) {
                sendError(ex, 400, "BAD_REQUEST", "请求格式错误");
            } catch (Exception e) {
                e.printStackTrace();
                sendError(ex, 500, "INTERNAL", "服务器内部错误");
            } finally {
                ex.close();
            }
        }

        private Object dispatch(HttpExchange ex) throws Exception {
            String path = ex.getRequestURI().getPath();
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!r.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < r.names.size(); i++) params.put(r.names.get(i), m.group(i + 1));
                Call call = new Call(ex, params);
                if (r.auth) {
                    String header = ex.getRequestHeaders().getFirst("Authorization");
                    String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                            ? header.substring(7).trim() : null;
                    call.user = token == null || token.isEmpty() ? null : tokenToUser.apply(token);
                    if (call.user == null) throw new ApiException(401, "UNAUTHORIZED", "未登录或登录已过期");
                }
                return r.handler.handle(call);
            }
            throw new ApiException(404, "NOT_FOUND", "接口不存在");
        }

        private static void sendError(HttpExchange ex, int status, String code, String message) {
            if (ex.getResponseCode() != -1) return; // headers already sent (event stream)
            try {
                send(ex, status, new ErrorBody(new ErrorInfo(code, message)));
            } catch (IOException ignored) {
                // client went away
            }
        }

        private static void send(HttpExchange ex, int status, Object body) throws IOException {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }
}
