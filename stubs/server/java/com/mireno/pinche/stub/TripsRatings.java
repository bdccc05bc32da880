// Stand-in for the app's backend server (not to be had): reasons, ratings, user pages and complaints.
package com.mireno.pinche.stub;

import com.mireno.pinche.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server, after the trip: reason labels, ratings per order and person (stars, labels,
 * text) with each user's grade, service count and rank, user home pages, and complaints.
 */
public class TripsRatings {

    static class Rating {
        int id, oid, fromUid, toUid, toRole, star;
        List<Map<String, Object>> labels;
        String content;
        long time;
    }

    private static final String[] CANCEL_PASSENGER = {"行程有变", "车主联系不上", "车主迟到", "已找到其他车辆", "其他原因"};
    private static final String[] CANCEL_OWNER = {"行程有变", "乘客联系不上", "乘客迟到", "座位已满", "其他原因"};
    private static final String[] RATE_OWNER = {"准时守信", "车内整洁", "驾驶平稳", "热情友好", "路线熟悉", "价格合理"};
    private static final String[] RATE_PASSENGER = {"准时守信", "礼貌友好", "爱护车内", "沟通顺畅", "爽快付款"};
    private static final String[] COMPLAIN_OWNER = {"迟到爽约", "乱收费用", "危险驾驶", "态度恶劣", "车辆与信息不符", "其他"};
    private static final String[] COMPLAIN_PASSENGER = {"迟到爽约", "态度恶劣", "拒付车费", "损坏车内物品", "其他"};

    static void register(StubServer s, Trips t) {
        TripsRatings g = new TripsRatings(t);
        t.on(s, Constants.URL_GET_CANCEL_ORDER_LABEL, r -> cancelLabels(r.user().role == Db.ROLE_OWNER ? Db.ROLE_OWNER : Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_GET_COMMENT_LABEL, r -> {
            r.user();
            return "1".equals(r.get("status")) ? labels(300, RATE_PASSENGER) : labels(200, RATE_OWNER);
        });
        t.on(s, Constants.URL_COMPLAIN_LABLE, r -> {
            r.user();
            return "1".equals(r.get("status")) ? labels(500, COMPLAIN_PASSENGER) : labels(400, COMPLAIN_OWNER);
        });
        t.on(s, Constants.URL_COMMENT_CAR_OWNER, r -> g.rate(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_COMMENT_PASSENGER, r -> g.rate(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_PASSENGER_CHECK_ORDER_COMMENT, g::given);
        t.on(s, Constants.URL_CAR_OWNER_CHECK_ORDER_COMMENT, g::given);
        t.on(s, Constants.URL_MY_EVALUE, r -> g.received(r, r.user(), r.getInt("status", r.user().role)));
        t.on(s, Constants.URL_PASSENGER_COMMENT, r -> g.received(r, t.byHandle(r.get("rtoken", r.get("token"))), Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_CAR_OWNER_COMMENT, r -> g.received(r, t.byHandle(r.get("rtoken", r.get("token"))), Db.ROLE_OWNER));
        t.on(s, Constants.URL_PASSENGER_HOMEPAGE, r -> g.homepage(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_CAR_OWNER_HOMEPAGE, r -> g.homepage(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_COMPLAIN_CK, g::complain);
    }

    final Trips t;
    final List<Rating> ratings = new ArrayList<>();

    TripsRatings(Trips t) {
        this.t = t;
    }

    /** Cancel reasons for role 0 (passenger) or 1 (owner). */
    static List<Map<String, Object>> cancelLabels(int role) {
        return role == Db.ROLE_OWNER ? labels(110, CANCEL_OWNER) : labels(100, CANCEL_PASSENGER);
    }

    private static List<Map<String, Object>> labels(int base, String[] names) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            out.add(Trips.m("laid", Trips.s(base + i + 1), "name", names[i]));
        }
        return out;
    }

    /** The caller rates the other side of a finished order: toRole 1 = the owner, 0 = a passenger. */
    private Object rate(Req r, int toRole) throws Reply {
        Db.User u = r.user();
        Trips.Order o = order(r);
        boolean byPassenger = toRole == Db.ROLE_OWNER;
        if (byPassenger ? o.puid != u.id : o.cuid != u.id) {
            throw new Reply(0, "订单不存在");
        }
        Db.User to = t.db.userById(byPassenger ? o.cuid : o.puid);
        String rtoken = r.get("rtoken", "");
        if (!rtoken.isEmpty() && t.byHandle(rtoken) != to) {
            throw new Reply(0, "评价对象与订单不符");
        }
        if (o.state != Trips.FINISHED) {
            throw new Reply(0, "行程完成后才能评价");
        }
        if (byPassenger ? o.ratedByPassenger : o.ratedByOwner) {
            throw new Reply(0, "您已评价过该订单");
        }
        int star = r.getInt("star", 0);
        if (star < 1 || star > 5) {
            throw new Reply(0, "请选择评价星级");
        }
        List<Map<String, Object>> all = byPassenger ? labels(200, RATE_OWNER) : labels(300, RATE_PASSENGER);
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (String id : r.get("labelids", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> l = find(all, id.trim());
            if (l == null) {
                throw new Reply(0, "评价标签不存在");
            }
            if (!chosen.contains(l)) {
                chosen.add(l);
            }
        }
        Rating g = new Rating();
        g.id = t.db.nextId();
        g.oid = o.id;
        g.fromUid = u.id;
        g.toUid = to.id;
        g.toRole = toRole;
        g.star = star;
        g.labels = chosen;
        g.content = r.get("content", "").trim();
        g.time = System.currentTimeMillis();
        ratings.add(g);
        if (byPassenger) {
            o.ratedByPassenger = true;
        } else {
            o.ratedByOwner = true;
        }
        int sum = 0, n = 0;
        for (Rating x : ratings) {
            if (x.toUid == to.id) {
                sum += x.star;
                n++;
            }
        }
        to.grade = Math.round(sum * 10f / n) / 10f;
        to.commentCount = n;
        t.db.addMessage(to.id, 4, "收到新评价", Trips.nick(u) + "给了您" + star + "星评价", null,
                Trips.s(byPassenger ? o.crid : o.id));
        return null;
    }

    /** The rating the caller gave on order oid (star "0", no text and labels before rating). */
    private Object given(Req r) throws Reply {
        Db.User u = r.user();
        Trips.Order o = order(r);
        if (o.puid != u.id && o.cuid != u.id) {
            throw new Reply(0, "订单不存在");
        }
        for (Rating g : ratings) {
            if (g.oid == o.id && g.fromUid == u.id) {
                return Trips.m("uid", Trips.s(g.toUid), "star", Trips.s(g.star), "content", g.content, "lablist", g.labels);
            }
        }
        return Trips.m("uid", Trips.s(o.puid == u.id ? o.cuid : o.puid), "star", "0", "content", "", "lablist", new ArrayList<>());
    }

    /** Ratings user u received in the role, newest first, paged by apid. */
    private Object received(Req r, Db.User u, int role) throws Reply {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Rating g : ratings) {
            if (g.toUid == u.id && g.toRole == role) {
                out.add(0, Trips.m("apid", Trips.s(g.id), "content", g.content, "star", Trips.s(g.star),
                        "ctime", Trips.s(g.time / 1000), "labelidList", g.labels));
            }
        }
        return Reply.page(r, out, m -> m.get("apid"));
    }

    private Object homepage(Req r, int role) throws Reply {
        r.user();
        Db.User u = t.byHandle(r.get("rtoken", r.get("token")));
        boolean owner = role == Db.ROLE_OWNER;
        return Trips.m("rid", "", "telephone", u.phone, "head", Trips.str(u.avatar), "nickname", Trips.nick(u),
                "grade", Trips.grade(u), "star", Trips.grade(u), "sex", Trips.s(u.gender),
                "ranking", Trips.s(ranking(t.db, u, role)), "frequency", Trips.s(frequency(t.db, u, role)),
                "id_auth_status", Trips.s(u.realNameStatus), "car_auth_status", Trips.s(u.carStatus),
                "car_mode", owner ? Trips.str(u.carType) : "", "car_num", owner ? Trips.str(u.carNumber) : "",
                "caruid", owner ? Trips.s(u.id) : "");
    }

    /** A complaint about the other side of order oid, once per side and order. */
    private Object complain(Req r) throws Reply {
        Db.User u = r.user();
        Trips.Order o = order(r);
        boolean byPassenger = o.puid == u.id;
        if (!byPassenger && o.cuid != u.id || o.state < Trips.ACTIVE || o.state > Trips.CANCEL_C) {
            throw new Reply(0, "订单不存在");
        }
        Db.User to = t.db.userById(byPassenger ? o.cuid : o.puid);
        String rtoken = r.get("rtoken", "");
        if (!rtoken.isEmpty() && t.byHandle(rtoken) != to) {
            throw new Reply(0, "投诉对象与订单不符");
        }
        if (byPassenger ? o.complainedByPassenger : o.complainedByOwner) {
            throw new Reply(0, "您已投诉过该订单");
        }
        Map<String, Object> l = find(byPassenger ? labels(400, COMPLAIN_OWNER) : labels(500, COMPLAIN_PASSENGER),
                r.get("labelid", "").trim());
        if (l == null) {
            throw new Reply(0, "请选择投诉原因");
        }
        Db.Complaint c = new Db.Complaint();
        c.id = t.db.nextId();
        c.fromUserId = u.id;
        c.toUserId = to.id;
        c.orderId = o.id;
        c.labelId = Integer.parseInt((String) l.get("laid"));
        c.label = (String) l.get("name");
        c.content = r.get("content", "").trim();
        c.time = System.currentTimeMillis();
        t.db.complaints.add(c);
        if (byPassenger) {
            o.complainedByPassenger = true;
        } else {
            o.complainedByOwner = true;
        }
        t.db.addMessage(to.id, 0, "收到投诉", "您在订单" + Trips.number(o.id, o.created) + "中被投诉：" + c.label, null, null);
        return Trips.m("comid", Trips.s(c.id));
    }

    private Trips.Order order(Req r) throws Reply {
        Trips.Order o = t.orders.get(Trips.num(r.get("oid")));
        if (o == null) {
            throw new Reply(0, "订单不存在");
        }
        return o;
    }

    private static Map<String, Object> find(List<Map<String, Object>> labels, String laid) {
        for (Map<String, Object> l : labels) {
            if (l.get("laid").equals(laid)) {
                return l;
            }
        }
        return null;
    }

    /** Finished orders of the user as passenger (role 0), owner (1) or both (-1). */
    public static int frequency(Db db, Db.User u, int role) {
        Trips t = Trips.of(db);
        int n = 0;
        synchronized (t) {
            for (Trips.Order o : t.orders.values()) {
                if (o.state == Trips.FINISHED && (role != Db.ROLE_OWNER && o.puid == u.id || role != Db.ROLE_PASSENGER && o.cuid == u.id)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** 1-based rank of the user among the users of the role by grade (then number of ratings, then sign-up order). */
    public static int ranking(Db db, Db.User u, int role) {
        int rank = 1;
        for (Db.User v : db.users.values()) {
            if (v != u && v.role == role && (v.grade > u.grade || v.grade == u.grade
                    && (v.commentCount > u.commentCount || v.commentCount == u.commentCount && v.id < u.id))) {
                rank++;
            }
        }
        return rank;
    }
}
