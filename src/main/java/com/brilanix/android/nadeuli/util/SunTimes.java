package com.brilanix.android.nadeuli.util;

import java.util.Date;

/**
 * Sunrise and sunset for one place and day (NOAA solar position formulas, accurate to about a
 * minute). The day is the calendar day of the given date in the time zone tzHours east of UTC.
 * The rise or set is null when the sun stays above or below the horizon all day.
 */
public class SunTimes {
    private static final long DAY_MS = 86400000L;
    private final Date rise;
    private final Date set;

    public SunTimes(double lat, double lon, Date date, double tzHours) {
        long tzMs = (long) (tzHours * 3600000);
        long day = Math.floorDiv(date.getTime() + tzMs, DAY_MS);
        // Julian day at local noon of that day
        double jd = day + 2440588.0 - tzHours / 24.0;
        double t = (jd - 2451545.0) / 36525.0;
        double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
        double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double c = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lambda = Math.toRadians(Math.toDegrees(l0) + c - 0.00569 - 0.00478 * Math.sin(omega));
        double eps0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
        double eps = Math.toRadians(eps0 + 0.00256 * Math.cos(omega));
        double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));
        double y = Math.pow(Math.tan(eps / 2), 2);
        double eqTime = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m)
                + 4 * e * y * Math.sin(m) * Math.cos(2 * l0) - 0.5 * y * y * Math.sin(4 * l0)
                - 1.25 * e * e * Math.sin(2 * m));
        double phi = Math.toRadians(lat);
        // hour angle of the sun's upper limb at the horizon, refraction included (90.833 deg)
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl))
                - Math.tan(phi) * Math.tan(decl);
        if (cosH < -1 || cosH > 1) {
            rise = null;
            set = null;
            return;
        }
        double h = Math.toDegrees(Math.acos(cosH));
        // minutes after 00:00 UTC of that calendar day
        double noon = 720 - 4 * lon - eqTime;
        long base = day * DAY_MS;
        rise = new Date(base + Math.round((noon - 4 * h) * 60000));
        set = new Date(base + Math.round((noon + 4 * h) * 60000));
    }

    public Date getRise() {
        return rise;
    }

    public Date getSet() {
        return set;
    }
}
