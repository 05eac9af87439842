package com.obdera.oruxmaps.mapas;

import java.util.ArrayList;

/**
 * Heart rate samples of a track.
 */
public class HeartLogger {

	public static class HeartBeatLog {
		public ArrayList<Integer> bpm = new ArrayList<Integer>();
		/** Time of each sample, in ms. */
		public ArrayList<Long> time = new ArrayList<Long>();
	}
}
