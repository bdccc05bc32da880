/*
 * Formats a route distance given in metres and a duration given in seconds as short Chinese texts.
 */
package com.mireno.pinche.util;

import java.text.DecimalFormat;

/**
 * Distance and duration texts for a driving route.
 */
public class AMapUtil {

    /**
     * Metres below 1000 stay metres; longer distances become kilometres with one decimal.
     */
    public static String getFriendlyLength(int m) {
        if (m < 1000) {
            return m + "米";
        }
        // For example, 1500 gives "1.5公里" and 2000 gives "2公里", because the "0.#" pattern drops a
        // zero decimal.
        return new DecimalFormat("0.#").format(m / 1000.0) + "公里";
    }

    public static String getFriendlyTime(int second) {
        // The test is strictly greater, so 3600 reads "60分钟". 3725 reads "1小时2分钟", and the
        // leftover seconds are dropped.
        if (second > 3600) {
            return (second / 3600) + "小时" + (second % 3600 / 60) + "分钟";
        } else if (second >= 60) {
            return (second / 60) + "分钟";
        }
        return second + "秒";
    }
}
