// Stand-in for the chart screen of the AChartEngine charting library, which no package registry
// serves: draws one or two XYSeries (extras "serie0", "serie1") as lines on a Canvas, each on its
// own y scale (left, right), with the title and axis titles of the extras.
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import org.achartengine.model.XYSeries;

public class GraphicalActivity extends Activity {

	private static final int[] COLORES = { Color.BLUE, Color.RED };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle b = getIntent().getExtras();
		setTitle(b.getString("title"));
		setContentView(new View(this) {
			@Override
			protected void onDraw(Canvas c) {
				dibuja(getContext(), c, getWidth(), getHeight(), b);
			}
		});
	}

	/**
	 * This stub draws only lines, the two axes and the titles, with no tick labels, grid, legend
	 * or zoom. It also takes its series from extras, unlike AChartEngine's GraphicalActivity,
	 * which draws the chart object it is given.
	 */
	static void dibuja(Context ctx, Canvas c, int ancho, int alto, Bundle b) {
		float dips = ctx.getResources().getDisplayMetrics().density;
		float m = 40 * dips;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(12 * dips);
		c.drawColor(b.getInt("bg"));
		p.setColor(b.getInt("fg"));
		c.drawLine(m, alto - m, ancho - m, alto - m, p);
		c.drawLine(m, m, m, alto - m, p);
		c.drawText(b.getString("title"), ancho / 2f, m / 2, p);
		c.drawText(b.getString("titleX"), ancho / 2f, alto - m / 4, p);
		XYSeries[] series = { (XYSeries) b.getSerializable("serie0"), (XYSeries) b.getSerializable("serie1") };
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (XYSeries s : series)
			for (int i = 0; s != null && i < s.getItemCount(); i++) {
				minX = Math.min(minX, s.getX(i));
				maxX = Math.max(maxX, s.getX(i));
			}
		for (int n = 0; n < 2; n++) {
			XYSeries s = series[n];
			if (s == null)
				continue;
			double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (int i = 0; i < s.getItemCount(); i++) {
				minY = Math.min(minY, s.getY(i));
				maxY = Math.max(maxY, s.getY(i));
			}
			double ex = maxX > minX ? maxX - minX : 1, ey = maxY > minY ? maxY - minY : 1;
			p.setColor(COLORES[n]);
			c.drawText(s.getTitle() + " (" + b.getString(n == 0 ? "titleY0" : "titleY1") + ")", n == 0 ? 4 : ancho - 3 * m, m - 4 * dips, p);
			for (int i = 1; i < s.getItemCount(); i++)
				c.drawLine((float) (m + (s.getX(i - 1) - minX) / ex * (ancho - 2 * m)), (float) (alto - m - (s.getY(i - 1) - minY) / ey * (alto - 2 * m)),
						(float) (m + (s.getX(i) - minX) / ex * (ancho - 2 * m)), (float) (alto - m - (s.getY(i) - minY) / ey * (alto - 2 * m)), p);
		}
	}
}
