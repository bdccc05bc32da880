// Stand-in for the app's backend server (not to be had): a reply other than plain success.
package com.mireno.pinche.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A reply other than plain success: thrown as {"code":code,"msg":msg,"data":data}; code 2 = session gone. */
public class Reply extends Exception {
    public final int code;
    public final Object data;

    public Reply(int code, String msg) {
        this(code, msg, null);
    }

    public Reply(int code, String msg, Object data) {
        super(msg, null, false, false);
        this.code = code;
        this.data = data;
    }

    /** Returned by a handler: success with "hasnext" (1/0) beside "data". */
    public static class Page {
        public final Object data;
        public final boolean hasnext;

        public Page(Object data, boolean hasnext) {
            this.data = data;
            this.hasnext = hasnext;
        }
    }

    public static final int PAGE_SIZE = 10;

    /** One page of all: the items after the one whose id equals param "lastid" (from the start without it; none if it is gone). */
    public static <T> Page page(Req r, List<T> all, Function<T, ?> id) {
        String last = r.get("lastid");
        int from = 0;
        if (last != null && !last.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (last.equals(String.valueOf(id.apply(all.get(i))))) {
                    from = i + 1;
                    break;
                }
            }
        }
        int to = Math.min(all.size(), from + PAGE_SIZE);
        return new Page(new ArrayList<>(all.subList(Math.min(from, to), to)), to < all.size());
    }

    /** Returned by a handler: a raw body (web pages, uploaded files) instead of JSON. */
    public static class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Raw(String contentType, byte[] body) {
            this(200, contentType, body);
        }

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw notFound() {
            return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }

        public static Raw html(String html) {
            return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}
