// Stand-in helper for the map SDK's place data: the list in amap/places.tsv used by search, geocoding and location.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceData {
    private static List<Place> places;

    public static final class Place {
        public final String name, address, province, city, district;
        public final LatLonPoint point;

        Place(String[] f) {
            name = f[0];
            address = f[1];
            province = f[2];
            city = f[3];
            district = f[4];
            point = new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
        }

        public String formatAddress() {
            return (city.equals(province) ? province : province + city) + district + address;
        }

        public PoiItem toPoiItem() {
            return new PoiItem(point, name, address);
        }
    }

    private PlaceData() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = PlaceData.class.getClassLoader().getResourceAsStream("amap/places.tsv")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    if (f.length == 7) {
                        list.add(new Place(f));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("amap/places.tsv not readable", e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Places within radius metres of p, nearest first, but at least the nearest min places. */
    public static List<Place> nearest(final LatLonPoint p, double radius, int min) {
        List<Place> sorted = new ArrayList<>(all());
        sorted.sort(Comparator.comparingDouble(place -> distance(p, place.point)));
        int n = 0;
        while (n < sorted.size() && (n < min || distance(p, sorted.get(n).point) <= radius)) {
            n++;
        }
        return new ArrayList<>(sorted.subList(0, n));
    }
}
