package com.obdera.oruxmaps.geoloc;

/**
 * Turns WGS84 positions into pixels of one zoom level of a map in 256-pixel tiles, and gives each
 * tile's BBOX in the map's SRS. Spherical Mercator (zone 0): BBOX in degrees. UTM: BBOX in
 * metres, pixels of 156543.034 / 2^zoom m, origin at easting 0 and northing 10000 km.
 */
public class Translator {

	private static final double A = 6378137, F = 1 / 298.257223563, E2 = F * (2 - F), EP2 = E2 / (1 - E2), K0 = 0.9996;
	private static final double N0 = 10000000;
	private final int zona;
	private final boolean norte;
	/** Pixels of the whole world (Mercator) or metres per pixel (UTM). */
	private final double escala;

	public Translator(int zoom, int zona, boolean norte) {
		this.zona = zona;
		this.norte = norte;
		escala = zona == 0 ? 256.0 * (1 << zoom) : 2 * Math.PI * A / 256 / (1 << zoom);
	}

	public void LatLonToXY(double lat, double lon, int[] xy) {
		if (zona == 0) {
			double phi = Math.toRadians(lat);
			xy[0] = (int) ((lon + 180) / 360 * escala);
			xy[1] = (int) ((1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * escala);
			return;
		}
		double[] en = utm(lat, lon);
		xy[0] = (int) (en[0] / escala);
		xy[1] = (int) ((N0 - en[1]) / escala);
	}

	/**
	 * The tile's minx, miny, maxx, maxy.
	 */
	public double[] bbox(int tx, int ty) {
		if (zona == 0) {
			double n = escala / 256;
			return new double[] { tx / n * 360 - 180, lat(ty + 1, n), (tx + 1) / n * 360 - 180, lat(ty, n) };
		}
		double t = 256 * escala;
		return new double[] { tx * t, N0 - (ty + 1) * t, (tx + 1) * t, N0 - ty * t };
	}

	private static double lat(int ty, double n) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * ty / n))));
	}

	/**
	 * WGS84 to easting and northing in this map's zone (Snyder's series).
	 */
	private double[] utm(double lat, double lon) {
		double phi = Math.toRadians(lat);
		double s = Math.sin(phi), c = Math.cos(phi), t = Math.tan(phi) * Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * s * s), cc = EP2 * c * c;
		double a = c * Math.toRadians(lon - (zona * 6 - 183));
		double e4 = E2 * E2, e6 = e4 * E2;
		double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi) - 35 * e6 / 3072 * Math.sin(6 * phi));
		double x = K0 * n * (a + (1 - t + cc) * a * a * a / 6 + (5 - 18 * t + t * t + 72 * cc - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double y = K0 * (m + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * cc + 4 * cc * cc) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * cc - 330 * EP2) * Math.pow(a, 6) / 720));
		return new double[] { x, norte ? y : y + N0 };
	}
}
