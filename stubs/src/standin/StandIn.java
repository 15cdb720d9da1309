package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * A stand-in for the platform's host API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's calls ({base}/{lang}/api/hostapp/v2/{path}) from a Store
 * loaded from a seed JSON file, in msgpack. Endpoints are listed in Routes.
 * Run: java standin.StandIn PORT SEED (PORT 0 takes a free port; the port is printed).
 */
public final class StandIn {

    private static final String API_PREFIX = "^/[a-z]{2}/api/hostapp/v2/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private StandIn(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    public static StandIn start(int port, File seed) throws IOException {
        return start(port, Store.load(seed));
    }

    /** Starts on 127.0.0.1 at the port (0 = any free port) with the given state. */
    public static StandIn start(int port, final Store store) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, store);
            }
        });
        server.start();
        return new StandIn(server, executor, store);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host and port as the app's change-host setting takes them, e.g. 127.0.0.1:8080. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void answer(HttpExchange exchange, Store store) throws IOException {
        Route.Answer answer;
        try {
            answer = dispatch(exchange, store);
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Route.Answer(500, null);
        }
        Object content = answer.body;
        if (content == null && answer.status >= 400) {
            // Error answers carry a body too, as the app's HTTP stack expects one.
            Map<String, Object> error = new HashMap<String, Object>();
            error.put("error", answer.status);
            content = error;
        }
        byte[] body = content == null ? new byte[0] : pack(content);
        exchange.getResponseHeaders().set("Content-Type", "application/x-msgpack");
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Route.Answer dispatch(HttpExchange exchange, Store store) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().replaceFirst(API_PREFIX, "");
        Map<String, String> params = new HashMap<String, String>();
        parseParams(exchange.getRequestURI().getRawQuery(), params);
        parseParams(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        for (Route route : Routes.ALL) {
            Matcher match = route.path.matcher(path);
            if (!route.method.equals(method) || !match.matches()) {
                continue;
            }
            // Every call carries the app's api_secret; only its presence is checked here.
            String secret = params.get("api_secret");
            if (secret == null || secret.length() == 0) {
                return new Route.Answer(401, null);
            }
            Map<String, Object> user = null;
            if (route.needsSession) {
                user = store.sessionUser(params.get("session_token"));
                if (user == null) {
                    return new Route.Answer(401, null);
                }
            }
            return route.handle(new Route.Call(match, params, store, user));
        }
        return new Route.Answer(404, null);
    }

    private static void parseParams(String text, Map<String, String> params) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] pack(Object body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(new MessagePack().createPacker(out), body);
        return out.toByteArray();
    }

    private static void write(Packer packer, Object value) throws IOException {
        if (value == null) {
            packer.writeNil();
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            packer.writeMapBegin(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                packer.write(String.valueOf(entry.getKey()));
                write(packer, entry.getValue());
            }
            packer.writeMapEnd();
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            packer.writeArrayBegin(list.size());
            for (Object item : list) {
                write(packer, item);
            }
            packer.writeArrayEnd();
        } else if (value instanceof Boolean) {
            packer.write(((Boolean) value).booleanValue());
        } else if (value instanceof Double || value instanceof Float) {
            packer.write(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            packer.write(((Number) value).longValue());
        } else {
            packer.write(value.toString());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java standin.StandIn PORT SEED_JSON");
            System.exit(2);
        }
        StandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in listening on " + standIn.host() + " (set it on the change-host screen)");
    }
}
