package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

/**
 * The upload of a stored track (extra "track_id") to a track-sharing site: writes its GPX,
 * posts it with the user's credentials while the site's "connecting" text shows, tells the
 * result in a toast and closes. Each site says its address, credentials, fields and texts.
 */
public abstract class ActivitySubeTrack extends Activity {

	/** Texts of the site: connecting, can't connect, refused, no user in settings. */
	private final int txtConectando, txtNoConectando, txtError, txtNoUser;
	private ProgressDialog progressDialog;

	protected ActivitySubeTrack(int txtConectando, int txtNoConectando, int txtError, int txtNoUser) {
		this.txtConectando = txtConectando;
		this.txtNoConectando = txtNoConectando;
		this.txtError = txtError;
		this.txtNoUser = txtNoUser;
	}

	protected abstract String url();

	protected abstract String user();

	protected abstract String pass();

	/** Puts the form fields of the site (with the credentials unless they go as basic auth). */
	protected abstract void campos(LinkedHashMap<String, String> campos, Track t);

	/** The form field that carries the GPX. */
	protected String campoFichero() {
		return "file";
	}

	/** Whether the credentials go as HTTP basic authentication. */
	protected boolean authBasica() {
		return false;
	}

	/** Whether the site's answer says it took the track. */
	protected boolean aceptado(HTTPRequestHelper.Respuesta r) {
		return r.codigo == HttpURLConnection.HTTP_OK;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (user().length() == 0) {
			Toast.makeText(getApplicationContext(), txtNoUser, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		final long id = getIntent().getLongExtra("track_id", -1);
		progressDialog = ProgressDialog.show(this, null, getText(txtConectando), true, false);
		new Thread() {
			@Override
			public void run() {
				final int res = sube(id);
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Writes the track's GPX and posts it; answers the text that tells the result.
	 */
	private int sube(long id) {
		Track t = Track.cargaTrack(id, false, true, true);
		if (t == null || !Utilities.guardarTrackGPX(AppStatus.getInstance().directorioRutas, t))
			return R.string.err_file;
		LinkedHashMap<String, String> campos = new LinkedHashMap<String, String>();
		campos(campos, t);
		HTTPRequestHelper.Respuesta r;
		try {
			r = HTTPRequestHelper.postMultipart(url(), authBasica() ? user() : null, pass(), campos, campoFichero(), new File(t.dirFile));
		} catch (Exception e) {
			return txtNoConectando;
		}
		return aceptado(r) ? R.string.trip_cargado_ok : txtError;
	}
}
