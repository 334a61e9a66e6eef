/*
 * Returns the distance in metres between two points given as latitude and longitude in degrees, on
 * an ellipsoid scaled by the WGS84 polar radius. It works from reduced latitudes and series
 * corrections in one pass, with no iteration.
 */
package com.welnoza.qrhunter.utils;

public class CalcDistance {
	public double distance(double latitude_1,double longitude_1,double latitude_2,double longitude_2) {
		
		double PI = Math.PI, radlat1, radlat2, radlon1, radlon2;
		
		// Only exactly equal coordinates return early; points that differ even slightly go through
		// the full formula.
		if (latitude_1 == latitude_2 && longitude_1 == longitude_2) {
			return 0;
		}

		// Converts degrees to radians, e.g. 90 becomes π/2.
		radlat1 = PI * latitude_1 / 180;
		radlat2 = PI * latitude_2 / 180;
		radlon1 = PI * longitude_1 / 180;
		radlon2 = PI * longitude_2 / 180;

		double rad_AB = radlon2 - radlon1;

		// reduced latitudes, using (1 - flattening) of the WGS84 ellipsoid
		double tanU1 = 0.9966471893 * Math.tan(radlat1);

		double U1 = Math.atan(tanU1);

		double tanU2 = 0.9966471893 * Math.tan(radlat2);

		double U2 = Math.atan(tanU2);

		// sin2 + s1*s1 is the squared sine of the angular distance, and its square root is reused
		// several times below.
		double sin2 = Math.sin(rad_AB) * Math.cos(U2) * Math.cos(U2)
				* Math.sin(rad_AB);

		double s1 = Math.cos(U1) * Math.sin(U2) - Math.sin(U1) * Math.cos(U2)
				* Math.cos(rad_AB);
		// cosine of the angular distance
		double cosB1 = Math.sin(U1) * Math.sin(U2) + Math.cos(rad_AB)
				* (Math.cos(U1) * Math.cos(U2));
		// sine of the azimuth at the equator
		double sina = 0;

		if (sin2 + s1 * s1 == 0) {
			sina = 0;
		} else {
			sina = Math.cos(U1) * Math.cos(U2) * Math.sin(rad_AB)
					/ Math.sqrt(sin2 + s1 * s1);
		}
		// cosa*cosa
		double Da = Math.cos(Math.asin(sina)) * Math.cos(Math.asin(sina));
		// cosine of twice the angular distance to the midpoint
		double coB1Da = 0;
		if (Da == 0) {
			coB1Da = 0;
		} else {
			coB1Da = cosB1 - 2 * Math.sin(U1) * Math.sin(U2)
					/ (Math.cos(Math.asin(sina)) * Math.cos(Math.asin(sina)));
		}
		// cos²a * (a² - b²) / b²
		double sqrfind = Math.cos(Math.asin(sina)) * Math.cos(Math.asin(sina))
				* 2.723316074331797E11 / 4.040829998333582E13;

		// sqrcdcd first holds a series coefficient and is then overwritten with the angular
		// correction that the final step subtracts.
		double sqrcdcd = sqrfind / 1024
				* (256 + sqrfind * (-128 + (74 - 47 * sqrfind) * sqrfind));
	 			sqrcdcd = sqrcdcd * Math.sqrt(sin2 + s1 * s1)
				* (coB1Da + sqrcdcd / 4
						* (cosB1 * (-1 + 2 * coB1Da * coB1Da) - sqrcdcd / 6
								* coB1Da * (-3 + 4 * (sin2 + s1 * s1)) * (-3 + 4 * coB1Da
								* coB1Da)));
		double sinre4 = sqrfind / 16384
				* (4096 + sqrfind * (-768 + (320 - 175 * sqrfind) * sqrfind));

		// atan2 gives the angular distance in [0, π]. After subtracting the correction, it is
		// scaled by the polar radius and by the second series coefficient, sinre4.
		double changfinal = 6356752.31414091 * (1 + sinre4)
				* (Math.atan2(Math.sqrt(sin2 + s1 * s1), cosB1) - sqrcdcd);

		return changfinal;
	}

}
