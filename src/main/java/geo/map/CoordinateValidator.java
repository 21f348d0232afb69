/*
 * Static range checks that throw IllegalArgumentException for NaN, for latitudes outside -90 to 90
 * and for longitudes outside -180 to 180, with the bounds themselves allowed.
 */
package geo.map;

public abstract class CoordinateValidator {
   public static void validateLatitude(double latitude) {
      if (!Double.isNaN(latitude) && !(latitude < -90.0D) && !(latitude > 90.0D)) {
      } else {
         throw new IllegalArgumentException("invalid latitude: " + latitude);
      }
   }

   public static void validateLongitude(double longitude) {
      if (!Double.isNaN(longitude) && !(longitude < -180.0D) && !(longitude > 180.0D)) {
      } else {
         throw new IllegalArgumentException("invalid longitude: " + longitude);
      }
   }
}
