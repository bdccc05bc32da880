// Stand-in for the app's backend server (not to be had): the HTTP server, in memory, with one handler per call the app makes.
package com.mireno.pinche.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mireno.pinche.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, in memory: one handler per Constants.URL_* path, every reply
 * {"code":..,"msg":..,"data":..}. Runs alone (main, port from args[0]) or in-process from tests.
 */
public class StubServer {

    public interface Handler {
        Object handle(Req r) throws Reply;
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final Db db = new Db();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::serve);
        Account.register(s);
        Trips.register(s);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Path = constantUrl minus Constants.HOST (or any "scheme://host[:port]/"), query dropped; a path ending in "/" is a prefix. */
    public void on(String constantUrl, Handler h) {
        handlers.put(pathOf(constantUrl), h);
    }

    static String pathOf(String url) {
        String p = url.startsWith(Constants.HOST) ? url.substring(Constants.HOST.length())
                : url.replaceFirst("^[a-zA-Z]+://[^/]*/?", "");
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private Handler find(String path) {
        Handler h = handlers.get(path);
        for (int i = path.lastIndexOf('/'); h == null && i >= 0; i = path.lastIndexOf('/', i - 1)) {
            h = handlers.get(path.substring(0, i + 1));
        }
        return h;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Handler h = find(path);
            int status = 200;
            byte[] body;
            String type = "application/json; charset=utf-8";
            if (h == null) {
                status = 404;
                body = json(404, "no such call: " + path, null);
            } else {
                try {
                    Object out = h.handle(new Req(this, ex, path));
                    if (out instanceof Reply.Raw) {
                        status = ((Reply.Raw) out).status;
                        type = ((Reply.Raw) out).contentType;
                        body = ((Reply.Raw) out).body;
                    } else if (out instanceof Reply.Page) {
                        Reply.Page page = (Reply.Page) out;
                        JsonObject o = envelope(1, "ok", page.data);
                        o.addProperty("hasnext", page.hasnext ? 1 : 0);
                        body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
                    } else {
                        body = json(1, "ok", out);
                    }
                } catch (Reply r) {
                    body = json(r.code, r.getMessage(), r.data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    body = json(0, String.valueOf(e), null);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static JsonObject envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    private static byte[] json(int code, String msg, Object data) {
        return GSON.toJson(envelope(code, msg, data)).getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("stub server on " + s.port());
    }
}
