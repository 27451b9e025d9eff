/*
 * Converts two points, each given as longitude and latitude in degrees times 1e6, into the
 * great-circle distance between them in whole meters.
 */
package ru.mw.maps;

public class MapHelper 
{
	private static final int SPHERE_RADIUS = 6367000;
	private static final double DEG_RAD = 0.017453293;
	
	public static long getMetersFromDegrees(
			int minLng, 
			int minLat, 
			int maxLng, 
			int maxLat)
	{
		// E6 input is scaled to degrees and then to radians; for example, 55,750,000 becomes 55.75
		// degrees.
		double lng1 = 
				(minLng / 1000000.0) * DEG_RAD;
		double lat1 = 
				(minLat / 1000000.0) * DEG_RAD;
		double lng2 = 
				(maxLng / 1000000.0) * DEG_RAD; 
		double lat2 = 
				(maxLat / 1000000.0) * DEG_RAD;
		double dLng = lng2 - lng1;
		double dLat = lat2 - lat1;
		
		// Haversine formula on a sphere with a radius of 6,367,000 m.
		double a = 
			Math.pow(Math.sin(dLat/2), 2) + 
				Math.cos(lat1) * 
				Math.cos(lat2) * 
				Math.pow(Math.sin(dLng/2), 2);
		double c = 
			2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = SPHERE_RADIUS * c;
		
		return Math.round(d);
	}
}
