// Stand-in for the app's backend server (not to be had): one request's params, uploads and user.
package com.mireno.pinche.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: params from the query string and the urlencoded or multipart body, in UTF-8. */
public class Req {
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");

    private final StubServer server;
    private final String method, path;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    Req(StubServer server, HttpExchange ex, String path) throws IOException {
        this.server = server;
        this.method = ex.getRequestMethod();
        this.path = path;
        parseUrlencoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1));
            }
        } else if (body.length > 0) {
            parseUrlencoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String method() {
        return method;
    }

    /** The request path without the leading "/" (e.g. "upload/3.jpg"). */
    public String path() {
        return path;
    }

    public String get(String name) {
        return params.get(name);
    }

    public String get(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return (int) getDouble(name, def);
        }
    }

    public long getLong(String name, long def) {
        try {
            return Long.parseLong(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public double getDouble(String name, double def) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    /** Stores the multipart file part as an upload and returns its URL, or null if absent. */
    public String upload(String name) {
        byte[] data = files.get(name);
        return data == null ? null : baseUrl() + "upload/" + server.db.putUpload(data, fileNames.get(name));
    }

    public Db.User user() throws Reply {
        Db.User u = server.db.userByToken(get("token"));
        if (u == null) {
            throw new Reply(2, "请重新登录");
        }
        return u;
    }

    public Db db() {
        return server.db;
    }

    public String baseUrl() {
        return server.baseUrl();
    }

    private void parseUrlencoded(String s) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (!k.isEmpty()) {
                params.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[next - headEnd - 4];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            Matcher n = NAME.matcher(head);
            if (n.find()) {
                Matcher f = FILENAME.matcher(head);
                if (f.find()) {
                    files.put(n.group(1), content);
                    fileNames.put(n.group(1), f.group(1));
                } else {
                    params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
