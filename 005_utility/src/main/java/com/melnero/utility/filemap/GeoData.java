/*
 * Holds a latitude and longitude with a private copy of string attributes, and measures the
 * great-circle distance in miles to another point with the haversine formula and an earth radius
 * of 3959 miles.
 */
package com.melnero.utility.filemap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeoData implements Serializable {

  private static final long serialVersionUID = 1L;

  public final float lat;
  public final float lon;

  private final HashMap<String, String> data;

  public GeoData(float aLat, float aLon, Map<String, String> aData) {
    lat = aLat;
    lon = aLon;
    // Copying the map keeps later changes by the caller out of this object, and getKeys likewise
    // returns a copy.
    data = new HashMap<String, String>();
    data.putAll(aData);
  }

  public float getLat() {
    return lat;
  }

  public float getLon() {
    return lon;
  }

  public String getVal(String aKey) {
    return data.get(aKey);
  }

  public Set<String> getKeys() {
    Set<String> keys = new HashSet<String>();
    keys.addAll(data.keySet());
    return keys;
  }

  public int getSize() {
    return data.size();
  }

  /**
   * Returns distance in Miles.
   */
  public float getDistance(float aLat, float aLon) {
    double aLatRad = Math.toRadians(aLat);
    double latRad = Math.toRadians(lat);
    double dLat = Math.toRadians(aLat - lat);
    double dLon = Math.toRadians(aLon - lon);

    double a =
        Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(latRad) * Math.cos(aLatRad)
            * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // c is the central angle in radians. For two points one degree of latitude apart on the same
    // meridian it is about 0.01745, which gives roughly 69.1 miles.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    double R = 3959; // Radius of the earth in miles
    double d = R * c;

    return (float)d;
  }

  @Override public int hashCode() {
    // The coordinates are truncated to thousandths and XORed; for example, 1.5 and 2.25 hash as
    // 1500 ^ 2250. Equal coordinates always give equal hashes, which keeps hashCode consistent
    // with equals.
    int latInt = (int)(lat * 1000);
    int lonInt = (int)(lon * 1000);
    return latInt ^ lonInt;
  }

  @Override public boolean equals(Object aObj) {
    if (this == aObj) {
      return true;
    }

    if (aObj instanceof GeoData) {
      GeoData other = (GeoData)aObj;
      if (lat == other.lat && lon == other.lon) {
        return data.equals(other.data);
      }
    }
    return false;
  }

  @Override public String toString() {
    return lat + "," + lon + "  " + data;
  }

}
