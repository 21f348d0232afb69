/*
 * Converts between longitude/latitude in degrees and TM easting/northing with closed-form series,
 * first clamping every input to a fixed box. latLngToTm works forward in one pass using
 * meridianArc. tmToLatLng finds the footpoint latitude by fixed-point iteration on the same arc
 * coefficients, then applies series corrections. Neither method keeps state, and both use the same
 * coefficient set and offsets.
 */
package app.map2;

import geo.map.DoublePoint;
import geo.map.E7Point;

// GeoConverter: 경위도 <-> TM 좌표 변환 유틸 (중앙경선 127.5도, 원점 북위 38도, 축척 0.9996,
// 가산값 동 1000000 / 북 2000000). 입력 좌표는 정해진 범위로 잘라서 쓴다.

public abstract class GeoConverter {

  private static double toRadians(double input) {
    // Multiplies by pi/180, so 180.0 gives pi.
    return input * 0.017453292519943295d;
  }

  public static DoublePoint latLngToTm(double longitude, double latitude) {
    // Longitude is clamped to 122.71..134.28 and latitude to 28.6..40.27, so longitude 140.0 is
    // treated as 134.28 and an out-of-box point lands on the edge instead of failing.
    double lngDeg = longitude < 122.71d ? 122.71d : longitude > 134.28d ? 134.28d : longitude;
    double latDeg = latitude < 28.6d ? 28.6d : latitude > 40.27d ? 40.27d : latitude;
    double lng = toRadians(lngDeg);
    double lat = toRadians(latDeg);
    double sinLat = Math.sin(lat);
    double cosLat = Math.cos(lat);
    // b is the longitude offset from the fixed central value in radians, times cos(lat). s, q and
    // r are b squared, tan(lat) and tan squared, and p is a fixed constant times cos squared; the
    // series below reuses all of them.
    double b = (lng - 2.22529479629277d) * cosLat;
    double s = b * b;
    double p = 0.0067394967754789625d * cosLat * cosLat;
    double q = Math.tan(lat);
    double r = q * q;
    double w = 6.378137E06d / Math.sqrt(1.0d - 0.006694380022900792d * sinLat * sinLat);
    // meridianArc returns the arc for a unit axis, and it is scaled by the same 6.378137E06 factor
    // that w uses.
    double meridian = meridianArc(0.9983242984445847d, 0.0025146070728448216d, 2.6390466202309022e-06d, 3.4180461367752206e-09d, lat)
        * 6.378137E06d;
    double r2 = r * r;
    // Easting is 0.9996 times its series plus 1E06. Northing subtracts a fixed arc value before
    // scaling and then adds 2E06.
    return new DoublePoint(w * 0.9996d * b * (s / 6.0d
        * (1.0d - r + p + s / 20.0d * (5.0d - 18.0d * r + r2 + 72.0d * p - 0.39089081297777983d)) + 1.0d) + 1E06d,
        (meridian - 4.207498019150322E06d + w * q * (s * (s / 24.0d * (5.0d - r + 9.0d * p + 4.0d * p * p
        + s / 30.0d * (61.0d - r * 58.0d + r2 + p * 600.0d - 2.2240339359080576d)) + 0.5d))) * 0.9996d + 2E06d);
  }

  private static double toDegrees(double d) {
    return d * 57.29577951308232d;
  }

  public static E7Point tmToLatLng(double easting_m, double northing_m) {
    // Inputs are clamped first, so easting 100000 becomes 531371.84 and every result comes from
    // inside the box.
    double easting = easting_m < 531371.84d ? 531371.84d : easting_m > 1576674.68d ? 1576674.68d : easting_m;
    double northing = northing_m < 967246.47d ? 967246.47d : northing_m > 2274021.31d ? 2274021.31d : northing_m;
    double dx = easting - 1000000.0d;
    double dy = northing - 2000000.0d;
    // footLat is the unit-axis arc target: the northing unscaled by 0.9996, with the fixed arc
    // offset that latLngToTm subtracts added back, then divided by the axis.
    double footLat = ((dy / 0.9996d) + 4207498.019150322d) / 6378137.0d;
    long iterations = 0L;
    double lat = footLat;
    // 자오선 호장 역산을 반복으로 수렴시킨다. 수렴하지 않으면 null.
    while (true) {
      // Each pass rearranges meridianArc(lat) = footLat for its c0*phi term; delta is how far this
      // pass moves lat.
      double delta = (footLat + Math.sin(lat * 2.0d) * 0.0025146070728448216d - Math.sin(lat * 4.0d) * 2.6390466202309022e-06d
          + Math.sin(lat * 6.0d) * 3.4180461367752206e-09d) / 0.9983242984445847d - lat;
      lat += delta;
      // Converged once |delta| is at most 1e-10 rad. Convergence is tested before the counter, so
      // up to seven updates run before null is returned.
      if (delta >= -1.0E-10d && delta <= 1.0E-10d) {
        double resultLng = 2.22529479629277d;
        double resultLat;
        // The series divides by cos(lat) and uses tan(lat), so only latitudes strictly inside plus
        // or minus pi/2 take it; otherwise longitude stays at the central value.
        if (lat > -1.5707963267948966d && lat < 1.5707963267948966d) {
          double sinLat = Math.sin(lat);
          double cosLat = Math.cos(lat);
          double tanLat = Math.tan(lat);
          double eta = 0.0067394967754789625d * cosLat * cosLat;
          double etaSq = eta * eta;
          double tanSq = tanLat * tanLat;
          double tanQuad = tanSq * tanSq;
          double w = 1.0d - 0.006694380022900792d * sinLat * sinLat;
          double nu = 6378137.0d / Math.sqrt(w);
          double ratio = dx / (0.9996d * nu);
          double ratioSq = ratio * ratio;
          double etaSq3 = etaSq * 3.0d;
          resultLat = lat - nu * tanLat * ratioSq / (0.9933056199770992d * nu / w) * (0.5d - ratioSq / 24.0d * (tanSq * 3.0d + 5.0d
              + 10.0d * eta - 4.0d * etaSq - 0.06065547097931066d
              - ratioSq / 30.0d * (90.0d * tanSq + 61.0d + 298.0d * eta + 45.0d * tanQuad - 1.6983531874206985d - etaSq3)));
          resultLng = 2.22529479629277d + ratio * (1.0d - ratioSq / 6.0d * (tanSq * 2.0d + 1.0d + eta
              - ratioSq / 20.0d * (5.0d - eta * 2.0d + tanSq * 28.0d - etaSq3 + 0.0539159742038317d + tanQuad * 24.0d)))
              / cosLat;
        } else {
          resultLat = Math.sin(dy) * 1.5707963267948966d;
        }
        double lngDeg = toDegrees(resultLng);
        double latDeg = toDegrees(resultLat);
        // E7Point takes latitude first, then longitude, both in degrees.
        return new E7Point(latDeg, lngDeg);
      }
      if (iterations >= 6L) {
        return null;
      }
      iterations += 1L;
    }
  }

  // 위도 phi 까지의 자오선 호장 (장반경 1 기준).
  private static double meridianArc(double c0, double c2, double c4, double c6, double phi) {
    return c0 * phi - c2 * Math.sin(2.0d * phi) + c4 * Math.sin(4.0d * phi) - c6 * Math.sin(phi * 6.0d);
  }
}
