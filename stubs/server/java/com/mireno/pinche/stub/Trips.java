// Stand-in for the app's backend server (not to be had): trips, matching, nearby lists, lines, reservations and orders.
package com.mireno.pinche.stub;

import com.mireno.pinche.Constants;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in server, trip side: published trips of both roles, nearby lists, popular lines, matching,
 * seat reservations and orders through their life-cycle (ratings and complaints: TripsRatings).
 */
public class Trips {
    /** Order states; REQ is a reservation waiting for the owner, REFUSED/WITHDRAWN end it. */
    static final int REQ = 0, ACTIVE = 1, FINISHED = 2, CANCEL_P = 3, CANCEL_C = 4, REFUSED = 5, WITHDRAWN = 6;
    /** Trips match when their departures lie within this many seconds plus both time offsets. */
    static final long MATCH_SLACK = 2 * 3600;
    private static final Map<Db, Trips> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    static class Route {
        int id, uid, role, seats;
        boolean reserved, removed;
        String sprovince, scity, sarea, stowns, spoi_title, spoi_address, eprovince, ecity, earea, etowns,
                epoi_title, epoi_address, offset, price, telephone, remark, reasonLabel = "", reasonContent = "";
        double slat, slng, elat, elng;
        long stime, created;
    }

    static class Order {
        int id, prid, crid, puid, cuid, seats, state;
        String price, reasonLabel = "", reasonContent = "";
        boolean ratedByPassenger, ratedByOwner, complainedByPassenger, complainedByOwner;
        long created;
    }

    final Db db;
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();

    Trips(Db db) {
        this.db = db;
    }

    /** The trip state kept beside db (null before the server registered it). */
    public static Trips of(Db db) {
        return ALL.get(db);
    }

    public static void register(StubServer s) {
        Trips t = new Trips(s.db);
        ALL.put(s.db, t);
        t.on(s, Constants.URL_RELEASE_ROUTE, r -> t.release(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_CAR_OWNER_RELEASE_ROUTE, r -> t.release(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_PASSENGER_MODIFY_ROUTE, r -> t.modify(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_CAROWNER_MODIFY_ROUTE, r -> t.modify(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_PASSENGER_REMOVE_ROUTE, t::passengerRemove);
        t.on(s, Constants.URL_CAR_OWNER_REMOVE_ROUTE, t::ownerRemove);
        t.on(s, Constants.URL_GET_CAROWNER_ROUTE, r -> t.nearby(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_GET_PASSENGER_ROUTE, r -> t.nearby(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_GET_CAROWNER_LINE, r -> t.lines(r, Db.ROLE_OWNER, "host_count"));
        t.on(s, Constants.URL_GET_PASSENAGE_LINE, r -> t.lines(r, Db.ROLE_PASSENGER, "num"));
        t.on(s, Constants.URL_GET_CAROWNER_LINE_ROUTE, r -> t.lineRoutes(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_GET_PASSENGER_LINE_ROUTE, r -> t.lineRoutes(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.SHARE_URL_CAR_HOT_LINE, r -> t.linePage(r, Db.ROLE_OWNER));
        t.on(s, Constants.SHARE_URL_PASSENGER_HOT_LINE, r -> t.linePage(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.SHARE_URL_CAR_ROUTE_DETAIL, r -> t.tripPage(r, Db.ROLE_OWNER));
        t.on(s, Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL, r -> t.tripPage(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_GET_MATCHING, t::passengerMatching);
        t.on(s, Constants.URL_CAR_OWNER_GET_MATCHING, t::ownerMatching);
        t.on(s, Constants.URL_GET_CAR_OWNER_ROUTE_DETAIL, t::routeDetail);
        t.on(s, Constants.URL_GET_PASSENGER_ROUTE_DETAIL, t::routeDetail);
        t.on(s, Constants.URL_PASSENGER_MY_ROUTE, r -> t.myRoutes(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_CAROWNER_MY_ROUTE, r -> t.myRoutes(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_PROGRESS_ORDER, t::progress);
        t.on(s, Constants.URL_RESERVE_SEAT, t::reserveSeat);
        t.on(s, Constants.URL_PASSENGER_MAKE_SEAT, t::makeSeat);
        t.on(s, Constants.URL_HAS_ACCEPT_ORDER, t::hasAccept);
        t.on(s, Constants.URL_CAR_ROUTE_ORDER, r -> t.take(r, r.get("rid"), r.get("rid_car"), 0));
        t.on(s, Constants.URL_CAR_OWNER_ORDER_RECEIVING, r -> t.take(r, r.get("rid"), r.get("rid_car"), r.getInt("seats", 0)));
        t.on(s, Constants.URL_CAR_OWNER_GRAB_ORDER, r -> "0".equals(r.get("agree")) ? t.refuse(r) : t.take(r, r.get("rid"), r.get("rid_car"), 0));
        t.on(s, Constants.URL_CAR_OWNER_AGREE_ORDER, r -> t.take(r, r.get("rid"), r.get("rid_car"), 0));
        t.on(s, Constants.URL_CAR_OWNER_REFUSE_ORDER, t::refuse);
        t.on(s, Constants.URL_CAR_OWNER_REFUSE_ORDER_CKLIST, t::passengerChecklist);
        t.on(s, Constants.URL_GET_PASSENGER_ORDER_LIST, r -> t.orderList(r, Db.ROLE_PASSENGER));
        t.on(s, Constants.URL_GET_CAR_OWNER_ORDER_LIST, r -> t.orderList(r, Db.ROLE_OWNER));
        t.on(s, Constants.URL_GET_PASSENGER_ORDER_DETAIL, t::passengerOrderDetail);
        t.on(s, Constants.URL_GET_CAR_OWNER_ORDER_DETAIL, t::ownerOrderDetail);
        t.on(s, Constants.URL_PASSENGER_SUBMIT_PAYMENT_ORDER, t::passengerFinish);
        t.on(s, Constants.URL_CAR_OWNER_SUBMIT_PAYMENT_ORDER, t::ownerFinish);
        TripsRatings.register(s, t);
    }

    /** Registers a handler that runs under this object's lock. */
    void on(StubServer s, String url, StubServer.Handler h) {
        s.on(url, r -> {
            synchronized (this) {
                return h.handle(r);
            }
        });
    }

    // ---- publishing ----

    private Object release(Req r, int role) throws Reply {
        Db.User u = role == Db.ROLE_OWNER ? owner(r) : passenger(r);
        Route rt = new Route();
        rt.id = db.nextId();
        rt.uid = u.id;
        rt.role = role;
        rt.created = System.currentTimeMillis();
        fill(r, rt, u);
        routes.put(rt.id, rt);
        if (role == Db.ROLE_OWNER) {
            return m("rid", s(rt.id));
        }
        List<Route> found = ownersFor(rt);
        for (Route c : found) {
            db.addMessage(c.uid, 3, "发现顺路乘客", nick(u) + "发布了" + line(rt) + "的行程，与您的行程顺路",
                    s(rt.id), s(c.id));
        }
        return m("rid", s(rt.id), "router_count", found.size());
    }

    private Object modify(Req r, int role) throws Reply {
        Db.User u = role == Db.ROLE_OWNER ? owner(r) : passenger(r);
        Route rt = own(r, u, role);
        if (status(rt) != 0 || pending(rt) != null) {
            throw new Reply(0, "行程已有订单，不能修改");
        }
        fill(r, rt, u);
        return null;
    }

    private void fill(Req r, Route rt, Db.User u) throws Reply {
        rt.sprovince = str(r.get("sprovince"));
        rt.scity = str(r.get("scity"));
        rt.sarea = str(r.get("sarea"));
        rt.spoi_title = str(r.get("spoi_title"));
        rt.spoi_address = str(r.get("spoi_address"));
        rt.stowns = str(r.get("stowns", rt.spoi_address));
        rt.eprovince = str(r.get("eprovince"));
        rt.ecity = str(r.get("ecity"));
        rt.earea = str(r.get("earea"));
        rt.epoi_title = str(r.get("epoi_title"));
        rt.epoi_address = str(r.get("epoi_address"));
        rt.etowns = str(r.get("etowns", rt.epoi_address));
        rt.slat = r.getDouble("slatitude", Double.NaN);
        rt.slng = r.getDouble("slongitude", Double.NaN);
        rt.elat = r.getDouble("elatitude", Double.NaN);
        rt.elng = r.getDouble("elongitude", Double.NaN);
        if (!point(rt.slat, rt.slng) || rt.scity.isEmpty() && rt.sprovince.isEmpty()) {
            throw new Reply(0, "请选择出发地");
        }
        if (!point(rt.elat, rt.elng) || rt.ecity.isEmpty() && rt.eprovince.isEmpty()) {
            throw new Reply(0, "请选择目的地");
        }
        long now = System.currentTimeMillis() / 1000;
        rt.stime = r.getLong("stime", 0);
        if (rt.stime < now - 600) {
            throw new Reply(0, "出发时间不能早于当前时间");
        }
        if (rt.stime > now + 90L * 86400) {
            throw new Reply(0, "出发时间不能超过90天");
        }
        rt.offset = r.get("stime_offset", "15").trim();
        if (!rt.offset.matches("0|15|30|60|120")) {
            rt.offset = "15";
        }
        try {
            BigDecimal p = new BigDecimal(r.get("price", "").trim());
            if (p.signum() < 0 || p.compareTo(new BigDecimal(10000)) > 0) {
                throw new NumberFormatException();
            }
            rt.price = p.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            throw new Reply(0, "请输入正确的价格");
        }
        rt.seats = r.getInt("seats", 0);
        if (rt.seats < 1 || rt.seats > 9) {
            throw new Reply(0, "请输入正确的座位数");
        }
        rt.telephone = r.get("telephone", "").trim();
        if (rt.telephone.isEmpty()) {
            rt.telephone = u.phone;
        }
        if (!rt.telephone.matches("1\\d{10}")) {
            throw new Reply(0, "请输入正确的手机号");
        }
        rt.remark = r.get("remark", "").trim();
        if (rt.remark.length() > 200) {
            rt.remark = rt.remark.substring(0, 200);
        }
    }

    // ---- closing and cancelling ----

    /**
     * A passenger closes an own trip (with a reservation waiting, it is withdrawn), withdraws a
     * reservation on owner trip rid, or cancels the order of the trip (reason labelid/content).
     */
    private Object passengerRemove(Req r) throws Reply {
        Db.User u = r.user();
        Route rt = route(r, "rid");
        Order o = null;
        boolean close = true;
        if (rt.uid == u.id && rt.role == Db.ROLE_PASSENGER) {
            o = latest(rt);
        } else {
            for (Order x : ordersOn(rt)) {
                if (x.puid == u.id && (x.state == REQ || x.state == ACTIVE)) {
                    o = x;
                }
            }
            if (o == null) {
                throw new Reply(0, "没有可取消的预订");
            }
            rt = routes.get(o.prid);
            close = rt.reserved;
        }
        if (o != null && o.state == ACTIVE) {
            o.state = CANCEL_P;
            reason(r, o, TripsRatings.cancelLabels(Db.ROLE_PASSENGER));
            db.addMessage(o.cuid, 4, "乘客取消订单", nick(u) + "取消了" + line(rt) + "的订单" + why(o), null, s(o.crid));
            return null;
        }
        if (rt.removed || status(rt) != 0) {
            throw new Reply(0, "该行程已结束或已关闭");
        }
        if (o != null && o.state == REQ) {
            o.state = WITHDRAWN;
            reason(r, o, TripsRatings.cancelLabels(Db.ROLE_PASSENGER));
            db.addMessage(o.cuid, 0, "乘客撤回预订", nick(u) + "撤回了" + line(rt) + "的座位预订", null, null);
        }
        rt.removed |= close;
        return null;
    }

    /** An owner closes an own trip; with passengers on board their orders are cancelled with the reason. */
    private Object ownerRemove(Req r) throws Reply {
        Db.User u = r.user();
        Route c = own(r, u, Db.ROLE_OWNER);
        if (c.removed) {
            throw new Reply(0, "该行程已关闭");
        }
        int st = status(c);
        if (st == 3 || st == 4) {
            throw new Reply(0, "该行程已完成，不能取消");
        }
        c.reasonLabel = label(TripsRatings.cancelLabels(Db.ROLE_OWNER), r.get("labelid"));
        c.reasonContent = r.get("content", "").trim();
        for (Order o : ordersOn(c)) {
            if (o.state == ACTIVE) {
                o.state = CANCEL_C;
                o.reasonLabel = c.reasonLabel;
                o.reasonContent = c.reasonContent;
                db.addMessage(o.puid, 4, "车主取消行程", "车主" + nick(u) + "取消了" + line(c) + "的行程" + why(o), null, s(o.id));
            } else if (o.state == REQ) {
                o.state = REFUSED;
                refused(o, "车主已取消该行程");
            }
        }
        c.removed = true;
        return null;
    }

    private static void reason(Req r, Order o, List<Map<String, Object>> labels) throws Reply {
        o.reasonLabel = label(labels, r.get("labelid"));
        o.reasonContent = r.get("content", "").trim();
    }

    private static String label(List<Map<String, Object>> labels, String laid) throws Reply {
        if (laid == null || laid.isEmpty()) {
            return "";
        }
        for (Map<String, Object> l : labels) {
            if (l.get("laid").equals(laid.trim())) {
                return (String) l.get("name");
            }
        }
        throw new Reply(0, "原因不存在");
    }

    private static String why(Order o) {
        String w = (o.reasonLabel + " " + o.reasonContent).trim();
        return w.isEmpty() ? "" : "，原因：" + w;
    }

    // ---- lists ----

    private Object nearby(Req r, int role) throws Reply {
        Db.User u = r.user();
        double lat = r.getDouble("user_latitude", 0), lng = r.getDouble("user_longitude", 0);
        List<Route> list = new ArrayList<>();
        for (Route rt : routes.values()) {
            if (rt.uid != u.id && rt.role == role && (role == Db.ROLE_OWNER ? bookable(rt) : takeable(rt))) {
                list.add(rt);
            }
        }
        list.sort(Comparator.comparingDouble((Route rt) -> km(lat, lng, rt.slat, rt.slng)).thenComparingLong(rt -> rt.stime));
        return Reply.page(r, beans(list), b -> b.get("rid"));
    }

    /** Popular lines: the bookable trips grouped by start and end area, most trips first; lastid is the last count shown. */
    private Object lines(Req r, int role, String countName) throws Reply {
        Db.User u = r.user();
        double lat = r.getDouble("user_latitude", 0), lng = r.getDouble("user_longitude", 0);
        Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
        Map<String, Double> near = new LinkedHashMap<>();
        for (Route rt : routes.values()) {
            if (rt.uid == u.id || rt.role != role || !(role == Db.ROLE_OWNER ? bookable(rt) : takeable(rt))) {
                continue;
            }
            String key = rt.sprovince + "|" + rt.scity + "|" + rt.sarea + "|" + rt.eprovince + "|" + rt.ecity + "|" + rt.earea;
            Map<String, Object> l = byKey.computeIfAbsent(key, k -> m("sprovince", rt.sprovince, "scity", rt.scity,
                    "sarea", rt.sarea, "eprovince", rt.eprovince, "ecity", rt.ecity, "earea", rt.earea, countName, "0"));
            l.put(countName, s(Integer.parseInt((String) l.get(countName)) + 1));
            near.merge(key, km(lat, lng, rt.slat, rt.slng), Math::min);
        }
        List<String> keys = new ArrayList<>(byKey.keySet());
        keys.sort(Comparator.comparingInt((String k) -> -Integer.parseInt((String) byKey.get(k).get(countName)))
                .thenComparingDouble(near::get));
        int below = r.get("lastid") == null ? Integer.MAX_VALUE : r.getInt("lastid", 0);
        List<Map<String, Object>> out = new ArrayList<>();
        boolean more = false;
        for (String k : keys) {
            int n = Integer.parseInt((String) byKey.get(k).get(countName));
            if (n >= below) {
                continue;
            }
            // A page never splits lines of equal count, since the next page starts below the last count.
            if (out.size() >= Reply.PAGE_SIZE && !byKey.get(k).get(countName).equals(out.get(out.size() - 1).get(countName))) {
                more = true;
                break;
            }
            out.add(byKey.get(k));
        }
        return new Reply.Page(out, more);
    }

    private Object lineRoutes(Req r, int role) throws Reply {
        Db.User u = r.user();
        List<Route> list = new ArrayList<>();
        for (Route rt : routes.values()) {
            if (rt.uid != u.id && rt.role == role && (role == Db.ROLE_OWNER ? bookable(rt) : takeable(rt))
                    && rt.sprovince.equals(r.get("sprovince", "")) && rt.scity.equals(r.get("scity", ""))
                    && rt.sarea.equals(r.get("sarea", "")) && rt.eprovince.equals(r.get("eprovince", ""))
                    && rt.ecity.equals(r.get("ecity", "")) && rt.earea.equals(r.get("earea", ""))) {
                list.add(rt);
            }
        }
        list.sort(Comparator.comparingLong(rt -> rt.stime));
        return Reply.page(r, beans(list), b -> b.get("rid"));
    }

    /** The web page a shared popular-line link opens (no sign-in): the line's open trips. */
    private Object linePage(Req r, int role) {
        List<Route> list = new ArrayList<>();
        for (Route rt : routes.values()) {
            if (rt.role == role && (role == Db.ROLE_OWNER ? bookable(rt) : takeable(rt))
                    && rt.sprovince.equals(r.get("sprovince", "")) && rt.scity.equals(r.get("scity", ""))
                    && rt.sarea.equals(r.get("sarea", "")) && rt.eprovince.equals(r.get("eprovince", ""))
                    && rt.ecity.equals(r.get("ecity", "")) && rt.earea.equals(r.get("earea", ""))) {
                list.add(rt);
            }
        }
        return page("热门线路", r.get("scity", "") + r.get("sarea", "") + " - " + r.get("ecity", "") + r.get("earea", ""), list);
    }

    /** The web page a shared trip link opens (no sign-in): the trip of that rid and role. */
    private Object tripPage(Req r, int role) {
        Route rt = routes.get(num(r.get("rid")));
        if (rt == null || rt.role != role) {
            return Reply.Raw.notFound();
        }
        return page("行程详情", rt.scity + rt.sarea + " - " + rt.ecity + rt.earea, Collections.singletonList(rt));
    }

    private Reply.Raw page(String title, String heading, List<Route> list) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h3>").append(esc(heading)).append("</h3><ul>");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Route rt : list) {
            html.append("<li>").append(f.format(new Date(rt.stime * 1000))).append(' ').append(esc(rt.spoi_title))
                    .append(" → ").append(esc(rt.epoi_title)).append(' ').append(rt.price).append("元 ")
                    .append(rt.role == Db.ROLE_OWNER ? "余" + left(rt) + "座" : rt.seats + "人").append("</li>");
        }
        return Reply.Raw.html(html.append("</ul></body></html>").toString());
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Owner trips for the caller's passenger trip: same areas, near in time, enough seats left. */
    private Object passengerMatching(Req r) throws Reply {
        Db.User u = r.user();
        Route p = own(r, u, Db.ROLE_PASSENGER);
        List<Route> found = takeable(p) || pending(p) != null ? ownersFor(p) : new ArrayList<>();
        Reply.Page page = Reply.page(r, beans(found), b -> b.get("rid"));
        return new Reply.Page(m("router_count", found.size(), "cz_lists", page.data), page.hasnext);
    }

    private Object ownerMatching(Req r) throws Reply {
        Db.User u = r.user();
        Route c = own(r, u, Db.ROLE_OWNER);
        List<Route> found = new ArrayList<>();
        if (bookable(c)) {
            for (Route p : routes.values()) {
                if (p.role == Db.ROLE_PASSENGER && p.uid != u.id && takeable(p) && p.seats <= left(c) && matches(p, c)) {
                    found.add(p);
                }
            }
            found.sort(byCloseness(c));
        }
        return Reply.page(r, beans(found), b -> b.get("rid"));
    }

    private List<Route> ownersFor(Route p) {
        List<Route> found = new ArrayList<>();
        for (Route c : routes.values()) {
            if (c.role == Db.ROLE_OWNER && c.uid != p.uid && bookable(c) && left(c) >= p.seats && matches(p, c)) {
                found.add(c);
            }
        }
        found.sort(byCloseness(p));
        return found;
    }

    private static boolean matches(Route a, Route b) {
        return samePlace(a.sprovince, a.scity, a.sarea, b.sprovince, b.scity, b.sarea)
                && samePlace(a.eprovince, a.ecity, a.earea, b.eprovince, b.ecity, b.earea)
                && Math.abs(a.stime - b.stime) <= MATCH_SLACK + 60L * (mins(a.offset) + mins(b.offset));
    }

    private static boolean samePlace(String p1, String c1, String a1, String p2, String c2, String a2) {
        boolean city = !c1.isEmpty() && !c2.isEmpty() ? c1.equals(c2) : p1.equals(p2);
        return city && (a1.isEmpty() || a2.isEmpty() || a1.equals(a2));
    }

    private static Comparator<Route> byCloseness(Route to) {
        return Comparator.comparingLong((Route x) -> Math.abs(x.stime - to.stime))
                .thenComparingDouble(x -> km(x.slat, x.slng, to.slat, to.slng));
    }

    private Object myRoutes(Req r, int role) throws Reply {
        Db.User u = r.user();
        List<Route> list = new ArrayList<>();
        for (Route rt : routes.values()) {
            if (rt.uid == u.id && rt.role == role) {
                list.add(0, rt);
            }
        }
        return Reply.page(r, beans(list), b -> b.get("rid"));
    }

    /** The caller's trips still under way in the given role: {oid, status, fid = the id the next screen opens}. */
    private Object progress(Req r) throws Reply {
        Db.User u = r.user();
        int role = r.getInt("status", u.role);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Route rt : routes.values()) {
            int st = status(rt);
            if (rt.uid != u.id || rt.role != role || st > 2 || st == 0 && (rt.removed || expired(rt))) {
                continue;
            }
            String oid = "";
            for (Order o : role == Db.ROLE_OWNER ? ordersOn(rt) : ordersOf(rt)) {
                if (o.state == ACTIVE) {
                    oid = s(o.id);
                }
            }
            out.add(m("oid", oid, "status", s(st), "fid", st == 0 || role == Db.ROLE_OWNER ? s(rt.id) : oid));
        }
        return new Reply.Page(out, false);
    }

    // ---- reservations and orders ----

    /** A passenger reserves seats on an owner trip: a trip of the passenger's own is made from it and waits for the owner. */
    private Object reserveSeat(Req r) throws Reply {
        Db.User u = passenger(r);
        Route c = route(r, "rid");
        int n = r.getInt("res_seats", 0);
        checkBookable(c, u, n);
        for (Order o : ordersOn(c)) {
            if (o.puid == u.id && (o.state == REQ || o.state == ACTIVE)) {
                throw new Reply(0, "您已预订过该行程");
            }
        }
        Route p = copyOf(c, u, Db.ROLE_PASSENGER, n);
        request(p, c, u);
        return bean(p);
    }

    /** A passenger asks for a seat on a matched owner trip with an own published trip. */
    private Object makeSeat(Req r) throws Reply {
        Db.User u = passenger(r);
        Route p = own(r, u, Db.ROLE_PASSENGER);
        String carrid = r.get("carrid", r.get("rid_car"));
        Route c = routes.get(num(carrid));
        if (c == null || c.role != Db.ROLE_OWNER) {
            throw new Reply(0, "车主行程不存在");
        }
        if (!takeable(p)) {
            throw new Reply(0, pending(p) != null ? "您已预订了一个车主行程，请等待确认" : "该行程已关闭或已有订单");
        }
        checkBookable(c, u, p.seats);
        request(p, c, u);
        return null;
    }

    private void checkBookable(Route c, Db.User u, int n) throws Reply {
        if (c.role != Db.ROLE_OWNER) {
            throw new Reply(0, "车主行程不存在");
        }
        if (c.uid == u.id) {
            throw new Reply(0, "不能预订自己的行程");
        }
        if (!bookable(c)) {
            throw new Reply(0, "该行程已关闭或已出发");
        }
        if (n < 1 || n > left(c)) {
            throw new Reply(0, "该车主只能提供" + left(c) + "个座位");
        }
    }

    private void request(Route p, Route c, Db.User u) {
        Order o = order(p, c, REQ, p.seats, c.price);
        db.addMessage(c.uid, 3, "乘客预订座位", nick(u) + "预订了您" + line(c) + "的行程" + o.seats + "个座位，请确认",
                s(p.id), s(c.id));
    }

    private Order order(Route p, Route c, int state, int seats, String price) {
        Order o = new Order();
        o.id = db.nextId();
        o.prid = p.id;
        o.crid = c.id;
        o.puid = p.uid;
        o.cuid = c.uid;
        o.seats = seats;
        o.price = price;
        o.state = state;
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return o;
    }

    /** The reservation of the caller's trip (or of the caller on an owner trip) and whether the owner took it. */
    private Object hasAccept(Req r) throws Reply {
        Db.User u = r.user();
        Route rt = route(r, "rid");
        Order o = null;
        if (rt.role == Db.ROLE_PASSENGER && rt.uid == u.id) {
            o = latest(rt);
        } else {
            for (Order x : ordersOn(rt)) {
                if (x.puid == u.id) {
                    o = x;
                }
            }
        }
        if (o == null) {
            return m("orderid", null, "oid", null, "status", "0");
        }
        Db.User c = db.userById(o.cuid);
        boolean taken = o.state == ACTIVE || o.state == FINISHED;
        return m("orderid", taken ? number(o.id, o.created) : null, "oid", s(o.id),
                "status", o.state == REQ ? "0" : taken ? "1" : "2", "nickname", nick(c), "head", str(c.avatar),
                "sex", s(c.gender), "grade", grade(c), "telephone", routes.get(o.crid).telephone, "car_num", str(c.carNumber),
                "car_auth_status", s(c.carStatus), "car_mode", str(c.carType), "id_auth_status", s(c.realNameStatus),
                "ctime", s(o.created / 1000));
    }

    /**
     * An owner takes passenger trip prid, or agrees to its reservation waiting for this owner: onto
     * the owner's trip crid if given, else onto a trip of the owner's made from the passenger's with
     * the offered seats.
     */
    private Object take(Req r, String prid, String crid, int offered) throws Reply {
        Db.User u = owner(r);
        Route p = routes.get(num(prid));
        if (p == null || p.role != Db.ROLE_PASSENGER) {
            throw new Reply(0, "乘客行程不存在");
        }
        if (p.uid == u.id) {
            throw new Reply(0, "不能接自己的行程");
        }
        Order req = pending(p);
        Route c = crid == null || crid.isEmpty() ? null : routes.get(num(crid));
        if (req != null && (c == null || c.id == req.crid) && req.cuid == u.id) {
            return accept(req, u);
        }
        if (!takeable(p)) {
            throw new Reply(0, "该行程已被接单或已关闭");
        }
        if (c == null) {
            if (offered != 0 && offered < p.seats) {
                throw new Reply(0, "该乘客需要" + p.seats + "个座位");
            }
            c = copyOf(p, u, Db.ROLE_OWNER, Math.min(9, Math.max(offered, p.seats)));
        } else if (c.uid != u.id || c.role != Db.ROLE_OWNER) {
            throw new Reply(0, "车主行程不存在");
        } else if (!bookable(c) || left(c) < p.seats) {
            throw new Reply(0, "您的行程剩余座位不足");
        }
        Order o = order(p, c, ACTIVE, p.seats, p.price);
        db.addMessage(p.uid, 4, "车主已接单", "车主" + nick(u) + "接了您" + line(p) + "的行程", null, s(o.id));
        return m("rid", s(c.id), "oid", s(o.id));
    }

    /** A trip of user u in the role made from trip src (same places, time and price) for a reservation or a take. */
    private Route copyOf(Route src, Db.User u, int role, int seats) {
        Route rt = new Route();
        rt.id = db.nextId();
        rt.uid = u.id;
        rt.role = role;
        rt.reserved = true;
        rt.seats = seats;
        rt.created = System.currentTimeMillis();
        rt.sprovince = src.sprovince;
        rt.scity = src.scity;
        rt.sarea = src.sarea;
        rt.stowns = src.stowns;
        rt.spoi_title = src.spoi_title;
        rt.spoi_address = src.spoi_address;
        rt.eprovince = src.eprovince;
        rt.ecity = src.ecity;
        rt.earea = src.earea;
        rt.etowns = src.etowns;
        rt.epoi_title = src.epoi_title;
        rt.epoi_address = src.epoi_address;
        rt.slat = src.slat;
        rt.slng = src.slng;
        rt.elat = src.elat;
        rt.elng = src.elng;
        rt.stime = src.stime;
        rt.offset = src.offset;
        rt.price = src.price;
        rt.telephone = u.phone;
        rt.remark = "";
        routes.put(rt.id, rt);
        return rt;
    }

    private Object accept(Order o, Db.User u) throws Reply {
        Route c = routes.get(o.crid), p = routes.get(o.prid);
        if (!bookable(c) || left(c) < o.seats) {
            throw new Reply(0, "您的行程剩余座位不足");
        }
        o.state = ACTIVE;
        db.addMessage(o.puid, 4, "车主已同意", "车主" + nick(u) + "同意了您" + line(p) + "的座位预订", null, s(o.id));
        return m("rid", s(c.id), "oid", s(o.id));
    }

    private Object refuse(Req r) throws Reply {
        Db.User u = owner(r);
        Route p = route(r, "rid");
        Order o = p.role == Db.ROLE_PASSENGER ? pending(p) : null;
        if (o != null && o.cuid == u.id) {
            o.state = REFUSED;
            refused(o, "车主" + nick(u) + "拒绝了您的座位预订");
        }
        return null;
    }

    /** Ends a refused reservation: a trip made only for it closes, a published one opens again. */
    private void refused(Order o, String text) {
        Route p = routes.get(o.prid);
        if (p.reserved) {
            p.removed = true;
        }
        db.addMessage(o.puid, 0, "预订未成功", text + "（" + line(p) + "）", null, null);
    }

    private Object passengerChecklist(Req r) throws Reply {
        Db.User u = r.user();
        Route c = own(r, u, Db.ROLE_OWNER);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Order o : ordersOn(c)) {
            if (o.state <= CANCEL_C) {
                out.add(m("oid", s(o.id), "status", o.state == REQ ? "0" : passengerState(o), "fid", s(o.prid),
                        "rtoken", handle(db.userById(o.puid)), "nickname", nick(db.userById(o.puid))));
            }
        }
        return new Reply.Page(out, false);
    }

    private Object passengerFinish(Req r) throws Reply {
        Db.User u = r.user();
        Order o = orders.get(num(r.get("oid")));
        if (o == null) {
            Route p = routes.get(num(r.get("rid")));
            o = p != null && p.role == Db.ROLE_PASSENGER ? latest(p) : null;
        }
        if (o == null || o.puid != u.id) {
            throw new Reply(0, "订单不存在");
        }
        if (o.state != ACTIVE) {
            throw new Reply(0, "订单不在进行中");
        }
        o.state = FINISHED;
        db.addMessage(o.cuid, 4, "乘客已确认完成", nick(u) + "确认完成了" + line(routes.get(o.prid)) + "的行程，请评价乘客",
                null, s(o.crid));
        return null;
    }

    private Object ownerFinish(Req r) throws Reply {
        Db.User u = r.user();
        Route c = own(r, u, Db.ROLE_OWNER);
        int n = 0;
        for (Order o : ordersOn(c)) {
            if (o.state == ACTIVE) {
                o.state = FINISHED;
                n++;
                db.addMessage(o.puid, 4, "行程已完成", "车主" + nick(u) + "已确认完成" + line(c) + "的行程，请评价车主",
                        null, s(o.id));
            }
        }
        if (n == 0) {
            throw new Reply(0, "没有进行中的订单");
        }
        return null;
    }

    private Object orderList(Req r, int role) throws Reply {
        Db.User u = r.user();
        List<Map<String, Object>> out = new ArrayList<>();
        if (role == Db.ROLE_PASSENGER) {
            for (Order o : orders.values()) {
                if (o.puid == u.id && o.state >= ACTIVE && o.state <= CANCEL_C) {
                    int code = o.state == ACTIVE ? 0 : o.state == FINISHED ? (o.ratedByPassenger ? 2 : 1) : 3;
                    out.add(0, listItem(routes.get(o.prid), number(o.id, o.created), s(o.id), o.created, code));
                }
            }
        } else {
            for (Route c : routes.values()) {
                if (c.uid != u.id || c.role != Db.ROLE_OWNER || people(c, true) == 0) {
                    continue;
                }
                int st = status(c);
                int code = st == 1 || st == 2 ? 0 : st == 3 ? 1 : st == 4 ? 2 : 3;
                // The owner's order is the whole trip, so "oid" carries the trip id the owner's detail asks for.
                out.add(0, listItem(c, number(c.id, c.created), s(c.id), c.created, code));
            }
        }
        return Reply.page(r, out, b -> b.get("oid"));
    }

    private Map<String, Object> listItem(Route rt, String orderid, String oid, long created, int code) {
        return m("orderid", orderid, "oid", oid, "sprovince", rt.sprovince, "scity", rt.scity, "sarea", rt.sarea,
                "spoi_title", rt.spoi_title, "eprovince", rt.eprovince, "ecity", rt.ecity, "earea", rt.earea,
                "epoi_title", rt.epoi_title, "ctime", s(created / 1000), "status", s(code));
    }

    /** The passenger's order (oid; a trip id of the caller's is taken as its latest order). */
    private Object passengerOrderDetail(Req r) throws Reply {
        Db.User u = r.user();
        Order o = orders.get(num(r.get("oid")));
        if (o == null) {
            Route p = routes.get(num(r.get("oid", r.get("rid"))));
            o = p != null && p.role == Db.ROLE_PASSENGER ? latest(p) : null;
        }
        if (o == null || o.puid != u.id) {
            throw new Reply(0, "订单不存在");
        }
        Route p = routes.get(o.prid), c = routes.get(o.crid);
        Db.User owner = db.userById(o.cuid);
        int code = o.state == REQ || o.state == ACTIVE ? 0 : o.state == CANCEL_C || o.state == REFUSED ? 1
                : o.state == FINISHED ? (o.ratedByPassenger ? 4 : 3) : 2;
        Map<String, Object> d = detail(p, code, number(o.id, o.created), o.reasonLabel, o.reasonContent);
        d.putAll(m("nickname", nick(owner), "sex", s(owner.gender), "telephone", c.telephone, "grade", grade(owner),
                "uid", s(owner.id), "caruid", s(owner.id), "car_auth_status", s(owner.carStatus),
                "id_auth_status", s(owner.realNameStatus), "head", str(owner.avatar), "car_num", str(owner.carNumber),
                "car_mode", str(owner.carType), "seats", s(o.seats), "price", o.price, "price_num", total(o),
                "remark", c.remark.isEmpty() ? p.remark : c.remark, "rtoken", handle(owner), "role", "1",
                "oid", s(o.id), "complaintstatus", o.complainedByPassenger ? "1" : "0", "user_cout", s(o.seats),
                "user_list", new ArrayList<>()));
        return d;
    }

    /** The owner's order: the trip rid with the passengers on it (user_list). */
    private Object ownerOrderDetail(Req r) throws Reply {
        Db.User u = r.user();
        Route c = own(r, u, Db.ROLE_OWNER);
        int st = status(c);
        String label = c.reasonLabel, content = c.reasonContent;
        List<Map<String, Object>> list = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        String first = "", price = c.price;
        for (Order o : ordersOn(c)) {
            if (o.state < ACTIVE || o.state > CANCEL_C) {
                continue;
            }
            Db.User p = db.userById(o.puid);
            if (o.state == ACTIVE || o.state == FINISHED) {
                sum = sum.add(new BigDecimal(total(o)));
            } else if (st == 0) {
                label = o.reasonLabel;
                content = o.reasonContent;
            }
            if (first.isEmpty()) {
                first = handle(p);
                price = o.price;
            }
            list.add(m("uid", s(p.id), "role", "0", "status", passengerState(o),
                    "complaintstatus", o.complainedByOwner ? "1" : "0", "rtoken", handle(p),
                    "telephone", routes.get(o.prid).telephone, "nickname", nick(p), "grade", grade(p), "head", str(p.avatar),
                    "sex", s(p.gender), "id_auth_status", s(p.realNameStatus), "car_auth_status", s(p.carStatus),
                    "oid", s(o.id), "star", grade(p)));
        }
        Map<String, Object> d = detail(c, st, number(c.id, c.created), label, content);
        d.putAll(m("nickname", nick(u), "sex", s(u.gender), "telephone", c.telephone, "grade", grade(u), "uid", s(u.id),
                "caruid", s(u.id), "car_auth_status", s(u.carStatus), "id_auth_status", s(u.realNameStatus),
                "head", str(u.avatar), "car_num", str(u.carNumber), "car_mode", str(u.carType), "seats", s(left(c)),
                "price", price, "price_num", sum.stripTrailingZeros().toPlainString(), "rtoken", first, "role", "0",
                "oid", "", "complaintstatus", "0", "user_cout", s(people(c, false)), "user_list", list));
        return d;
    }

    private Map<String, Object> detail(Route rt, int status, String orderid, String label, String content) {
        return m("sprovince", rt.sprovince, "scity", rt.scity, "sarea", rt.sarea, "spoi_title", rt.spoi_title,
                "eprovince", rt.eprovince, "ecity", rt.ecity, "earea", rt.earea, "epoi_title", rt.epoi_title,
                "stime", s(rt.stime), "stime_offset", rt.offset, "remark", rt.remark, "status", s(status),
                "rid", s(rt.id), "orderid", orderid, "opinion_name", label, "opinion_content", content);
    }

    // ---- states ----

    /**
     * A trip's status as the lists and details read it. Owner: 0 open, 1 passengers on board with
     * seats left, 2 full, 3 finished (passengers to rate), 4 done, 5 closed, 6 cancelled with
     * passengers. Passenger: 0 open or waiting for the owner, 1 taken, 3 finished (owner to rate),
     * 4 done, 5 closed, 6 cancelled by the passenger, 7 cancelled by the owner.
     */
    int status(Route rt) {
        if (rt.role == Db.ROLE_OWNER) {
            boolean active = false, finished = false, rated = true, cancelled = false;
            for (Order o : ordersOn(rt)) {
                active |= o.state == ACTIVE;
                cancelled |= o.state == CANCEL_C;
                if (o.state == FINISHED) {
                    finished = true;
                    rated &= o.ratedByOwner;
                }
            }
            return active ? (left(rt) > 0 ? 1 : 2) : finished ? (rated ? 4 : 3) : rt.removed ? (cancelled ? 6 : 5) : 0;
        }
        Order o = latest(rt);
        int st = o == null ? -1 : o.state;
        return st == ACTIVE ? 1 : st == FINISHED ? (o.ratedByPassenger ? 4 : 3) : st == CANCEL_P ? 6
                : st == CANCEL_C ? 7 : rt.removed ? 5 : 0;
    }

    /** A passenger's status in the owner's order: 1 cancelled, 2 on board, 3 to rate, 4 rated. */
    static String passengerState(Order o) {
        return o.state == ACTIVE ? "2" : o.state == FINISHED ? (o.ratedByOwner ? "4" : "3") : "1";
    }

    List<Order> ordersOn(Route c) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.crid == c.id) {
                out.add(o);
            }
        }
        return out;
    }

    List<Order> ordersOf(Route p) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.prid == p.id) {
                out.add(o);
            }
        }
        return out;
    }

    Order latest(Route p) {
        List<Order> all = ordersOf(p);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    Order pending(Route p) {
        Order o = latest(p);
        return o != null && o.state == REQ ? o : null;
    }

    int left(Route c) {
        return c.seats - people(c, false);
    }

    /** Seats taken on an owner trip (with cancelled orders too when all is set: orders ever made). */
    int people(Route c, boolean all) {
        int n = 0;
        for (Order o : ordersOn(c)) {
            if (o.state == ACTIVE || o.state == FINISHED || all && (o.state == CANCEL_C || o.state == CANCEL_P)) {
                n += o.seats;
            }
        }
        return n;
    }

    static boolean expired(Route rt) {
        return rt.stime + 60L * mins(rt.offset) < System.currentTimeMillis() / 1000;
    }

    /** An owner trip open for reservations. */
    boolean bookable(Route c) {
        int st = status(c);
        return c.role == Db.ROLE_OWNER && !c.removed && (st == 0 || st == 1) && !expired(c);
    }

    /** A passenger trip an owner may take. */
    boolean takeable(Route p) {
        return p.role == Db.ROLE_PASSENGER && !p.removed && status(p) == 0 && pending(p) == null && !expired(p);
    }

    // ---- views ----

    /** A trip as the app's RouteBean reads it. */
    Map<String, Object> bean(Route rt) {
        Db.User u = db.userById(rt.uid);
        boolean owner = rt.role == Db.ROLE_OWNER;
        List<String> oids = new ArrayList<>();
        for (Order o : owner ? ordersOn(rt) : ordersOf(rt)) {
            if (o.state >= ACTIVE && o.state <= CANCEL_C) {
                oids.add(s(o.id));
            }
        }
        if (!owner && oids.size() > 1) {
            oids = new ArrayList<>(oids.subList(oids.size() - 1, oids.size()));
        }
        return m("rid", s(rt.id), "role", s(rt.role), "nickname", nick(u), "sex", s(u.gender), "head", str(u.avatar),
                "id_auth_status", s(u.realNameStatus), "telephone", rt.telephone,
                "car_mode", owner ? str(u.carType) : "", "car_num", owner ? str(u.carNumber) : "",
                "car_auth_status", s(u.carStatus), "grade", grade(u), "star", grade(u), "oid", oids.isEmpty() ? null : oids,
                "slatitude", rt.slat, "slongitude", rt.slng, "elatitude", rt.elat, "elongitude", rt.elng,
                "sprovince", rt.sprovince, "scity", rt.scity, "sarea", rt.sarea, "spoi_title", rt.spoi_title,
                "spoi_address", rt.spoi_address, "eprovince", rt.eprovince, "ecity", rt.ecity, "earea", rt.earea,
                "epoi_title", rt.epoi_title, "epoi_address", rt.epoi_address, "stime", s(rt.stime),
                "stime_offset", rt.offset, "stowns", rt.stowns, "etowns", rt.etowns,
                "seats", s(owner ? left(rt) : rt.seats), "seat_count_num", s(rt.seats), "status", s(status(rt)),
                "price", rt.price, "remark", rt.remark, "puid", owner ? "" : s(u.id), "caruid", owner ? s(u.id) : "",
                "token", handle(u), "copy", !owner && pending(rt) != null ? "1" : "0");
    }

    /** A trip's detail; "copy" (its reservation waits for the owner) is told only to the trip's own passenger. */
    private Object routeDetail(Req r) throws Reply {
        Route rt = route(r, "rid");
        Map<String, Object> b = bean(rt);
        if (rt.uid != r.user().id) {
            b.put("copy", "0");
        }
        return b;
    }

    private List<Map<String, Object>> beans(List<Route> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Route rt : list) {
            out.add(bean(rt));
        }
        return out;
    }

    // ---- look-ups and checks ----

    Route route(Req r, String name) throws Reply {
        r.user();
        Route rt = routes.get(num(r.get(name)));
        if (rt == null) {
            throw new Reply(0, "行程不存在");
        }
        return rt;
    }

    private Route own(Req r, Db.User u, int role) throws Reply {
        Route rt = route(r, "rid");
        if (rt.uid != u.id || rt.role != role) {
            throw new Reply(0, "不是您的行程");
        }
        return rt;
    }

    private Db.User passenger(Req r) throws Reply {
        Db.User u = r.user();
        if (u.role == Db.ROLE_OWNER) {
            throw new Reply(0, "请先切换为乘客身份");
        }
        return u;
    }

    private Db.User owner(Req r) throws Reply {
        Db.User u = r.user();
        if (u.role != Db.ROLE_OWNER) {
            throw new Reply(0, "请先切换为车主身份");
        }
        if (db.sealedSince(u.id) > 0) {
            throw new Reply(0, "您的车主账号已被封");
        }
        if (u.carStatus != Db.AUTH_VERIFIED) {
            throw new Reply(0, "请先完成车主认证");
        }
        return u;
    }

    /** The id the app passes on for another user (rtoken): "u" + id; a user's own token is taken too. */
    static String handle(Db.User u) {
        return "u" + u.id;
    }

    Db.User byHandle(String h) throws Reply {
        Db.User u = db.userByToken(h);
        if (u == null && h != null && h.matches("u\\d{1,9}")) {
            u = db.userById(Integer.parseInt(h.substring(1)));
        }
        if (u == null) {
            throw new Reply(0, "用户不存在");
        }
        return u;
    }

    static String grade(Db.User u) {
        return String.valueOf(u.grade);
    }

    static String nick(Db.User u) {
        return str(u.nickname);
    }

    static String line(Route rt) {
        return " " + rt.scity + rt.sarea + rt.spoi_title + "→" + rt.ecity + rt.earea + rt.epoi_title + " ";
    }

    static String number(int id, long created) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(created)) + String.format("%06d", id);
    }

    static String total(Order o) {
        return new BigDecimal(o.price).multiply(new BigDecimal(o.seats)).stripTrailingZeros().toPlainString();
    }

    static int mins(String offset) {
        try {
            return Integer.parseInt(offset);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean point(double lat, double lng) {
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && !(lat == 0 && lng == 0);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String s(long v) {
        return String.valueOf(v);
    }

    static String str(String v) {
        return v == null ? "" : v;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            out.put((String) kv[i], kv[i + 1]);
        }
        return out;
    }
}
