/*
 * Computes a request signature and writes it back into the same RequestParams under "sign",
 * through one shared instance. makeSign drops any earlier sign and can add a seconds timestamp. It
 * then copies both of the params' private maps into one key-sorted map by reflection, joins them,
 * appends the secret and hashes the result.
 */
package com.mireno.android.util;

import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request in place: sign = md5hex("k1=v1&k2=v2..." over the text params sorted by key,
 * "timestamp" included, followed by the secret).
 */
public class TXSignUtil {

    private static TXSignUtil instance;

    public static synchronized TXSignUtil getInstance() {
        if (instance == null) {
            instance = new TXSignUtil();
        }
        return instance;
    }

    private TXSignUtil() {
    }

    /**
     * Returns null and changes nothing when params is null. Example: params b=2 and a=1 with
     * secret "k" give the string "a=1&b=2k", whose MD5 becomes the sign. A null secret adds
     * nothing.
     */
    public String makeSign(String url, String method, RequestParams params, String secret, boolean withTimestamp) {
        if (params == null) {
            return null;
        }
        params.remove("sign");
        if (withTimestamp) {
            params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        readParams(params, "urlParams", sorted);
        // Read second, so when a key is in both maps this map's value wins in the TreeMap.
        readParams(params, "urlParamsWithObjects", sorted);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(secret == null ? "" : secret);
        String sign = TXMd5Util.getMD5(sb.toString());
        params.put("sign", sign);
        return sign;
    }

    private static void readParams(RequestParams params, String fieldName, Map<String, String> out) {
        try {
            Field field = RequestParams.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) field.get(params)).entrySet()) {
                // Keys and values go through String.valueOf, so a null value is signed as the text
                // "null".
                out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } catch (Exception e) {
            TXDebug.o(e, "cannot read " + fieldName);
        }
    }
}
