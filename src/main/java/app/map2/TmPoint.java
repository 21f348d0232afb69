/*
 * Holds one mutable point and converts it in place between geographic degrees and transverse
 * Mercator coordinates. scaleDirect expects x as longitude and y as latitude, projects them with
 * directGeodesic, then multiplies by the scale. scaleInverse divides by the scale and runs
 * inverseGeodesic, leaving longitude in x and latitude in y. Both pass the same ellipsoid,
 * offsets, scale factor 1 and origin, so one undoes the other up to series error. Each geodesic
 * method derives its ellipsoid terms from a and f on every call.
 */
package app.map2;

// 좌표 한 점. x 는 경도 또는 동쪽 좌표, y 는 위도 또는 북쪽 좌표를 담고,
// scaleDirect/scaleInverse 로 경위도와 TM 좌표 사이를 변환한다.
public class TmPoint
{
  public double x;
  public double y;

  /**
   * Package-private, so points are built inside app.map2; each conversion overwrites x and y.
   */
  TmPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  // 경위도(도) -> 횡메르카토르 투영 좌표.
  private void directGeodesic(double a, double f, double b, double cM, double k, double lat0, double lng0) {
    double lat = y * 0.017453292519943295d;
    double lng = x * 0.017453292519943295d;
    double lat0r = lat0 * 0.017453292519943295d;
    double lng0r = 0.017453292519943295d * lng0;
    // rf accepts either the flattening or its inverse: f = 298.257 keeps rf = 298.257, and f =
    // 1/298.257 gives the same rf.
    double rf = 1.0d / (f > 1.0d ? 1.0d / f : f);
    // semiMinor = a(1 - 1/rf). e2 below is the squared-axis difference over a squared, and
    // _2nd_ecc_sq is the same difference over the minor axis squared.
    double semiMinor = (rf - 1.0d) * a / rf;
    double minorSq = semiMinor * semiMinor;
    double majorSq = a * a;
    double diffSq = majorSq - minorSq;
    double e2 = diffSq / majorSq;
    double _2nd_ecc_sq = diffSq / minorSq;
    // n is (a - minor)/(a + minor). a2 to a6 are meridian arc series coefficients in powers of n
    // and match inverseGeodesic term for term.
    double n = (a - semiMinor) / (a + semiMinor);
    double n2 = n * n;
    double n3 = n2 * n;
    double n4 = n2 * n2;
    double n5 = n3 * n2;
    double n23 = n2 - n3;
    double n45 = n4 - n5;
    double a2 = (1.0d - n + n23 * 5.0d / 4.0d + 81.0d * n45 / 64.0d) * a;
    double n34 = n3 - n4;
    double a3 = a * 3.0d * (n - n2 + 7.0d * n34 / 8.0d + 55.0d * n5 / 64.0d) / 2.0d;
    double a4 = 15.0d * a * (n23 + 3.0d * n45 / 4.0d) / 16.0d;
    double a5 = 35.0d * a * (n34 + n5 * 11.0d / 16.0d) / 48.0d;
    double a6 = 315.0d * a * n45 / 512.0d;
    double lng_dif = lng - lng0r;
    // lat_mer is the scaled arc at the origin latitude. Subtracting it and adding b makes y count
    // from lat0, plus the northing offset b.
    double lat_mer = (a2 * lat0r - Math.sin(lat0r * 2.0d) * a3 + Math.sin(lat0r * 4.0d) * a4 - Math.sin(lat0r * 6.0d) * a5
        + Math.sin(lat0r * 8.0d) * a6) * k;
    double sinlat = Math.sin(lat);
    double coslat = Math.cos(lat);
    double tan = sinlat / coslat;
    double cos2 = coslat * coslat;
    double eta = _2nd_ecc_sq * cos2;
    double l = a / Math.sqrt(1.0d - e2 * (sinlat * sinlat));
    double a22 = (a2 * lat - a3 * Math.sin(lat * 2.0d) + a4 * Math.sin(lat * 4.0d) - a5 * Math.sin(lat * 6.0d)
        + a6 * Math.sin(lat * 8.0d)) * k;
    double lSin = sinlat * l;
    double half = lSin * coslat * k / 2.0d;
    double cos3 = cos2 * coslat;
    double t2 = tan * tan;
    double t4 = t2 * t2;
    double eta2 = eta * eta;
    double eta3 = eta2 * eta;
    double eta4 = eta2 * eta2;
    double cos5 = cos2 * cos3;
    double t2x58 = 58.0d * t2;
    double cos7 = cos3 * cos3 * coslat;
    double t6 = t2 * t4;
    double dif2 = lng_dif * lng_dif;
    double dif3 = dif2 * lng_dif;
    double dif4 = dif2 * dif2;
    // y is the arc to the point plus even powers of the longitude difference up to the eighth. x
    // is cM plus odd powers up to the seventh. Both are scaled by k.
    y = a22 + half * dif2 + lSin * cos3 * k * (5.0d - t2 + 9.0d * eta + eta2 * 4.0d) / 24.0d * dif4 + dif3 * dif3 * (lSin
        * cos5 * k * (61.0d - t2x58 + t4 + 270.0d * eta - 330.0d * t2 * eta + 445.0d * eta2 + 324.0d * eta3
        - 680.0d * t2 * eta2 + 88.0d * eta4 - 600.0d * t2 * eta3 - 192.0d * t2 * eta4) / 720.0d)
        + dif4 * dif4 * (lSin * cos7 * k * (1385.0d - 3111.0d * t2 + 543.0d * t4 - t6) / 40320.0d) - lat_mer + b;
    x = cM + lng_dif * (coslat * l * k) + cos3 * l * k * (1.0d - t2 + eta) / 6.0d * dif3 + dif2 * dif3 * (cos5 * l
        * k * (5.0d - 18.0d * t2 + t4 + 14.0d * eta - t2x58 * eta + 13.0d * eta2 + 4.0d * eta3 - 64.0d * t2 * eta2
        - 25.0d * t2 * eta3) / 120.0d)
        + dif4 * dif3 * (l * cos7 * k * (61.0d - t2 * 479.0d + t4 * 179.0d - t6) / 5040.0d);
  }


  // 횡메르카토르 투영 좌표 -> 경위도(도).
  private void inverseGeodesic(double a, double f, double b, double cM, double k, double lat0, double lng0) {
    double lat0r = lat0 * 0.017453292519943295d;
    double lng0r = lng0 * 0.017453292519943295d;
    double rf = 1.0d / (f > 1.0d ? 1.0d / f : f);
    double semiMinor = (rf - 1.0d) * a / rf;
    double majorSq = a * a;
    double minorSq = semiMinor * semiMinor;
    double diffSq = majorSq - minorSq;
    double e2 = diffSq / majorSq;
    double _2nd_ecc_sq = diffSq / minorSq;
    double n = (a - semiMinor) / (a + semiMinor);
    double n2 = n * n;
    double n3 = n2 * n;
    double n4 = n2 * n2;
    double n5 = n4 * n;
    double n23 = n2 - n3;
    double n45 = n4 - n5;
    double a2 = (1.0d - n + n23 * 5.0d / 4.0d + 81.0d * n45 / 64.0d) * a;
    double n34 = n3 - n4;
    double a3 = a * 3.0d * (n - n2 + 7.0d * n34 / 8.0d + 55.0d * n5 / 64.0d) / 2.0d;
    double a4 = 15.0d * a * (n23 + n45 * 3.0d / 4.0d) / 16.0d;
    double a5 = 35.0d * a * (n34 + n5 * 11.0d / 16.0d) / 48.0d;
    double a6 = 315.0d * a * n45 / 512.0d;
    // Removes b, adds back the origin arc and divides out k, which gives the arc length of the
    // footpoint latitude.
    double m_meridian = (y + (a2 * lat0r - Math.sin(lat0r * 2.0d) * a3 + Math.sin(lat0r * 4.0d) * a4 - Math.sin(lat0r * 6.0d) * a5
        + Math.sin(lat0r * 8.0d) * a6) * k - b) / k;
    double semiLatus = a * (1.0d - e2);
    // 초기값은 적도에서의 자오선 곡률반경으로 나눈 값
    double lat = m_meridian / (semiLatus / Math.pow(Math.sqrt(1.0d - 0.0d * e2), 3.0d));
    // Five fixed corrections with no convergence test. Each adds the arc residual divided by the
    // meridian curvature radius a(1 - e2)/(1 - e2 sin^2)^1.5 at the current estimate.
    for (int i = 0; i < 5; i++) {
      lat += (m_meridian - (a2 * lat - Math.sin(lat * 2.0d) * a3 + Math.sin(lat * 4.0d) * a4 - Math.sin(lat * 6.0d) * a5
          + Math.sin(lat * 8.0d) * a6))
          / (semiLatus / Math.pow(Math.sqrt(1.0d - Math.pow(Math.sin(lat), 2.0d) * e2), 3.0d));
    }
    // mLat and l are the meridian and prime vertical curvature radii at the footpoint, and every
    // series term below uses them.
    double mLat = semiLatus / Math.pow(Math.sqrt(1.0d - Math.pow(Math.sin(lat), 2.0d) * e2), 3.0d);
    double l = a / Math.sqrt(1.0d - e2 * Math.pow(Math.sin(lat), 2.0d));
    double sinLat = Math.sin(lat);
    double cosLat = Math.cos(lat);
    double tan = sinLat / cosLat;
    double eta = _2nd_ecc_sq * (cosLat * cosLat);
    double eta2 = eta * eta;
    double eta3 = eta2 * eta;
    double eta4 = eta2 * eta2;
    double t2 = tan * tan;
    double t4 = t2 * t2;
    double k2 = k * k;
    double k4 = k2 * k2;
    double l2 = l * l;
    double l3 = l2 * l;
    double l5 = l3 * l2;
    double dx = x - cM;
    double eta2x3 = 3.0d * eta2;
    double k6 = k4 * k2;
    double t6 = t4 * t2;
    double l7 = l2 * l5;
    double dx2 = dx * dx;
    double dx4 = dx2 * dx2;
    double dx6 = dx4 * dx2;
    // x becomes longitude in degrees: lng0 plus odd powers of dx over l*cos*k, converted by
    // dividing by pi/180.
    x = (lng0r + (1.0d / (l * cosLat * k) * dx
        - dx2 * dx * ((2.0d * t2 + 1.0d + eta) / (l3 * 6.0d * cosLat * (k2 * k))) + dx4 * dx * ((6.0d * eta + 5.0d
        + 28.0d * t2 - eta2x3 + 8.0d * t2 * eta + t4 * 24.0d - eta3 * 4.0d + 4.0d * t2 * eta2 + 24.0d * t2 * eta3)
        / (l5 * 120.0d * cosLat * (k4 * k)))
        - dx6 * dx * ((t2 * 662.0d + 61.0d + t4 * 1320.0d + t6 * 720.0d) / (l7 * 5040.0d * cosLat * (k6 * k)))))
        / 0.017453292519943295d;
    // y becomes latitude in degrees: the footpoint latitude minus even powers of dx. A point with
    // x = cM therefore keeps the footpoint latitude.
    y = (lat - tan / (mLat * 2.0d * l * k2) * dx2
        + (t2 * 3.0d + 5.0d + eta - eta2 * 4.0d - 9.0d * t2 * eta) * tan / (mLat * 24.0d * l3 * k4) * dx4 - (t2
        * 90.0d + 61.0d + 46.0d * eta + 45.0d * t4 - 252.0d * t2 * eta - eta2x3 + 100.0d * eta3 - 66.0d * t2 * eta2
        - 90.0d * t4 * eta + 88.0d * eta4 + 225.0d * t4 * eta2 + 84.0d * t2 * eta3 - 192.0d * t2 * eta4) * tan
        / (mLat * 720.0d * l5 * k6) * dx6 + dx4 * dx4
        * (tan * (3633.0d * t2 + 1385.0d + 4095.0d * t4 + 1575.0d * t6) / (mLat * 40320.0d * l7 * (k4 * k4))))
        / 0.017453292519943295d;
  }

  /**
   * The inputs are divided by scale before inverting, which mirrors scaleDirect multiplying after
   * projecting. Using the same scale in both keeps them symmetric, and a scale of 0 gives Infinity
   * or NaN.
   */
  void scaleInverse(double scale) {
    x = x / scale;
    y = y / scale;
    double lat0 = 38.0d;
    // After this call x holds longitude and y holds latitude, in degrees.
    inverseGeodesic(6378137.0d, 0.0033528106647474805d, 560000.0d, 230000.0d, 1.0d, lat0, 127.0d);
  }

  void scaleDirect(double scale) {
    double lat0 = 38.0d;
    // Requires x as longitude and y as latitude in degrees. With scale 2 both projected values are
    // doubled, and scaleInverse(2) divides them back.
    directGeodesic(6378137.0d, 0.0033528106647474805d, 560000.0d, 230000.0d, 1.0d, lat0, 127.0d);
    x = x * scale;
    y = y * scale;
  }

}
