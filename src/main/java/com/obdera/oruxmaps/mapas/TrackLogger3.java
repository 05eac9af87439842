package com.obdera.oruxmaps.mapas;

import android.location.Location;

/**
 * The track logger, and the fixes it takes from several users.
 */
public class TrackLogger3 extends TrackLogger {

	private static TrackLogger3 instance;

	public static TrackLogger getTrackLogger() {
		if (instance == null)
			instance = new TrackLogger3();
		return instance;
	}

	/**
	 * A fix that belongs to a user.
	 */
	public static class LocationMulti extends Location {
		private String user;

		public LocationMulti(String provider) {
			super(provider);
		}

		public LocationMulti(LocationMulti l) {
			super(l);
			user = l.user;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}
	}
}
