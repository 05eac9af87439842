/*
 * Applies one set of edits to every selected waypoint in the list shared by ActivityWaypoints. The
 * screen fills a template `poi` with a description, a type picked from a grid dialog, file or text
 * extensions picked through content-chooser intents, and tracks picked in a multi-choice dialog.
 * OK opens a confirmation dialog. "Yes" there shows a progress dialog and starts `update()` on a
 * worker thread, which copies the checked fields onto each selected waypoint, saves them with
 * `PuntoInteresMapa.updateDB`, links them to the chosen tracks and closes the screen. Dialog ids
 * (2, 99, 9999, 12321, 9898) and activity request codes (99, 999, 9999) are separate number
 * spaces, so they can share values without clashing.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.misviews.ViewWptTipos;
import com.ixdeto.tinymob.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActivityWptMassMod extends Activity {

    public static final int CREAR = 4554;
    public static final int MODIFICAR = 4555;
    /**
     * Filled in `onCreate` from `ActivityWaypoints.getWpts()`. `update()` changes the `poi` of the
     * selected entries in place, so the shared list sees the edits.
     */
    private static ArrayList<ActivityWaypoints.WptWrapper> wpts;
    private ProgressDialog progressDialog;
    /**
     * Template waypoint, never saved itself: it collects the description, type and extensions that
     * `update()` copies onto each selected waypoint.
     */
    private PuntoInteresMapa poi = new PuntoInteresMapa(null, 0, 0, 0, 0, 0f, null, 0, null, null);
    private EditText et_wpt_dcr;
    private Dialog curDialog;
    /**
     * Shared by the OK and Cancel buttons, which are told apart by the tags set in `onCreate`. OK
     * does not save; it opens confirmation dialog 9999.
     */
    private View.OnClickListener oclOkCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();
            if (tag.equals("ok")) {
                showDialog(9999);
            } else if (tag.equals("cancel")) {
                finish();
            }
        }
    };
    private Button sp_tipos;
    private LinearLayout lv_extensions;
    /**
     * Extension chosen by long press. Delete dialog 99 uses it and then clears it to null.
     */
    private WaypointExtension selectedItem;
    /**
     * Names of the chosen tracks joined with newlines, e.g. "A\nC". `update()` splits this string
     * and maps each name back to a track id through `tracksName`.
     */
    private String selLayers;
    private Button bt_layers;
    /**
     * Track id to name map; its values are the labels of dialog 12321 and the keys for the
     * name-to-id lookup in `update()`.
     */
    private HashMap<Long, String> tracksName;
    private AppStatus status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = AppStatus.getInstance();
        status.setLocale();
        if (AppStatus.getInstance().versionAndroid < Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mod_wpt);
        wpts = ActivityWaypoints.getWpts();
        tracksName = ActivityWaypoints.getTracksName();
        // With no waypoints there is nothing to edit, so the activity closes, and none of the
        // views or listeners below are set up.
        if (wpts == null || wpts.size() == 0) {
            finish();
        } else {
            et_wpt_dcr = (EditText) findViewById(R.id.Et_descr);
            sp_tipos = (Button) findViewById(R.id.Sp_TipoWpt);
            sp_tipos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(9898);
                }
            });


            Button bt_add_photo = (Button) findViewById(R.id.Bt_photo);
            Button bt_add_video = (Button) findViewById(R.id.Bt_video);
            Button bt_add_audio = (Button) findViewById(R.id.Bt_audio);
            Button bt_add_text = (Button) findViewById(R.id.Bt_text);
            bt_add_photo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                    mediaChooser.setType("image/*");
                    // Request codes 999 (image), 9999 (video) and 99 (audio) are mapped back to
                    // extension types in `onActivityResult`.
                    startActivityForResult(mediaChooser, 999);
                }
            });
            bt_add_video.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                    mediaChooser.setType("video/*");
                    startActivityForResult(mediaChooser, 9999);
                }
            });
            bt_add_audio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                    mediaChooser.setType("audio/*");
                    startActivityForResult(mediaChooser, 99);
                }
            });
            bt_add_text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dialog 2 asks for a free-text extension.
                    showDialog(2);
                }
            });
            Button bt_ok = (Button) findViewById(R.id.Bt_ok);
            bt_ok.setTag("ok");
            bt_ok.setOnClickListener(oclOkCancel);
            Button bt_cancel = (Button) findViewById(R.id.Bt_cancel);
            bt_cancel.setTag("cancel");
            bt_cancel.setOnClickListener(oclOkCancel);

            // datos

            lv_extensions = (LinearLayout) findViewById(R.id.Lv_extensions);
            bt_layers = (Button) findViewById(R.id.Bt_selelect_layers);
            bt_layers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(12321);
                }
            });
        }
    }

    /**
     * Turns the content URI returned by a chooser into a file path through the MediaStore DATA
     * column. Only a null intent is ignored; the result code is not checked. A failed query leaves
     * the cursor null, so nothing is added.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Cursor c = null;
            if (requestCode == 99 || requestCode == 999 || requestCode == 9999) {
                switch (requestCode) {
                    case 99:
                        try {
                            c = getContentResolver().query(data.getData(), new String[]{android.provider.MediaStore.Audio.AudioColumns.DATA}, null, null, null);
                        } catch (Exception e) {
                        }

                        break;
                    case 999:
                        try {
                            c = getContentResolver().query(data.getData(), new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        } catch (Exception e) {
                        }
                        break;
                    case 9999:
                        try {
                            c = getContentResolver().query(data.getData(), new String[]{android.provider.MediaStore.Video.VideoColumns.DATA}, null, null, null);
                        } catch (Exception e) {
                        }
                        break;
                }
                // Only the first row is read. A null path or a file missing on disk returns
                // without adding anything.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    String cadena = c.getString(0);
                    c.close();
                    if (cadena == null) return;
                    File f = new File(cadena);
                    if (!f.exists()) return;
                    String pathExtension = cadena;

                    if (pathExtension != null) {
                        WaypointExtension wptExt = null;
                        switch (requestCode) {
                            case 99:
                                wptExt = new WaypointExtension(WaypointExtension.TIPO.AUDIO, pathExtension, 0);
                                break;
                            case 999:
                                wptExt = new WaypointExtension(WaypointExtension.TIPO.IMAGEN, pathExtension, 0);
                                break;
                            case 9999:
                                wptExt = new WaypointExtension(WaypointExtension.TIPO.VIDEO, pathExtension, 0);
                                break;
                        }
                        // The extension goes both into the template and into the visible list.
                        // Deletion in dialog 99 removes it from both, so the two stay in step.
                        poi.extensiones.add(wptExt);
                        addExtensionLayout(wptExt);
                    }
                } else if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Inflates one row for an extension, with an icon chosen by type. Tapping the row opens the
     * file in a viewer; a long press offers to delete it.
     */
    private void addExtensionLayout(final WaypointExtension wptExt) {
        View sv = getLayoutInflater().inflate(R.layout.lista_wpt_ext, null);
        TextView urlExt = (TextView) sv.findViewById(R.id.Tv_url);
        ImageView icono = (ImageView) sv.findViewById(R.id.Iv_icon);
        urlExt.setText(wptExt.getData());
        switch (wptExt.tipo) {
            case IMAGEN:
                icono.setBackgroundResource(R.drawable.photo_file);
                break;
            case AUDIO:
                icono.setBackgroundResource(R.drawable.audio_file);
                break;
            case VIDEO:
                icono.setBackgroundResource(R.drawable.video_file);
                break;
            case TEXTO:
                icono.setBackgroundResource(R.drawable.text_file);
                break;
        }
        // The tag holds the extension object itself. Click handlers read it back, and dialog 99
        // finds the row by reference equality (`==`).
        sv.setTag(wptExt);
        lv_extensions.addView(sv);
        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaypointExtension wptExt = (WaypointExtension) v.getTag();
                if (wptExt != null) {
                    File f = new File(wptExt.getData());
                    // TEXTO extensions have no case in the switch below, so tapping a text row
                    // opens nothing.
                    if (!f.exists()) return;
                    switch (wptExt.tipo) {
                        case IMAGEN:
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(f), "image/*");
                            try {
                                // Exceptions, such as when no app can view the file, are swallowed
                                // so a tap never crashes the screen.
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                            break;
                        case AUDIO:
                            Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
                            intent2.setDataAndType(Uri.fromFile(f), "audio/*");
                            try {
                                startActivity(intent2);
                            } catch (Exception e) {
                            }
                            break;
                        case VIDEO:
                            Intent intent3 = new Intent(android.content.Intent.ACTION_VIEW);
                            intent3.setDataAndType(Uri.fromFile(f), "video/*");
                            try {
                                startActivity(intent3);
                            } catch (Exception e) {
                            }
                            break;

                    }
                }
            }
        });
        sv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Remembers the row's extension for delete dialog 99, and returns true to consume
                // the long press.
                selectedItem = (WaypointExtension) v.getTag();
                showDialog(99);
                return true;
            }
        });
    }

    protected void onPause() {
        // Dismisses the last prepared dialog so no dialog window is left attached while the
        // activity is paused.
        if (curDialog != null && curDialog.isShowing()) try {
            curDialog.dismiss();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Records each dialog as it is shown so `onPause` can dismiss it.
        curDialog = dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused by `showDialog`. Dialog 2 therefore
        // keeps its old text when reopened, while 12321 calls `removeDialog` so it is rebuilt with
        // fresh check states each time.
        Dialog dg = null;
        if (id == 2) {
            final EditText et = new EditText(this);
            et.setLines(5);
            et.setWidth(240);
            et.setGravity(Gravity.TOP);
            dg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.txt_data).setView(et).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Editable texto = et.getText();
                    // Empty input adds no extension.
                    if (texto != null && texto.length() > 0) {
                        WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.TEXTO, texto.toString(), 0);
                        poi.extensiones.add(wptExt);
                        addExtensionLayout(wptExt);
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), null).create();
        } else if (id == 99) {
            dg = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirmar).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selectedItem != null) {
                        // Removes the extension from the template, then drops the row whose tag is
                        // that same object.
                        poi.extensiones.remove(selectedItem);
                        poi.updateFromDB();
                        for (int i = 0; i < lv_extensions.getChildCount(); i++) {
                            if (lv_extensions.getChildAt(i).getTag() == selectedItem)
                                lv_extensions.removeViewAt(i);
                        }
                        // Cleared so a later confirmation without a new long press removes
                        // nothing.
                        selectedItem = null;
                    }
                }
            }).setNegativeButton(getString(R.string.no), null).create();
        }
        // confirmacion de modificacion
        else if (id == 9999) {

            dg = new AlertDialog.Builder(this).setMessage(R.string.confirma_modificacion).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.wpt_massmod).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The progress dialog is shown before the worker starts; `update()` closes it
                    // through `dismissDialog()`.
                    displayProgressDialog(getString(R.string.proceso_largo), null);
                    update();

                }
            }).setNegativeButton(getString(R.string.no), null).create();
        }
        // tracks a mostar
        else if (id == 12321) {
            // Check states start all false, and their indices match `layers`, which is built from
            // the same map's values in this call.
            final boolean[] bool = new boolean[tracksName.size()];
            final String[] layers = tracksName.values().toArray(new String[0]);
            dg = new AlertDialog.Builder(this).setTitle(R.string.selec_tracks).setMultiChoiceItems(layers, bool,

                    new DialogInterface.OnMultiChoiceClickListener() {

                        public void onClick(DialogInterface dialog,

                                            int whichButton, boolean isChecked) {

                            bool[whichButton] = isChecked;

                        }

                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removing the dialog makes the next open start with every track unchecked.
                    // Example: with tracks A, B and C, checking A and C gives `sb` "A\nC\n", which
                    // becomes "A\nC" once the trailing newline is cut.
                    removeDialog(12321);
                    int i = 0;
                    for (boolean b : bool) {
                        if (b) i++;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < bool.length; j++) {
                        if (bool[j]) {
                            sb.append(layers[j]).append("\n");
                        }
                    }
                    // With nothing checked `selLayers` becomes empty, and `update()` then links no
                    // tracks.
                    if (sb.length() > 0)
                        sb.deleteCharAt(sb.length() - 1);
                    selLayers = sb.toString();
                    bt_layers.setText(selLayers);
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(12321);
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeDialog(12321);
                }
            }).create();


        } else if (id == 9898) {
            // Dialog 9898 is the type picker. Each cell's tag is a `TipoWpt`, whose name is shown
            // on `sp_tipos`; `update()` later looks the type up by that button text.
            dg = new Dialog(this);
            final Dialog dialog = dg;
            dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = new ViewWptTipos(this, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PuntoInteresMapa.TiposWpts.TipoWpt tw = (PuntoInteresMapa.TiposWpts.TipoWpt) v.getTag();
                    if (tw != null) sp_tipos.setText(tw.nombre);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }

            }).get();
            dg.setContentView(v);
        }
        return dg;

    }


    /**
     * Shows an indeterminate progress dialog. Search is blocked by returning false from
     * `onSearchRequested`. Cancelling only hides the dialog and runs the given listener; the
     * worker thread keeps running.
     */
    private void displayProgressDialog(String title, DialogInterface.OnCancelListener ocl) {
        final ProgressDialog progressDialog = new ProgressDialog(this) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };

        progressDialog.setMessage(title);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(ocl);

        this.progressDialog = progressDialog;
        progressDialog.show();
    }

    private void dismissDialog() {

        // `update()` calls this from its worker thread, so the dismissal is posted to the UI
        // thread. The field is cleared afterwards, whether the dismissal worked or threw.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e("oruxmaps->", "error dismissing dialog");
                }
                progressDialog = null;
            }
        });
    }

    /**
     * Runs the mass edit on a new thread. It first builds the template from the form, then edits
     * the selected waypoints, resolves the track names, and finally saves, links tracks and
     * closes.
     */
    private void update() {
        new Thread() {
            @Override
            public void run() {
                poi.descripcion = et_wpt_dcr.getText().toString();
                String tipo = sp_tipos.getText().toString();
                // The type is found by the button's text. Text that matches no type gives null, so
                // no type is applied even when Cb_tipo is checked, and the template type becomes
                // 0.
                PuntoInteresMapa.TiposWpts.TipoWpt tw = PuntoInteresMapa.tiposWpts.getTipoWpt(tipo);
                Integer t = (tw == null) ? null : tw.id;
                boolean tipoSeleccionado = false;
                if (t != null) tipoSeleccionado = true;
                poi.tipo = (t == null) ? 0 : t.intValue();
                ArrayList<PuntoInteresMapa> poiss = new ArrayList<PuntoInteresMapa>();
                ArrayList<Long> trackIds = new ArrayList<Long>();
                // Only entries with `selected` set are changed and collected. Each checkbox
                // decides whether its field is copied onto them.
                for (ActivityWaypoints.WptWrapper w : wpts) {
                    if (w.selected) {
                        if (tipoSeleccionado) {
                            if (((CheckBox) findViewById(R.id.Cb_tipo)).isChecked()) {
                                w.tipo = tipo;
                                w.poi.tipo = poi.tipo;
                            }
                        }
                        if (((CheckBox) findViewById(R.id.Cb_descr)).isChecked()) {
                            // An empty description never clears an existing one.
                            if (poi.descripcion != null && poi.descripcion.length() > 0)
                                w.poi.descripcion = poi.descripcion;
                        }
                        if (((CheckBox) findViewById(R.id.Cb_ext)).isChecked()) {
                             // Extensions are replaced only when the template has at least one.
                             // `addAll` puts the same `WaypointExtension` objects into every
                             // selected waypoint's list.
                             if(poi.extensiones.size()>0){
                                 w.poi.extensiones.clear();
                                 w.poi.extensiones.addAll(poi.extensiones);
                             }

                        }
                        // Every selected waypoint is saved, even when no checkbox is checked.
                        poiss.add(w.poi);
                    }
                }
                // tracks
                if (((CheckBox) findViewById(R.id.Cb_tracks)).isChecked()) {
                    if (selLayers != null && selLayers.length() > 0) {
                        // Splits on newline. Each name maps to the first track id with an equal
                        // name; the `break` stops only the inner loop, so two checked tracks that
                        // share a name both give that first id.
                        String[] tracks = selLayers.split("\\\n");
                        Set<Map.Entry<Long, String>> set = tracksName.entrySet();
                        for (String s : tracks)
                            for (Map.Entry<Long, String> e : set)
                                if (e.getValue().equals(s)) {
                                    trackIds.add(e.getKey());
                                    break;
                                }
                    }
                }
                // Waypoints are saved first; they are linked to tracks only when at least one
                // track id was found.
                PuntoInteresMapa.updateDB(poiss);
                if (trackIds.size() > 0)
                    PuntoInteresMapa.addWptsTracksRedundante(poiss, trackIds);
                dismissDialog();
                // Ends the screen after the progress dismissal has been posted to the UI thread.
                finish();
            }

        }.start();
    }
}
