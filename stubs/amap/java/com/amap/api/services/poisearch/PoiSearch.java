// Stand-in for the map SDK's class PoiSearch.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Filters local PlaceData instead of querying the map service: a leading province, city or
     * district name is cut from the keyword, name matches come before address matches, and pageNum
     * 1 with size 20 takes items 20 to 39.
     */
    public void searchPOIAsyn() {
        List<PoiItem> byName = new ArrayList<>();
        List<PoiItem> byAddress = new ArrayList<>();
        for (PlaceData.Place place : PlaceData.all()) {
            if (query.city.length() > 0 && !place.city.contains(query.city)) {
                continue;
            }
            String keyword = query.queryString;
            for (String prefix : new String[] {place.province, place.city, place.district}) {
                if (keyword.startsWith(prefix)) {
                    keyword = keyword.substring(prefix.length());
                }
            }
            if (place.name.contains(keyword)) {
                byName.add(place.toPoiItem());
            } else if (place.address.contains(keyword)) {
                byAddress.add(place.toPoiItem());
            }
        }
        byName.addAll(byAddress);
        int from = Math.min(byName.size(), query.pageNum * query.pageSize);
        final PoiResult result = new PoiResult(query,
                new ArrayList<>(byName.subList(from, Math.min(byName.size(), from + query.pageSize))));
        handler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, 0);
            }
        });
    }

    public static class Query {
        final String queryString;
        final String city;
        int pageSize = 20;
        int pageNum;

        /**
         * category is ignored here; the SDK filters by it.
         */
        public Query(String query, String category, String city) {
            this.queryString = query == null ? "" : query;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }

        public String getQueryString() {
            return queryString;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return queryString.equals(q.queryString) && city.equals(q.city) && pageSize == q.pageSize && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(queryString, city, pageSize, pageNum);
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemDetailSearched(PoiItemDetail detail, int code);
    }
}
