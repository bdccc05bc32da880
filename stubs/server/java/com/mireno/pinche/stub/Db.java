// Stand-in for the app's backend server (not to be had): all its state.
package com.mireno.pinche.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** All of the stand-in server's state, in memory. */
public class Db {
    public static final int ROLE_NONE = -1, ROLE_PASSENGER = 0, ROLE_OWNER = 1;
    public static final int AUTH_NONE = 0, AUTH_PENDING = 1, AUTH_VERIFIED = 2, AUTH_REFUSED = -1;
    public static final int SEAL_COMPLAINTS = 3;
    public static final long SEAL_MILLIS = 7L * 24 * 3600 * 1000;

    public static class User {
        public int id;
        public String phone, token, nickname, avatar, pushId;
        public int role = ROLE_NONE;
        public int gender, age;
        public String realName, idCard, idCardPic;
        public int realNameStatus;
        public String carBrand, carType, carNumber, drivePic, carPic, travelPic;
        public int carStatus;
        public float grade;
        public int commentCount;
        public long created;
    }

    public static class Complaint {
        public int id, fromUserId, toUserId, orderId, labelId;
        public String label, content;
        public long time;
    }

    public static class Message {
        public int id, userId, type;
        public String title, content, routeId, orderId;
        public long time;
        public boolean read;
    }

    /** A saved address, as the app's model.CommonlyAddress. */
    public static class Address {
        transient int userId;
        public String addid, sprovince, scity, sarea, poi_title, poi_address, latitude, longitude, type;
    }

    /** A saved trip, as the app's model.CommonlyRouteBean.CommonlyTrip. */
    public static class Trip {
        transient int userId;
        transient String type;
        public String coid, sprovince, scity, sarea, spoi_title, spoi_address, slatitude, slongitude,
                eprovince, ecity, earea, epoi_title, epoi_address, elatitude, elongitude;
    }

    /** Feedback, seal appeals, splash views, recorded behaviours: kept as sent. */
    public static class Note {
        public int userId;
        public String kind;
        public Map<String, String> fields;
        public long time;
    }

    public final Map<Integer, User> users = new ConcurrentSkipListMap<>();
    public final List<Complaint> complaints = new CopyOnWriteArrayList<>();
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    public final List<Address> addresses = new CopyOnWriteArrayList<>();
    public final List<Trip> trips = new CopyOnWriteArrayList<>();
    public final List<Note> notes = new CopyOnWriteArrayList<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private int lastId;

    public synchronized int nextId() {
        return ++lastId;
    }

    public User userById(int id) {
        return users.get(id);
    }

    public User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User addUser(String phone) {
        User u = new User();
        u.id = nextId();
        u.phone = phone;
        u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.created = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    /**
     * A message-centre entry (types as MessagesListActivity reads them: 0 system, 1 new version,
     * 2 web notice, 3 route -> RouteDetail with fid = routeId and carrid = orderId (the owner's
     * route id), 4 order -> OrderDetail with fid = orderId).
     */
    public void addMessage(int userId, int type, String title, String content, String routeId, String orderId) {
        Message m = new Message();
        m.id = nextId();
        m.userId = userId;
        m.type = type;
        m.title = title;
        m.content = content;
        m.routeId = routeId;
        m.orderId = orderId;
        m.time = System.currentTimeMillis();
        messages.add(m);
    }

    /** Complaints against the user, oldest first. */
    public List<Complaint> complaintsAgainst(int userId) {
        List<Complaint> out = new ArrayList<>();
        for (Complaint c : complaints) {
            if (c.toUserId == userId) {
                out.add(c);
            }
        }
        out.sort((a, b) -> Long.compare(a.time, b.time));
        return out;
    }

    /**
     * When the user's seal started, or 0 if not sealed now: every SEAL_COMPLAINTS complaints
     * (counted after the previous seal began) seal the user for SEAL_MILLIS.
     */
    public long sealedSince(int userId) {
        long since = 0;
        int count = 0;
        for (Complaint c : complaintsAgainst(userId)) {
            if (since > 0 && c.time < since + SEAL_MILLIS) {
                continue;
            }
            if (++count >= SEAL_COMPLAINTS) {
                since = c.time;
                count = 0;
            }
        }
        return since > 0 && System.currentTimeMillis() < since + SEAL_MILLIS ? since : 0;
    }

    /** Stores an upload and returns its name (served at upload/<name>). */
    public String putUpload(byte[] data, String fileName) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0
                ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String name = nextId() + ext.replaceAll("[^.a-z0-9]", "");
        uploads.put(name, data);
        return name;
    }
}
