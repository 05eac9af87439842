// Stand-in for the XYSeries of the AChartEngine charting library, which no package registry
// serves: holds a titled series of (x, y) points and the y scale (0 left, 1 right) it is drawn on.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYSeries implements Serializable {
	private final String title;
	private final int scaleNumber;
	private final ArrayList<double[]> puntos = new ArrayList<double[]>();

	public XYSeries(String title, int scaleNumber) {
		this.title = title;
		this.scaleNumber = scaleNumber;
	}

	public void add(double x, double y) {
		puntos.add(new double[] { x, y });
	}

	public String getTitle() {
		return title;
	}

	public int getScaleNumber() {
		return scaleNumber;
	}

	public int getItemCount() {
		return puntos.size();
	}

	public double getX(int i) {
		return puntos.get(i)[0];
	}

	public double getY(int i) {
		return puntos.get(i)[1];
	}
}
