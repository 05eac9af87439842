/*
 * Exercises the track statistics screen under Robolectric on a two-segment track built in code.
 * The track's points lie on the equator, with longitudes standing for metres and times set in
 * whole minutes after T0; the track is stored with guardaTrackLogDB and its id reaches
 * ActivityStats through the "track" extra. The tests read the shown labels and drive the segment
 * menu, the splits table, the chart check boxes and the export menu, then call the Analyzator
 * calculations directly on the same points. Every expected figure is worked out from the
 * distances, altitudes and minutes in track(), so changing that data means recomputing them. After
 * each UI action the main looper is idled, so posted work has run before anything is asserted.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger3;
import com.obdera.oruxmaps.utilidades.Analyzator;

import org.achartengine.GraphicalActivity;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ActivityStatsTest {

	/** Degrees of longitude per metre along the equator. */
	private static final double G = 180 / Math.PI / 6378137;
	/**
	 * Base time in milliseconds; every point is stamped at this plus whole minutes, so an expected
	 * time such as T0 + 1200000 means 20 minutes in.
	 */
	private static final long T0 = 1714557600000L;

	/**
	 * Segment 1: 1500 m climbing 100->250 m in 10 min, then 1000 m down to 200 m in 10 min.
	 * Segment 2: 1000 m climbing 200->300 m in 10 min.
	 */
	private static Track track() {
		Track t = new Track();
		t.nombre = "Stats";
		t.fechaInicio = new Date(T0);
		Track.TrackSeg s = t.anyadeSegmento();
		pt(s, 0, 100, 0);
		pt(s, 1500, 250, 10);
		pt(s, 2500, 200, 20);
		// The second segment starts 500 m past the end of the first, but that gap belongs to no
		// segment: totals are 2500 + 1000 = 3500 m over 20 + 10 = 30 minutes, the "3.5 km (00:30)"
		// expected for the whole track.
		s = t.anyadeSegmento();
		pt(s, 3000, 200, 30);
		pt(s, 4000, 300, 40);
		return t;
	}

	/**
	 * Puts the point at latitude 0 and longitude m * G, so distances along the equator come out as
	 * m metres, stamped min minutes after T0.
	 */
	private static void pt(Track.TrackSeg s, double m, float alt, int min) {
		s.trackPoints.add(new PuntoTrack(m * G, 0, alt, T0 + min * 60000L));
	}

	/**
	 * The cast picks the long or the boolean putExtra overload, matching the type the screen
	 * reads; a value that is neither Long nor Boolean fails here with a ClassCastException.
	 */
	private static ActivityStats abre(String extra, Object val) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityStats.class);
		if (val instanceof Long)
			i.putExtra(extra, (Long) val);
		else
			i.putExtra(extra, (Boolean) val);
		// setup runs create, start and resume; idling the main looper then runs posted work so the
		// labels are filled before the test reads them.
		ActivityStats a = Robolectric.buildActivity(ActivityStats.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static ActivityStats abre() {
		// Stores a fresh copy of the track on every call and opens the screen on the returned
		// database id.
		return abre("track", track().guardaTrackLogDB());
	}

	private static String tx(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensOnFirstSegmentWithItsFigures() {
		View v = abre().getWindow().getDecorView();
		// As first opened, the screen shows Receiver rather than the track name Stats; the name
		// appears once the totals are chosen in the next test.
		assertEquals("Receiver", tx(v, R.id.Tv_nombre));
		// The end time shown is that of segment 1, 20 minutes (1200000 ms) after T0, formatted the
		// way the screen formats it.
		assertEquals(android.text.format.DateFormat.format("MM/dd/yyyy kk:mm", T0 + 1200000).toString(), tx(v, R.id.Tv_hora_fin));
		// Segment 1: 2500 m in 20 min is 7.5 km/h; the fastest leg, 1500 m in 10 min, is 9 km/h;
		// 150 m climbed in the 10 climbing minutes is 900 m/h, and 50 m lost in 10 minutes is 300
		// m/h.
		assertEquals("2.5 km (00:20)", tx(v, R.id.Tv_dist));
		assertEquals("7.5 km/h", tx(v, R.id.Tv_avgspeed));
		assertEquals("7.5 km/h", tx(v, R.id.Tv_avgspeedMov));
		assertEquals("9 km/h", tx(v, R.id.Tv_maxspeed));
		assertEquals("100 m", tx(v, R.id.Tv_minalt));
		assertEquals("250 m", tx(v, R.id.Tv_maxalt));
		assertEquals("150 m", tx(v, R.id.Tv_upalt));
		assertEquals("50 m", tx(v, R.id.Tv_downalt));
		assertEquals("900 m/h", tx(v, R.id.Tv_speedup));
		assertEquals("300 m/h", tx(v, R.id.Tv_speeddown));
		assertEquals("00:10", tx(v, R.id.Tv_timeup));
		assertEquals("00:20", tx(v, R.id.Tv_timeMov));
		// an unknown track closes the screen
		assertTrue(abre("track", 9999L).isFinishing());
	}

	@Test
	public void segmentMenuShowsTotalsOrASegment() {
		ActivityStats a = abre();
		// Menu item 499 lists the totals followed by one entry per segment, three entries here.
		shadowOf(a).clickMenuItem(499);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, d.getListView().getCount());
		assertEquals("Segment 2", d.getListView().getItemAtPosition(2));
		shadowOf(d).clickOnItem(0);
		// Item 0 switches to the whole track, whose climb adds segment 1's 150 m to segment 2's
		// 100 m for 250 m.
		assertEquals("Stats", tx(a.getWindow().getDecorView(), R.id.Tv_nombre));
		assertEquals("3.5 km (00:30)", tx(a.getWindow().getDecorView(), R.id.Tv_dist));
		assertEquals("250 m", tx(a.getWindow().getDecorView(), R.id.Tv_upalt));
		shadowOf(a).clickMenuItem(499);
		// Clicks through d, the dialog object captured after the first menu tap.
		shadowOf(d).clickOnItem(2);
		assertEquals("1 km (00:10)", tx(a.getWindow().getDecorView(), R.id.Tv_dist));
		// Segment 2 alone: 1000 m in 10 min is 6 km/h, and 100 m climbed in those 10 minutes is
		// 600 m/h.
		assertEquals("6 km/h", tx(a.getWindow().getDecorView(), R.id.Tv_avgspeed));
		// each rate from its own time: segment 2 only climbs
		assertEquals("600 m/h", tx(a.getWindow().getDecorView(), R.id.Tv_speedup));
		assertEquals("-", tx(a.getWindow().getDecorView(), R.id.Tv_speeddown));
	}

	@Test
	public void splitsTableTogglesOnTap() {
		ActivityStats a = abre();
		View rl = a.findViewById(R.id.rl_parciales);
		// A tap on Tv_16_1 shows rl_parciales; a second tap hides it again.
		click(a.findViewById(R.id.Tv_16_1));
		assertEquals(View.VISIBLE, rl.getVisibility());
		assertEquals(" km", tx(a.findViewById(R.id.include2), R.id.textView1));
		ViewGroup filas = (ViewGroup) a.findViewById(R.id.scrollView1);
		// three splits of segment 1, one of segment 2
		assertEquals(4, filas.getChildCount());
		// Row 1 is the split from 1000 to 2000 m of segment 1. Its interpolated altitudes of 200 m
		// and 225 m around the 250 m peak give 50 m up and 25 m down. It covers 1000 m in 500 s,
		// shown as 08:20: that is 2 m/s or 7.2 km/h, with a top of 2.5 m/s, or 9 km/h.
		View f = filas.getChildAt(1);
		String[] esperado = { "2", "08:20", "7.2", "9", "50", "25" };
		int[] ids = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6 };
		for (int i = 0; i < ids.length; i++)
			assertEquals(esperado[i], tx(f, ids[i]));
		// each column a sixth of the laid out report
		assertEquals(a.findViewById(R.id.Ll_1).getWidth() / 6, f.findViewById(R.id.textView6).getLayoutParams().width);
		click(a.findViewById(R.id.Tv_16_1));
		assertEquals(View.GONE, rl.getVisibility());
	}

	@Test
	public void viewButtonOpensChartOfCheckedSeries() {
		ActivityStats a = abre();
		// Rb_dist2 selects distance for the x axis; the checked altitude and speed series travel
		// as serie0 and serie1, titled by titleY0 and titleY1.
		click(a.findViewById(R.id.Rb_dist2));
		click(a.findViewById(R.id.Rb_alt));
		click(a.findViewById(R.id.Rb_vel));
		click(a.findViewById(R.id.Bt_view2));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GraphicalActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("d ( km )", i.getStringExtra("titleX"));
		assertEquals(" m", i.getStringExtra("titleY0"));
		assertEquals(" km/h", i.getStringExtra("titleY1"));
		XYSeries alt = (XYSeries) i.getSerializableExtra("serie0");
		// the screen shows segment 1
		double[] xs = { 0, 1.5, 2.5 }, ys = { 100, 250, 200 };
		assertEquals(3, alt.getItemCount());
		for (int k = 0; k < 3; k++) {
			assertEquals(xs[k], alt.getX(k), 0.001);
			assertEquals(ys[k], alt.getY(k), 0.001);
		}
		assertEquals("Vel", ((XYSeries) i.getSerializableExtra("serie1")).getTitle());
		// the chart screen draws them
		GraphicalActivity g = Robolectric.buildActivity(GraphicalActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View cv = ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(cv.getWidth() > 0);
		// Drawing into a bitmap the size of the laid-out view runs the chart rendering; the test
		// only needs this not to throw.
		cv.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void chartIntervalInFeetIsCutOnce() {
		// Switches altitude units to feet and reloads the preferences into AppStatus before the
		// screen opens, so the interval spinner offers feet.
		com.obdera.oruxmaps.utilidades.PrefManager.prefs().edit().putString("units_alt", "ft").commit();
		AppStatus.getInstance().leePreferencias();
		Track t = new Track();
		Track.TrackSeg s = t.anyadeSegmento();
		// Ten points 50 m and one minute apart at one altitude, spanning 0 to 450 m.
		for (int k = 0; k < 10; k++)
			pt(s, 50 * k, 100, k);
		ActivityStats a = abre("track", t.guardaTrackLogDB());
		((android.widget.Spinner) a.findViewById(R.id.Sp_int)).setSelection(3); // 500 ft: 152.4 m
		click(a.findViewById(R.id.Rb_dist2));
		click(a.findViewById(R.id.Rb_vel));
		click(a.findViewById(R.id.Bt_view2));
		XYSeries v = (XYSeries) shadowOf(a).getNextStartedActivity().getSerializableExtra("serie0");
		// Trace: the first point past 152.4 m is at 200 m; the next past 200 + 152.4 = 352.4 m is
		// at 400 m; 552.4 m lies beyond the last point, so there are two samples.
		assertEquals(2, v.getItemCount()); // cut at 200 and 400 m
	}

	@Test
	public void exportWritesPageImagesAndZip() throws Exception {
		ActivityStats a = abre();
		// Menu item 30000 exports; the test waits for the success toast before reading any file.
		shadowOf(a).clickMenuItem(30000);
		String ok = a.getString(R.string.stats_exported_ok);
		TestUtil.espera(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// Takes the first subdirectory of the routes folder, so that folder must hold only this
		// export's directory.
		File dir = new File(AppStatus.getInstance().directorioRutas).listFiles(File::isDirectory)[0]; // the page's folder, named from the track
		String html = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		assertTrue(html.contains("<td>3.5 km (00:30)</td>"));
		assertTrue(html.contains("<td>1 km (00:10)</td>"));
		// The same split row as in the on-screen table, written as an HTML table row.
		assertTrue(html.contains("<tr><td>2</td><td>08:20</td><td>7.2</td><td>9</td><td>50</td><td>25</td></tr>"));
		// Every images/ reference in the page must name a non-empty file, and eight are expected.
		Matcher m = Pattern.compile("src=\"(images/[^\"]+)\"").matcher(html);
		int n = 0;
		for (; m.find(); n++)
			assertTrue(new File(dir, m.group(1)).length() > 0);
		assertEquals(8, n);
		ZipFile z = new ZipFile(dir.getPath() + ".zip");
		assertTrue(z.getEntry("index.html") != null);
		assertEquals(new File(dir, "images").list().length + 1, z.size());
		z.close();
	}

	@Test
	public void splitRowsOfAKnownSegment() {
		// Splits of 1000 m over segment 1's 2500 m give two full rows and a 500 m remainder.
		ArrayList<double[]> r = Analyzator.analizaTramos(track().segmentos.get(0), 1000);
		assertEquals(3, r.size());
		// distance, time at its end, duration, top speed, climb, descent
		assertArrayEquals(new double[] { 1000, 400000, 400000, 2.5, 100, 0 }, r.get(0), 0.01);
		assertArrayEquals(new double[] { 1000, 900000, 500000, 2.5, 50, 25 }, r.get(1), 0.01);
		// Row 3 runs from 2000 to 2500 m, descending from 225 to 200 m in 300 s; its top speed is
		// that of the second leg, 1000 m in 600 s.
		assertArrayEquals(new double[] { 500, 1200000, 300000, 1000 / 600.0, 0, 25 }, r.get(2), 0.01);
	}

	@Test
	public void graphSeriesValues() {
		ArrayList<PuntoTrack> pts = track().segmentos.get(0).trackPoints;
		// One incline sample at each point after the first: 150 m over 1500 m is 0.1, and -50 m
		// over 1000 m is -0.05.
		Analyzator.Wrapper w = Analyzator.calculaInclGraph(pts, 0, 100);
		assertArrayEquals(new float[] { 1500, 2500 }, w.x, 0.01f);
		assertArrayEquals(new float[] { 0.1f, -0.05f }, w.y, 0.0001f);
		// A single speed sample for the whole segment, 2500 m over 1200 s, placed at 1200000 ms.
		w = Analyzator.calculaVelosGraph(pts, 1, 2000);
		assertArrayEquals(new float[] { 1200000 }, w.x, 0.01f);
		assertArrayEquals(new float[] { 2500 / 1200f }, w.y, 0.0001f);
		// Altitude samples at each point, with x in milliseconds from the first point, and
		// extremes of 100 and 250 m.
		w = Analyzator.calculaAltGraph(pts, null, 1);
		assertArrayEquals(new float[] { 0, 600000, 1200000 }, w.x, 0.01f);
		assertEquals(250, w.maxVal, 0);
		assertEquals(100, w.minVal, 0);
	}

	@Test
	public void noMoreThanTwoGraphs() {
		ActivityStats a = abre();
		CheckBox alt = (CheckBox) a.findViewById(R.id.Rb_alt), vel = (CheckBox) a.findViewById(R.id.Rb_vel), inc = (CheckBox) a.findViewById(R.id.Rb_inc);
		// Checking a third series unchecks the first one checked and shows the no_mas_dos toast.
		click(alt);
		click(vel);
		click(inc);
		assertFalse(alt.isChecked());
		assertTrue(vel.isChecked() && inc.isChecked());
		assertEquals(a.getString(R.string.no_mas_dos), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void heartBoxFollowsTheHeartLog() {
		// a stored track has no heart log
		assertFalse(abre().findViewById(R.id.Rb_hea).isEnabled());
		Track t = track();
		t.resetAnalisis(true);
		// Beats at minutes 5, 15 and 35 with 105, 115 and 135 bpm; minute 35 falls in segment 2,
		// which runs from minute 30 to 40.
		t.heartLog = new HeartLogger.HeartBeatLog();
		for (int min : new int[] { 5, 15, 35 }) {
			t.heartLog.time.add(T0 + min * 60000L);
			t.heartLog.bpm.add(100 + min);
		}
		// The unsaved track goes through TrackLogger3 and opens with the mainTrack extra instead
		// of a database id, so its heart log reaches the screen.
		TrackLogger3.getTrackLogger().track = t;
		ActivityStats a = abre("mainTrack", true);
		CheckBox hea = (CheckBox) a.findViewById(R.id.Rb_hea);
		assertTrue(hea.isEnabled());
		click(hea);
		click(a.findViewById(R.id.Bt_view2));
		XYSeries s = (XYSeries) shadowOf(a).getNextStartedActivity().getSerializableExtra("serie0");
		// minutes from the start of segment 1, which the screen shows
		assertEquals(2, s.getItemCount());
		assertEquals(15, s.getX(1), 0.001);
		assertEquals(115, s.getY(1), 0);
		// With distance on the x axis, the heart box is disabled and unchecked.
		click(a.findViewById(R.id.Rb_dist2));
		assertFalse(hea.isEnabled() || hea.isChecked());
	}
}
