/*
 * Latitude/longitude pair, range-checked on construction and readable as ints scaled by 10^7.
 */
package geo.map;

public class E7Point {
   public double longitude;
   public double latitude;

   public E7Point(double latitude, double longitude) {
      CoordinateValidator.validateLatitude(latitude);
      CoordinateValidator.validateLongitude(longitude);
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public int getLatitudeE7() {
      // The cast truncates toward zero, so 37.56659999 gives 375665999; even 180 scales to 1.8e9,
      // which is inside int range.
      return (int)(this.latitude * 1.0E7D);
   }

   public int getLongitudeE7() {
      return (int)(this.longitude * 1.0E7D);
   }
}
