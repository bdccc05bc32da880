// Stand-in for the app's backend server (not to be had): accounts, profiles, verification, seals, messages, saved places and web pages.
package com.mireno.pinche.stub;

import com.mireno.pinche.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Account side of the stand-in server: login by SMS code, roles, profile, verification, seal, messages, saved places, pages. */
public class Account {
    public static final String SERVICE_PHONE = "4008008888";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SPLASH = "splash.png";

    public static void register(StubServer s) {
        s.db.uploads.put(SPLASH, png(360, 640, 0x0e, 0xc5, 0x60));

        s.on(Constants.URL_GET_VCODE, r -> {
            String phone = phone(r.get("telephone"));
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            r.db().smsCodes.put(phone, code);
            // The code only goes to standard output and no SMS is sent, so whoever runs this
            // server must pass it on.
            System.out.println("SMS to " + phone + ": " + code);
            return null;
        });
        s.on(Constants.URL_CHECK_PHONE, r -> {
            String phone = phone(r.get("telephone"));
            useCode(r, phone);
            Db.User u;
            synchronized (r.db()) {
                u = r.db().userByPhone(phone);
                if (u == null) {
                    u = r.db().addUser(phone);
                    r.db().addMessage(u.id, 0, "欢迎", "欢迎使用拼车，祝您出行愉快！", null, null);
                }
                u.token = UUID.randomUUID().toString().replace("-", "");
            }
            return map("token", u.token, "role", u.role, "status", status(r.db(), u));
        });
        s.on(Constants.URL_CHANGE_PUSH_ID, r -> {
            r.user().pushId = r.get("push_id");
            return null;
        });
        s.on(Constants.URL_SET_ROLE, r -> {
            Db.User u = r.user();
            int role = r.getInt("role", Db.ROLE_NONE);
            if (role != Db.ROLE_PASSENGER && role != Db.ROLE_OWNER) {
                throw new Reply(0, "请选择身份");
            }
            if (role == Db.ROLE_OWNER && r.db().sealedSince(u.id) > 0) {
                throw new Reply(4, SERVICE_PHONE);
            }
            u.role = role;
            return null;
        });
        s.on(Constants.URL_CHANGE_ROLE, r -> {
            Db.User u = r.user();
            if (u.role != Db.ROLE_OWNER && r.db().sealedSince(u.id) > 0) {
                throw new Reply(4, SERVICE_PHONE);
            }
            u.role = u.role == Db.ROLE_OWNER ? Db.ROLE_PASSENGER : Db.ROLE_OWNER;
            return info(r, u);
        });
        s.on(Constants.URL_USER_SEAL, r -> map("status", status(r.db(), r.user())));
        s.on(Constants.URL_SPLASH_IMAGE, r -> map("img_url", r.baseUrl() + "upload/" + SPLASH,
                "img_md5", md5(r.db().uploads.get(SPLASH))));
        s.on(Constants.URL_TAKE_COUNT_OF_SPLASH_IMAGE, r -> {
            note(r, "splash_view", "img_md5");
            return null;
        });
        s.on(Constants.URL_GET_VERSION_NUMBER, r -> {
            int code = version();
            byte[] apk = apk(code);
            return map("code", code, "name", versionName(code), "apk_url", r.baseUrl() + "download/pinche-" + code + ".apk",
                    "apk_md5", md5(apk), "size", apk.length);
        });
        s.on("download/", r -> {
            String name = r.path().substring("download/".length());
            int code = version();
            return !name.equals("pinche-" + code + ".apk") ? Reply.Raw.notFound() : new Reply.Raw("application/vnd.android.package-archive", apk(code));
        });
        s.on("upload/", r -> {
            String name = r.path().substring("upload/".length());
            byte[] data = r.db().uploads.get(name);
            return data == null ? Reply.Raw.notFound() : new Reply.Raw(name.endsWith(".png") ? "image/png" : "image/jpeg", data);
        });
        byte[] icon = png(144, 144, 0x0e, 0xc5, 0x60);
        s.on(Constants.HOST + "images/icon_144.png", r -> new Reply.Raw("image/png", icon));
        s.on(Constants.URL_GET_USER_INFO, r -> info(r, r.user()));
        s.on(Constants.URL_UNREAD_MESSAGE, r -> {
            int uid = r.user().id, n = 0;
            for (Db.Message m : r.db().messages) {
                if (m.userId == uid && !m.read) {
                    n++;
                }
            }
            return map("num", String.valueOf(n));
        });
        s.on(Constants.URL_USER_EDIT, r -> {
            Db.User u = r.user();
            String name = r.get("nickname");
            if (name != null) {
                name = name.trim();
                if (name.length() > 6) {
                    throw new Reply(0, "昵称最多6个字");
                }
                u.nickname = name;
            }
            if (r.get("sex") != null) {
                u.gender = r.getInt("sex", 0) == 1 ? 1 : 0;
            }
            String age = r.get("age", "").replaceAll("\\D", "");
            if (!age.isEmpty() && age.length() < 4) {
                u.age = Integer.parseInt(age);
            }
            return info(r, u);
        });
        s.on(Constants.URL_UPLOAD_PIC, r -> {
            Db.User u = r.user();
            String url = r.upload("head");
            if (url == null) {
                throw new Reply(0, "请选择头像");
            }
            u.avatar = url;
            return map("head", url);
        });
        s.on(Constants.URL_CHANGE_PHONE, r -> {
            Db.User u = r.user();
            String target = phone(r.get("target_telephone"));
            if (r.get("telephone") != null && !r.get("telephone").equals(u.phone)) {
                throw new Reply(0, "原手机号不正确");
            }
            Db.User other = r.db().userByPhone(target);
            if (other != null && other != u) {
                throw new Reply(0, "该手机号已被注册");
            }
            useCode(r, target);
            u.phone = target;
            return null;
        });
        s.on(Constants.URL_USER_AUTHOR, r -> {
            Db.User u = r.user();
            if (u.realNameStatus == Db.AUTH_VERIFIED) {
                throw new Reply(0, "您已通过实名认证");
            }
            String name = r.get("name", "").trim(), id = r.get("id_num", "").trim().toUpperCase();
            if (name.isEmpty() || id.isEmpty()) {
                throw new Reply(0, "请填写姓名和身份证号");
            }
            u.realName = name;
            u.idCard = id;
            String pic = r.upload("pic");
            if (pic != null) {
                u.idCardPic = pic;
            }
            u.realNameStatus = name.matches("[\\u4e00-\\u9fa5·]{2,15}") && idCardValid(id) ? Db.AUTH_VERIFIED : Db.AUTH_REFUSED;
            r.db().addMessage(u.id, 0, "实名认证", u.realNameStatus == Db.AUTH_VERIFIED ? "您的实名认证已通过"
                    : "您的实名认证未通过：姓名或身份证号不正确", null, null);
            return info(r, u);
        });
        s.on(Constants.URL_CAR_OWNER_AUTH, r -> {
            Db.User u = r.user();
            if (u.carStatus == Db.AUTH_VERIFIED) {
                throw new Reply(0, "您已通过车主认证");
            }
            String brand = r.get("car_brand", "").trim(), mode = r.get("car_mode", "").trim();
            String num = r.get("car_num", "").trim().toUpperCase();
            if (brand.isEmpty() || mode.isEmpty() || num.isEmpty()) {
                throw new Reply(0, "请填写车辆品牌、型号和车牌号");
            }
            u.carBrand = brand;
            u.carType = mode;
            u.carNumber = num;
            String drive = r.upload("drivies_license"), car = r.upload("pic"), travel = r.upload("driving_license");
            u.drivePic = drive != null ? drive : u.drivePic;
            u.carPic = car != null ? car : u.carPic;
            u.travelPic = travel != null ? travel : u.travelPic;
            u.carStatus = plateValid(num) ? Db.AUTH_VERIFIED : Db.AUTH_REFUSED;
            r.db().addMessage(u.id, 0, "车主认证", u.carStatus == Db.AUTH_VERIFIED ? "您的车主认证已通过"
                    : "您的车主认证未通过：车牌号格式不正确", null, null);
            return info(r, u);
        });
        s.on(Constants.URL_EXIT_LOGIN, r -> {
            r.user().token = null;
            return null;
        });
        s.on(Constants.URL_FEEDBACK, r -> {
            if (r.get("content", "").trim().isEmpty()) {
                throw new Reply(0, "请填写反馈内容");
            }
            note(r, "feedback", "telephone", "content");
            return null;
        });
        s.on(Constants.URL_MESSAGE_LIST, r -> {
            int uid = r.user().id;
            List<Map<String, Object>> all = new ArrayList<>();
            for (Db.Message m : r.db().messages) {
                if (m.userId == uid) {
                    all.add(0, message(r, m));
                }
            }
            return Reply.page(r, all, m -> m.get("msid"));
        });
        s.on(Constants.URL_UPDATE_MESSAGE_STATUS, r -> {
            message(r).read = true;
            return null;
        });
        s.on(Constants.URL_DELETE_MESSAGE, r -> {
            r.db().messages.remove(message(r));
            return null;
        });
        s.on(Constants.URL_SEAL_COMPLAIN_DETAIL, r -> {
            Db.User u = r.user();
            long since = r.db().sealedSince(u.id);
            long left = since == 0 ? 0 : since + Db.SEAL_MILLIS - System.currentTimeMillis();
            Map<Integer, Map<String, Object>> reasons = new LinkedHashMap<>();
            Map<Integer, List<Integer>> who = new HashMap<>();
            for (Db.Complaint c : r.db().complaintsAgainst(u.id)) {
                List<Integer> from = who.computeIfAbsent(c.labelId, k -> new ArrayList<>());
                if (!from.contains(c.fromUserId)) {
                    from.add(c.fromUserId);
                }
                reasons.put(c.labelId, map("laid", String.valueOf(c.labelId), "name", c.label, "num", String.valueOf(from.size())));
            }
            return map("totle_day", String.valueOf(Db.SEAL_MILLIS / 86400000L),
                    "remainder_time", String.valueOf((left + 86399999L) / 86400000L), "list", new ArrayList<>(reasons.values()));
        });
        s.on(Constants.URL_SEAL_COMPLAIN, r -> {
            if (r.get("describe", "").trim().isEmpty()) {
                throw new Reply(0, "请填写申诉内容");
            }
            note(r, "seal_complain", "purpose", "describe", "telephone");
            return null;
        });
        s.on(Constants.URL_ADD_BEHAIVIOR, r -> map("bid", String.valueOf(note(r, "behavior", "poi_title", "poi_address", "latitude", "longitude"))));
        s.on(Constants.URL_COMMONLY_ADDRESS_LIST, r -> {
            int uid = r.user().id;
            List<Db.Address> out = new ArrayList<>();
            for (Db.Address a : r.db().addresses) {
                if (a.userId == uid) {
                    out.add(a);
                }
            }
            return new Reply.Page(out, false);
        });
        s.on(Constants.URL_ADD_COMMONLY_ADDRESS, r -> {
            Db.User u = r.user();
            Db.Address a = new Db.Address();
            a.userId = u.id;
            a.addid = String.valueOf(r.db().nextId());
            fill(r, a);
            if (!a.type.equals("0")) {
                r.db().addresses.removeIf(o -> o.userId == u.id && o.type.equals(a.type));
            }
            r.db().addresses.add(a);
            return map("addid", a.addid);
        });
        s.on(Constants.URL_UPDATE_COMMONLY_ADDRESS, r -> {
            Db.Address a = address(r);
            fill(r, a);
            return map("addid", a.addid);
        });
        s.on(Constants.URL_DELETE_COMMONLY_ADDRESS, r -> {
            r.db().addresses.remove(address(r));
            return null;
        });
        s.on(Constants.URL_ADD_COMMONLY_ROUTE, r -> {
            Db.Trip t = new Db.Trip();
            t.userId = r.user().id;
            t.type = r.get("type", "0");
            t.coid = String.valueOf(r.db().nextId());
            t.sprovince = r.get("sprovince", "");
            t.scity = r.get("scity", "");
            t.sarea = r.get("sarea", "");
            t.spoi_title = r.get("spoi_title", "");
            t.spoi_address = r.get("spoi_address", "");
            t.slatitude = r.get("slatitude", "0");
            t.slongitude = r.get("slongitude", "0");
            t.eprovince = r.get("eprovince", "");
            t.ecity = r.get("ecity", "");
            t.earea = r.get("earea", "");
            t.epoi_title = r.get("epoi_title", "");
            t.epoi_address = r.get("epoi_address", "");
            t.elatitude = r.get("elatitude", "0");
            t.elongitude = r.get("elongitude", "0");
            if (t.spoi_title.isEmpty() || t.epoi_title.isEmpty()) {
                throw new Reply(0, "请选择起点和终点");
            }
            r.db().trips.add(t);
            return t.coid;
        });
        s.on(Constants.URL_CAR_OWNER_COMMONLY_TRIP_LIST, r -> {
            Db.User u = r.user();
            String type = u.role == Db.ROLE_OWNER ? "1" : "0";
            List<Db.Trip> mine = new ArrayList<>();
            for (Db.Trip t : r.db().trips) {
                if (t.userId == u.id && t.type.equals(type)) {
                    mine.add(0, t);
                }
            }
            return Reply.page(r, mine, t -> t.coid);
        });
        s.on(Constants.HOST + "Home/Router/show", r -> {
            String type = r.get("type", "");
            if (type.equals("2")) {
                return agreement();
            }
            if (type.equals("3")) {
                return legal();
            }
            return page("拼车", "<p>上下班顺路拼车：车主发布行程，乘客预订座位，分摊出行费用。</p><p>当前版本 "
                    + versionName(version()) + "</p>");
        });
    }

    static Reply.Raw agreement() {
        return page("拼车协议", "<p>本协议是您与拼车平台之间关于使用拼车服务的约定。</p>"
                + "<p>1. 车主发布行程、乘客预订座位均应真实有效；费用由双方按行程分摊，平台不以营利为目的。</p>"
                + "<p>2. 双方应遵守交通法规，准时出发，如需取消应及时告知对方。</p>"
                + "<p>3. 被多人投诉的车主将被暂停车主身份，期间可继续以乘客身份使用。</p>");
    }

    static Reply.Raw legal() {
        return page("法律条款", "<p>1. 平台仅提供拼车信息服务，行程由车主与乘客自行约定。</p>"
                + "<p>2. 用户应保证所填身份与车辆信息真实，实名与车主认证资料仅用于审核。</p>"
                + "<p>3. 用户的手机号、位置等个人信息仅用于匹配行程与联系，不会向第三方出售。</p>");
    }

    /** The profile as the app's UserInfoBean.UserInfo reads it (all strings, none null; the token only for its owner). */
    public static Map<String, Object> info(Req r, Db.User u) {
        return map("uid", String.valueOf(u.id), "role", String.valueOf(u.role), "token", u.token != null && u.token.equals(r.get("token")) ? u.token : "",
                "telephone", u.phone, "nickname", str(u.nickname), "head", str(u.avatar), "sex", String.valueOf(u.gender),
                "age", String.valueOf(u.age), "grade", String.valueOf(u.grade),
                "frequency", String.valueOf(TripsRatings.frequency(r.db(), u, u.role)),
                "ranking", String.valueOf(TripsRatings.ranking(r.db(), u, u.role)),
                "status", String.valueOf(r.db().sealedSince(u.id) > 0 ? 1 : 0),
                "complaintstatus", r.db().complaintsAgainst(u.id).isEmpty() ? "0" : "1",
                "id_auth_status", String.valueOf(u.realNameStatus), "name", str(u.realName), "id_type", "1",
                "id_num", str(u.idCard), "id_photo", str(u.idCardPic),
                "car_auth_status", String.valueOf(u.carStatus), "car_brand", str(u.carBrand), "car_mode", str(u.carType),
                "car_num", str(u.carNumber), "car_pic", str(u.carPic), "drivies_license", str(u.drivePic),
                "driving_license", str(u.travelPic));
    }

    /** 1 = sealed owner (the app then shows the seal page), 0 = normal. */
    static int status(Db db, Db.User u) {
        return u.role == Db.ROLE_OWNER && db.sealedSince(u.id) > 0 ? 1 : 0;
    }

    /** ISO 7064 MOD 11-2 check digit of an 18-char Chinese ID number, plus a real birth date. */
    static boolean idCardValid(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            java.time.LocalDate.parse(id.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /** One province character, the issuing letter, then 5 letters/digits (6 for new-energy plates). */
    static boolean plateValid(String plate) {
        return plate.matches("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-HJ-NP-Z0-9]{5,6}");
    }

    private static String phone(String phone) throws Reply {
        if (phone == null || !phone.trim().matches("1\\d{10}")) {
            throw new Reply(0, "请输入正确的手机号");
        }
        return phone.trim();
    }

    private static void useCode(Req r, String phone) throws Reply {
        String code = r.get("code", "").trim();
        if (code.isEmpty() || !r.db().smsCodes.remove(phone, code)) {
            throw new Reply(0, "验证码错误");
        }
    }

    private static Map<String, Object> message(Req r, Db.Message m) {
        boolean route = m.type == 3;
        String fid = route ? m.routeId : m.type == 4 ? m.orderId : String.valueOf(m.id);
        return map("msid", String.valueOf(m.id), "fid", str(fid), "rid", str(m.routeId), "title", str(m.title),
                "type", String.valueOf(m.type), "carrid", route ? str(m.orderId) : "", "content", str(m.content),
                "time", String.valueOf(m.time / 1000), "webviewurl", m.type == 2 ? r.baseUrl() + "Home/Router/show" : "",
                "isread", m.read ? "1" : "0", "readed", m.read ? "1" : "0");
    }

    private static Db.Message message(Req r) throws Reply {
        int uid = r.user().id, id = r.getInt("msid", -1);
        for (Db.Message m : r.db().messages) {
            if (m.id == id && m.userId == uid) {
                return m;
            }
        }
        throw new Reply(0, "消息不存在");
    }

    private static Db.Address address(Req r) throws Reply {
        int uid = r.user().id;
        String id = r.get("addid", "");
        for (Db.Address a : r.db().addresses) {
            if (a.userId == uid && a.addid.equals(id)) {
                return a;
            }
        }
        throw new Reply(0, "地址不存在");
    }

    private static void fill(Req r, Db.Address a) throws Reply {
        a.type = String.valueOf(r.getInt("type", 0));
        a.sprovince = r.get("sprovince", "");
        a.scity = r.get("scity", "");
        a.sarea = r.get("sarea", "");
        a.poi_title = r.get("poi_title", "");
        a.poi_address = r.get("poi_address", "");
        a.latitude = r.get("latitude", "0");
        a.longitude = r.get("longitude", "0");
        if (a.poi_address.isEmpty()) {
            throw new Reply(0, "请选择地址");
        }
    }

    private static int note(Req r, String kind, String... names) throws Reply {
        Db.Note n = new Db.Note();
        n.userId = r.user().id;
        n.kind = kind;
        n.fields = new LinkedHashMap<>();
        for (String name : names) {
            n.fields.put(name, r.get(name, ""));
        }
        n.time = System.currentTimeMillis();
        r.db().notes.add(n);
        return r.db().nextId();
    }

    static int version() {
        // The offered version comes from the pinche.server.version system property, default 1, not
        // from a published release; versionName then maps code 3 to 1.2.0.
        return Integer.getInteger("pinche.server.version", 1);
    }

    static String versionName(int code) {
        return "1." + (code - 1) + ".0";
    }

    /** The package offered for download: a zip naming its version (a stand-in has no real build to ship). */
    static byte[] apk(int code) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry e = new ZipEntry("version.txt");
                e.setTime(0);
                zip.putNextEntry(e);
                zip.write(("versionCode=" + code + "\nversionName=" + versionName(code) + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour RGB PNG: signature, IHDR, one zlib IDAT of filter-0 rows, IEND. */
    static byte[] png(int w, int h, int red, int green, int blue) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) red;
                raw[i++] = (byte) green;
                raw[i++] = (byte) blue;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply.Raw page(String title, String body) {
        return Reply.Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>");
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
