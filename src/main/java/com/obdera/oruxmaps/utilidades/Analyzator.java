package com.obdera.oruxmaps.utilidades;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import java.util.ArrayList;

/**
 * Splits and graph series of track segments, and their drawing.
 */
public class Analyzator {

	private static final int[] COLORES = { Color.BLUE, Color.RED, Color.rgb(0, 150, 0), Color.MAGENTA };

	/**
	 * A series: x is metres (modo 0) or ms (modo 1) from the segment's start.
	 */
	public static class Wrapper {
		public float[] x;
		public float[] y;
		public float maxVal = -Float.MAX_VALUE;
		public float minVal = Float.MAX_VALUE;

		private void pon(ArrayList<float[]> pts) {
			x = new float[pts.size()];
			y = new float[pts.size()];
			for (int i = 0; i < x.length; i++) {
				x[i] = pts.get(i)[0];
				y[i] = pts.get(i)[1];
				maxVal = Math.max(maxVal, y[i]);
				minVal = Math.min(minVal, y[i]);
			}
		}
	}

	/**
	 * Writes the x axis labels of the graphs.
	 */
	public static class Formatter {
		public String formatea(float val) {
			return StringUtilities.df1.format(val);
		}
	}

	/**
	 * The segment cut every tramo metres: each row holds the distance (m), the time from the
	 * segment's start at its end (ms), its duration (ms), its top speed (m/s), and its climb and
	 * descent (m). The last row holds what is left.
	 */
	public static ArrayList<double[]> analizaTramos(Track.TrackSeg seg, double tramo) {
		ArrayList<double[]> res = new ArrayList<double[]>();
		double[] fila = new double[6];
		double tiempo = 0;
		float[] d = new float[1];
		for (int i = 1; i < seg.trackPoints.size(); i++) {
			PuntoTrack a = seg.trackPoints.get(i - 1);
			PuntoTrack b = seg.trackPoints.get(i);
			Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, d);
			double len = d[0];
			long dt = b.time - a.time;
			double v = dt > 0 ? len * 1000.0 / dt : 0;
			double ini = 0;
			// A leg that crosses the end of a split is shared between them in proportion.
			while (fila[0] + len - ini >= tramo) {
				double fin = ini + tramo - fila[0];
				tiempo += suma(fila, len, ini, fin, dt, b.alt - a.alt, v);
				fila[1] = tiempo;
				res.add(fila);
				fila = new double[6];
				ini = fin;
			}
			tiempo += suma(fila, len, ini, len, dt, b.alt - a.alt, v);
		}
		if (fila[0] > 0) {
			fila[1] = tiempo;
			res.add(fila);
		}
		return res;
	}

	private static double suma(double[] fila, double len, double ini, double fin, long dt, float dAlt, double v) {
		double f = len > 0 ? (fin - ini) / len : 1;
		fila[0] += fin - ini;
		fila[2] += dt * f;
		fila[3] = Math.max(fila[3], v);
		if (dAlt > 0)
			fila[4] += dAlt * f;
		else
			fila[5] -= dAlt * f;
		return dt * f;
	}

	/**
	 * Altitude (m) of each point; wp is filled when given.
	 */
	public static Wrapper calculaAltGraph(ArrayList<PuntoTrack> pts, Wrapper wp, int modo) {
		if (wp == null)
			wp = new Wrapper();
		ArrayList<float[]> res = new ArrayList<float[]>();
		float[] d = new float[1];
		float x = 0;
		for (int i = 0; i < pts.size(); i++) {
			PuntoTrack p = pts.get(i);
			if (i > 0) {
				Location.distanceBetween(pts.get(i - 1).lat, pts.get(i - 1).lon, p.lat, p.lon, d);
				x = modo == 0 ? x + d[0] : p.time - pts.get(0).time;
			}
			res.add(new float[] { x, p.alt });
		}
		wp.pon(res);
		return wp;
	}

	/**
	 * Speed (m/s) over each stretch of at least intervalo metres.
	 */
	public static Wrapper calculaVelosGraph(ArrayList<PuntoTrack> pts, int modo, float intervalo) {
		return tramos(pts, modo, intervalo, true);
	}

	/**
	 * Slope (climb / distance) over each stretch of at least intervalo metres.
	 */
	public static Wrapper calculaInclGraph(ArrayList<PuntoTrack> pts, int modo, float intervalo) {
		return tramos(pts, modo, intervalo, false);
	}

	private static Wrapper tramos(ArrayList<PuntoTrack> pts, int modo, float intervalo, boolean velo) {
		ArrayList<float[]> res = new ArrayList<float[]>();
		float[] d = new float[1];
		float dist = 0;
		float tramo = 0;
		PuntoTrack ini = pts.size() > 0 ? pts.get(0) : null;
		for (int i = 1; i < pts.size(); i++) {
			PuntoTrack p = pts.get(i);
			Location.distanceBetween(pts.get(i - 1).lat, pts.get(i - 1).lon, p.lat, p.lon, d);
			dist += d[0];
			tramo += d[0];
			if (tramo >= intervalo) {
				float y = velo ? (p.time > ini.time ? tramo * 1000f / (p.time - ini.time) : 0) : (p.alt - ini.alt) / tramo;
				res.add(new float[] { modo == 0 ? dist : p.time - pts.get(0).time, y });
				tramo = 0;
				ini = p;
			}
		}
		Wrapper wp = new Wrapper();
		wp.pon(res);
		return wp;
	}

	/**
	 * The heart samples from index desde on that fall between from and to (ms); x is ms from
	 * from.
	 */
	public static Wrapper calculaBpmGraph(HeartLogger.HeartBeatLog hb, int desde, long from, long to) {
		ArrayList<float[]> res = new ArrayList<float[]>();
		for (int i = desde; i < hb.bpm.size(); i++) {
			long t = hb.time.get(i);
			if (t >= from && t <= to)
				res.add(new float[] { t - from, hb.bpm.get(i) });
		}
		Wrapper wp = new Wrapper();
		wp.pon(res);
		return wp;
	}

	/**
	 * Draws a series (segments laid end to end) into bm, made ancho x alto with its axes when
	 * null, in the colour of slot pos (or color when not -1), with its title, units and range in
	 * that slot above the graph.
	 */
	public static Bitmap graficaAlt(Bitmap bm, float dips, String titulo, String unitsY, float coefY, String titleX, String unitsX, float coefX, Formatter form, int pos, ArrayList<float[]> xx,
			ArrayList<float[]> yy, int ancho, int alto, float maxVal, float minVal, int color) {
		AppStatus st = AppStatus.getInstance();
		float m = 40 * dips;
		float total = 0;
		for (float[] x : xx)
			if (x.length > 0)
				total += x[x.length - 1];
		if (total <= 0)
			total = 1;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(10 * dips);
		Canvas c;
		if (bm == null) {
			bm = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
			c = new Canvas(bm);
			c.drawColor(st.graphBGColor);
			p.setColor(st.letterGraphColor);
			c.drawLine(m, alto - m, ancho - m, alto - m, p);
			c.drawLine(m, m, m, alto - m, p);
			for (int i = 0; i <= 4; i++)
				c.drawText(form.formatea(total * coefX * i / 4), m + (ancho - 2 * m) * i / 4, alto - m + 14 * dips, p);
			c.drawText(titleX + (unitsX.trim().length() > 0 ? " (" + unitsX.trim() + ")" : ""), ancho / 2f, alto - 4 * dips, p);
		} else {
			c = new Canvas(bm);
		}
		if (maxVal <= minVal)
			maxVal = minVal + 1;
		p.setColor(color != -1 ? color : COLORES[pos % COLORES.length]);
		p.setStrokeWidth(2 * dips);
		float w = ancho - 2 * m, h = alto - 2 * m, sum = 0;
		for (int l = 0; l < xx.size(); l++) {
			float[] x = xx.get(l), y = yy.get(l);
			for (int k = 1; k < x.length; k++)
				c.drawLine(m + (sum + x[k - 1]) / total * w, alto - m - (y[k - 1] - minVal) / (maxVal - minVal) * h, m + (sum + x[k]) / total * w, alto - m - (y[k] - minVal) / (maxVal - minVal) * h, p);
			if (x.length > 0)
				sum += x[x.length - 1];
		}
		c.drawText(titulo + " (" + unitsY.trim() + ") " + StringUtilities.df1.format(minVal * coefY) + " - " + StringUtilities.df1.format(maxVal * coefY), m + pos * w / 4, m - 6 * dips, p);
		return bm;
	}
}
