/*
 * Manages the user's account on a remote server and two contact lists, compartidos and deseados,
 * which are stored through PrefManager and shown in two ListViews. Each server action sets the
 * estado field, opens a cancelable progress dialog and calls ServidorMultitrack. The reply comes
 * back through handler, which parses it with MultitrackMessageHandler, uses estado to decide which
 * fields and preferences to update, then resets estado to NONE. Local edits to the lists only set
 * cambios and show the update button; the lists reach the server only when that button sends both
 * of them. Dialogs are built by id in onCreateDialog, and the contact picker fills a waiting add
 * dialog through choosenDialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.integracion.multitrack.MultitrackMessageHandler;
import com.obdera.oruxmaps.integracion.multitrack.MultitrackResponse;
import com.obdera.oruxmaps.integracion.multitrack.ServidorMultitrack;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.ixdeto.tinymob.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityMultitrack extends Activity {
	/**
	 * List entry whose delete icon was tapped last; dialog 99 reads it to know what to remove.
	 */
	private User userTemp;
	/**
	 * Both adapters keep these same list references, so the lists are changed in place and never
	 * reassigned after onCreate.
	 */
	private ArrayList<User> deseados;
	private ArrayList<User> compartidos;
	private ItemListAdapter deseadosAdapter;
	private ItemListAdapter compartidosAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Request currently awaiting a reply; handler reads it to interpret an OK, USERS or ERROR
	 * response. Only one value is held, so a second request started before the first reply
	 * replaces it.
	 */
	private ESTADO estado;
	private ServidorMultitrack servidor;
	/**
	 * True once the lists were edited locally and not yet uploaded successfully; it drives the
	 * update button and the back-key prompt.
	 */
	private boolean cambios;
	private Button bt_update;
	private Button bt_reg;
	/**
	 * Shared application state, also used as the Context for every toast in the handler and
	 * dialogs.
	 */
	private AppStatus status;

	/**
	 * Id of the generic connection-error dialog, shown when a reply cannot be parsed.
	 */
	private static final int DIALOG_ERR1=0;

	/**
	 * Tells which list a User belongs to; the adapter picks its list by it and dialog 99 removes
	 * from the matching list.
	 */
	public enum TIPO {
		COMPARTIDOS,
		DESEADOS
	}

	/**
	 * Request code that onActivityResult matches to handle the contact picker result.
	 */
	private static final int PICK_CONTACT=999;
	/**
	 * Add dialog waiting for a picked contact; it is set only after the picker starts and cleared
	 * when the result arrives.
	 */
	private View choosenDialog;
	/**
	 * Values typed in a form are kept here until the server confirms; only then are they copied
	 * into usuario, password and nicke and saved.
	 */
	private String usuario_t;
	private String password_t;
	private String nicke_t;
	/**
	 * Current account; a null usuario means no account, which selects the register menu and label.
	 */
	private String password;
	private String usuario;
	private String nicke;
	private MultitrackMessageHandler messageHandler;
	/**
	 * Captured once when the activity object is created and sent with every request.
	 */
	private String locale = Locale.getDefault().toString();
	private TextView tv_nick;

	/**
	 * Receives server replies on the thread that created the activity, with the raw text under the
	 * Bundle key "RESPONSE".
	 */
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replies that arrive after the activity started finishing are dropped, e.g. after the
			// progress dialog was canceled, which calls finish().
			if (!ActivityMultitrack.this.isFinishing()) {
				String resp=msg.getData().getString("RESPONSE");
				MultitrackResponse evt = null;
				boolean err=false;
				try {
					evt=messageHandler.trataMensaje(resp);
				} catch (Exception e) {
					err=true;
				}
				// The progress dialog is closed whether parsing succeeded or not.
				safeDismissDialog();
				// A parse exception or a null result cancels all pending server work and shows the
				// generic error dialog.
				if (err||evt==null) {
					servidor.cancelaTodo();
					showDialog(DIALOG_ERR1);
				} else {
					switch (evt.tipo) {
					case OK:
					case USERS:
						safeDismissDialog();
						// A confirmed deletion clears the account in memory, on screen and in
						// preferences.
						if (estado==ESTADO.BORRANDO) {
							bt_reg.setText(R.string.register);
							tv_nick.setText("");
							password=null;
							usuario=null;
							nicke=null;
							PrefManager.setMultitrackUser(null, null, null);
							Toast.makeText(status, R.string.delete_user, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.REGISTRANDO) {
							password=password_t;
							usuario=usuario_t;
							nicke=nicke_t;
							bt_reg.setText(R.string.remove);
							tv_nick.setText(nicke);
							PrefManager.setMultitrackUser(usuario, password, nicke);
							Toast.makeText(status, R.string.creado_user, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.ACTUALIZANDO) {
							PrefManager.setMultitrackCompartidos(compartidos);
							PrefManager.setMultitrackDeseados(deseados);
							cambios=false;
							bt_update.setVisibility(View.INVISIBLE);
							Toast.makeText(status, R.string.updated_friends, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.CHANGEPASS) {
							password=password_t;
							PrefManager.setMultitrackUser(usuario, password, nicke);
							Toast.makeText(status, R.string.changed_pass, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.REMEMBERPASS) {
							Toast.makeText(status, R.string.remember_pass, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.RESENDCONFIRM) {
							Toast.makeText(status, R.string.resend_confirm, Toast.LENGTH_LONG).show();
						} else if (estado==ESTADO.LOGIN) {
							if (evt.tipo==MultitrackResponse.TIPOS.USERS) { //si es login unir listas
								ArrayList<User> respu=(ArrayList<User>) ((ArrayList<Object>)evt.data).get(0);
								for (User us:respu){
									boolean found=false;
									for (User us2:compartidos){
										if (us.id.equals(us2.id)) {
											found=true;
											break;
										}
									}
									if (!found) compartidos.add(us);
								}
								// Same merge for the second element, into deseados.
								respu=(ArrayList<User>) ((ArrayList<Object>)evt.data).get(1);
								for (User us:respu){
									boolean found=false;
									for (User us2:deseados){
										if (us.id.equals(us2.id)) {
											found=true;
											break;
										}
									}
									if (!found) deseados.add(us);
								}
							}
							// The account is stored after the merge so the saved lists include the
							// server entries; an OK reply without lists just stores the account.
							password=password_t;
							usuario=usuario_t;
							nicke=nicke_t;
							bt_reg.setText(R.string.remove);
							tv_nick.setText(nicke);
							PrefManager.setMultitrackUser(usuario, password, nicke);
							PrefManager.setMultitrackCompartidos(compartidos);
							PrefManager.setMultitrackDeseados(deseados);
							compartidosAdapter.notifyDataSetChanged();
							deseadosAdapter.notifyDataSetChanged();
						}
						// Any OK or USERS reply ends the current request, whatever estado was.
						estado=ESTADO.NONE;
						break;
					case ERROR:
						// Deleting an account the server reports as unknown is handled like a
						// successful deletion, clearing the local account.
						if (estado==ESTADO.BORRANDO && "multitracking_error_no_such_user".equals(evt.msg))	{					
							bt_reg.setText(R.string.register);
							tv_nick.setText("");
							password=null;
							usuario=null;
							nicke=null;
							PrefManager.setMultitrackUser(null, null, null);
							Toast.makeText(status, R.string.delete_user, Toast.LENGTH_LONG).show();
						} else {
							// evt.msg is looked up by reflection as a field name of R.string; when
							// such a string resource exists its text is shown, otherwise the
							// lookup throws and error_conecting is shown instead.
							int id = R.string.error_conecting;
							try {
								Class<?> res = R.string.class;
								Field field = res.getField(evt.msg);
								id = field.getInt(null);
	
							} catch (Exception e1) {
							}
							Toast.makeText(status, id, Toast.LENGTH_LONG).show();
						}
						estado=ESTADO.NONE;
						break;
					// Other response types leave estado unchanged.
					default:
						break;
					}
				}
			} 
		}
	};

	/**
	 * Request kinds tracked in estado; NONE means nothing is pending.
	 */
	private enum ESTADO {NONE,REGISTRANDO,BORRANDO,ACTUALIZANDO,REMEMBERPASS,CHANGEPASS,RESENDCONFIRM,LOGIN}

	/**
	 * Order matters: preferences are restored before the register label is chosen, the lists are
	 * loaded before the adapters capture them, and the server object is given the handler. If
	 * MultitrackMessageHandler cannot be built, the activity finishes at once.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status=AppStatus.getInstance();
		status.setLocale();

		setTitle(R.string.multitrack_settings);
		setContentView(R.layout.main_multitrack);
		restorePreferences();

		deseados = PrefManager.getMultitrackDeseados();
		compartidos = PrefManager.getMultitrackCompartidos();
		deseadosAdapter = new ItemListAdapter(this, TIPO.DESEADOS);
		compartidosAdapter = new ItemListAdapter(this, TIPO.COMPARTIDOS);

		ListView lvCompartidos = (ListView) findViewById(R.id.Lv_compartidos);
		lvCompartidos.setAdapter(compartidosAdapter);
		ListView lvDeseados = (ListView) findViewById(R.id.Lv_deseados);
		lvDeseados.setAdapter(deseadosAdapter);

		bt_reg=(Button) findViewById(R.id.Bt_register);
		tv_nick=(TextView) findViewById(R.id.Tv_title);
		// The label shows whether an account is stored: remove when it is, register when it is
		// not.
		if (usuario!=null) {
			bt_reg.setText(R.string.remove);
			tv_nick.setText(nicke);
		} else bt_reg.setText(R.string.register);
		bt_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty usuario opens the not-registered menu 10100; otherwise the
				// account menu 10101 opens.
				if (usuario==null || usuario.length()==0) showDialog(10100);
				else showDialog(10101);
			}
		});

		bt_update=(Button) findViewById(R.id.Bt_update);
		bt_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent when there are no local changes; when there are, both whole
				// lists are sent together.
				if (cambios) {
					launchProgressDialog();
					estado=ESTADO.ACTUALIZANDO;
					servidor.shareUsers(usuario, password, compartidos, deseados, locale);
				}
			}
		});

		ImageView addCompartido=(ImageView) findViewById(R.id.Iv_add_compartido);
		addCompartido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(202);
			}
		});

		ImageView addDeseado=(ImageView) findViewById(R.id.Iv_add_deseado);
		addDeseado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(203);
			}
		});

		// Server replies are posted back to handler.
		servidor=new ServidorMultitrack(handler);

		try {
			messageHandler=new MultitrackMessageHandler();
		} catch (Exception e1) {
			finish();
			return;
		}

		estado=ESTADO.NONE;
	}

	/**
	 * Expects a three-element array ordered as user, password, nick.
	 */
	private void restorePreferences() {
		String[] res=PrefManager.getMultitrackUser();
		usuario=res[0];
		password=res[1];
		nicke=res[2];
	}

	/**
	 * Only the contact picker result is handled. The picked contact's display name and id are
	 * read, then its email rows are queried; when there are several, the last one read wins. Only
	 * non-null values overwrite the waiting dialog's nick and email fields.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				// This cursor is managed by the activity, unlike the email cursor below, which is
				// closed explicitly.
				Cursor c =  managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
					String contactId = c.getString(c.getColumnIndex(Contacts._ID));
					String emailAddress = null;
					Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[]{contactId},null);
					while (emails.moveToNext()) {
						emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					emails.close();

					if (choosenDialog!=null) {
						EditText nick=(EditText) choosenDialog.findViewById(R.id.Et_nick);
						EditText email=(EditText) choosenDialog.findViewById(R.id.Et_email);
						if (name!=null) nick.setText(name);
						if (emailAddress!=null) email.setText(emailAddress);
					}
				}
			}
			// Cleared for every result code, so a later result cannot fill a dialog that is no
			// longer waiting.
			choosenDialog=null;
			break;
		}
	}

	/**
	 * Activity caches each dialog by id after its first creation, so a form is built once and
	 * reused; that is why successful forms clear their own fields. An unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Generic connection error with an OK button only.
		if (id == DIALOG_ERR1) {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.error_conecting).setIcon(android.R.drawable.ic_dialog_alert)
		    	   .setPositiveButton(getString(R.string.ok),null).create();
		} else if (id == 99) {
			// Confirms removal of userTemp from its own list. ArrayList.remove uses User.equals,
			// which compares ids, so the first entry with the same id is removed; the change is
			// only local until update.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					if (userTemp!=null) {
						cambios=true;
						bt_update.setVisibility(View.VISIBLE);
						switch (userTemp.t) {
						case COMPARTIDOS:
							compartidos.remove(userTemp);
							compartidosAdapter.notifyDataSetChanged();
							break;
						case DESEADOS:
							deseados.remove(userTemp);
							deseadosAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
	    	   ).setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 101) {
			// Shows the service conditions; accepting them opens the registration form 1101.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.multi_cond).setIcon(android.R.drawable.ic_dialog_alert)
				   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					showDialog(1101);					
				}
			}
			   ).setNegativeButton(getString(R.string.cancel), null).create();
		} else if (id == 10100) { //no registrado			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_opt)
					.setItems(R.array.opts_register, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The items of opts_register map in order to: register (the
							// conditions 101, then 1101), login (91101) and forgotten password (11019).
							switch (which) {
							case 0:
								showDialog(101);
								break;
							case 1:
								showDialog(91101);
								break;
							case 2:
								showDialog(11019);
								break;
							}
						}
					})
					.create();
		} else if (id == 10101) { //registrado			
			// Menu for a stored account: delete (111), change password (111111), or resend the
			// confirmation straight away with the stored credentials.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_opt)
					.setItems(R.array.opts_delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								showDialog(111);
								break;
							case 1:
								showDialog(111111);
								break;
							case 2:
								estado=ESTADO.RESENDCONFIRM;
								launchProgressDialog();
								servidor.resendConfirm(usuario, password, locale);
								break;
							}
						}
					})
					.create();
		} else if (id == 1019) {
			// Shown by the back key while cambios is set; yes leaves without sending the changes.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.no_sync).setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					finish(); 
				}
			}
			).setNegativeButton(getString(R.string.no), null).create();
		} else if (id==1101) {//nuevo registro
			// Registration form: the four fields must be non-empty, none may contain "|", and both
			// passwords must match. The email becomes usuario. The fields are cleared before the
			// request so a reused dialog opens empty.
			View v=View.inflate(this, R.layout.dialog_multitrack_register, null);
			final EditText nick=(EditText) v.findViewById(R.id.Et_nick);
			final EditText email=(EditText) v.findViewById(R.id.Et_email);
			final EditText pass=(EditText) v.findViewById(R.id.Et_pass);
			final EditText pass_retry=(EditText) v.findViewById(R.id.Et_pass_retry);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(v)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String nick_=nick.getText().toString();
					String email_=email.getText().toString();
					String pass_=pass.getText().toString();
					String pass_retry_=pass_retry.getText().toString();
					if (nick_.length()!=0 && email_.length()!=0 && pass_.length()!=0 && pass_retry_.length()!=0) {
						if (!nick_.contains("|") && !email_.contains("|") && !pass_.contains("|") && !pass_retry_.contains("|")) {
							if (!pass_.equals(pass_retry_)) Toast.makeText(status, R.string.error_pass, Toast.LENGTH_LONG).show();
							else {
								nick.setText("");
								email.setText("");
								pass.setText("");
								pass_retry.setText("");
								password_t=pass_;
								usuario_t=email_;
								nicke_t=nick_;
								estado=ESTADO.REGISTRANDO;
								launchProgressDialog();
								servidor.registraUser(usuario_t, password_t, nicke_t, locale);
							}
						} else Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					} else Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();
		} else if (id==91101) { //login en server
			// Login uses the same layout and the same checks, including the repeated password, but
			// sends loginUser and sets LOGIN.
			View v=View.inflate(this, R.layout.dialog_multitrack_register, null);
			final EditText nick=(EditText) v.findViewById(R.id.Et_nick);
			final EditText email=(EditText) v.findViewById(R.id.Et_email);
			final EditText pass=(EditText) v.findViewById(R.id.Et_pass);
			final EditText pass_retry=(EditText) v.findViewById(R.id.Et_pass_retry);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(v)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String nick_=nick.getText().toString();
					String email_=email.getText().toString();
					String pass_=pass.getText().toString();
					String pass_retry_=pass_retry.getText().toString();
					if (nick_.length()!=0 && email_.length()!=0 && pass_.length()!=0 && pass_retry_.length()!=0) {
						if (!nick_.contains("|") && !email_.contains("|") && !pass_.contains("|") && !pass_retry_.contains("|")) {
							if (!pass_.equals(pass_retry_)) Toast.makeText(status, R.string.error_pass, Toast.LENGTH_LONG).show();
							else {
								nick.setText("");
								email.setText("");
								pass.setText("");
								pass_retry.setText("");
								password_t=pass_;
								usuario_t=email_;
								nicke_t=nick_;
								estado=ESTADO.LOGIN;
								launchProgressDialog();
								servidor.loginUser(usuario_t, password_t, nicke_t, locale);
							}
						} else Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					} else Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();
		} else if (id==111111) { //cambio pass	
			// Nick and email are filled from the stored account and made non-focusable; an extra
			// new-password field is shown.
			View v=View.inflate(this, R.layout.dialog_multitrack_register, null);
			final EditText nick=(EditText) v.findViewById(R.id.Et_nick);
			nick.setText(nicke);
			nick.setFocusable(false);
			final EditText email=(EditText) v.findViewById(R.id.Et_email);
			email.setText(usuario);
			email.setFocusable(false);
			final EditText pass=(EditText) v.findViewById(R.id.Et_pass);
			final EditText new_pass=(EditText) v.findViewById(R.id.Et_new_pass);
			new_pass.setVisibility(View.VISIBLE);
			final EditText pass_retry=(EditText) v.findViewById(R.id.Et_pass_retry);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(v)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String pass_=pass.getText().toString();
					String newpass_=new_pass.getText().toString();
					String pass_retry_=pass_retry.getText().toString();
					if (newpass_.length()!=0 && pass_.length()!=0 && pass_retry_.length()!=0) {
						if (!newpass_.contains("|") && !pass_.contains("|") && !pass_retry_.contains("|")) {
							// The new password is compared with the repeated field; the server
							// checks the current one.
							if (!newpass_.equals(pass_retry_)) Toast.makeText(status, R.string.error_pass, Toast.LENGTH_LONG).show();
							else {
								pass.setText("");
								new_pass.setText("");
								pass_retry.setText("");
								// The new password is adopted in the handler only after an OK
								// reply to CHANGEPASS.
								password_t=newpass_;
								estado=ESTADO.CHANGEPASS;
								launchProgressDialog();
								servidor.cambiaPass(usuario, pass_, password_t, locale);
							}
						} else Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					} else Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();		
		} else if (id==11019) { //olvidó pass	
			// Forgotten password reuses the add layout with the nick field hidden; only the email
			// is sent, with an empty second argument.
			View v=View.inflate(this, R.layout.dialog_multitrack_add, null);
			final EditText nick=(EditText) v.findViewById(R.id.Et_nick);
			final EditText email=(EditText) v.findViewById(R.id.Et_email);
			nick.setVisibility(View.GONE);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(v)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String email_=email.getText().toString();
					if (email_.length()==0) Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
					else if (email_.contains("|")) Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					else {
						email.setText("");
						estado=ESTADO.REMEMBERPASS;
						launchProgressDialog();
						servidor.rememberUser(email_, "", locale);
					}
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();		
		} else if (id == 111) {
			// Account deletion is sent with the stored credentials after confirmation.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado_user_multi).setIcon(android.R.drawable.ic_dialog_alert)
				   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					estado=ESTADO.BORRANDO;
					launchProgressDialog();
					servidor.borraUser(usuario, password, locale);
				}
			}
			   ).setNegativeButton(getString(R.string.no),null).create();
		} else if (id == 202) { //nuevo compartido
			// Adds one person to both lists: a DESEADOS entry and a COMPARTIDOS entry with the
			// same id and nick. The duplicate check runs against compartidos.
			final View vv=View.inflate(this, R.layout.dialog_multitrack_add, null);
			final EditText nick=(EditText) vv.findViewById(R.id.Et_nick);
			final EditText email=(EditText) vv.findViewById(R.id.Et_email);
			// Opens the system contact picker; its result is handled in onActivityResult.
			Button button = (Button) vv.findViewById(R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(Contacts.CONTENT_TYPE);
				try {
					startActivityForResult(intent, PICK_CONTACT);
					// Set only after the picker started, so a missing picker app leaves no dialog
					// waiting.
					choosenDialog=vv;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ActivityMultitrack.this, R.string.no_activity, Toast.LENGTH_LONG).show();
				}
			}
			});
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(vv)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String nick_=nick.getText().toString();
					String email_=email.getText().toString();
					if (nick_.length()==0 || email_.length()==0) Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
					else if (nick_.contains("|") || email_.contains("|")) Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					else {
						cambios=true;
						User us;
						us=new User();
						us.id=email_;
						us.nick=nick_;
						us.t=TIPO.DESEADOS;
						if (checkExists(us, compartidos)) Toast.makeText(status, R.string.error_usuario_existe, Toast.LENGTH_LONG).show();
						else {
							deseados.add(us);
							us.enable=true;
							deseadosAdapter.notifyDataSetChanged();
							us=new User();
							us.id=email_;
							us.nick=nick_;
							us.enable=true;
							us.t=TIPO.COMPARTIDOS;
							compartidos.add(us);
							compartidosAdapter.notifyDataSetChanged();
							nick.setText("");
							email.setText("");
							bt_update.setVisibility(View.VISIBLE);
						}
					}
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();
		} else if (id == 203) { //nuevo deseado
			// Adds one person to both lists as in dialog 202, with the duplicate check run against
			// deseados.
			final View vv=View.inflate(this, R.layout.dialog_multitrack_add, null);
			final EditText nick=(EditText) vv.findViewById(R.id.Et_nick);
			final EditText email=(EditText) vv.findViewById(R.id.Et_email);
			Button button = (Button) vv.findViewById(R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(Contacts.CONTENT_TYPE);
					try {
						startActivityForResult(intent, PICK_CONTACT);
						choosenDialog=vv;
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ActivityMultitrack.this, R.string.no_activity, Toast.LENGTH_LONG).show();
					}
				}
				});
			dialog=new AlertDialog.Builder(this).setTitle(R.string.intro_user).setView(vv)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String nick_=nick.getText().toString();
					String email_=email.getText().toString();
					if (nick_.length()==0 || email_.length()==0) Toast.makeText(status, R.string.error_noempty, Toast.LENGTH_LONG).show();
					else if (nick_.contains("|") || email_.contains("|")) Toast.makeText(status, R.string.error_invalid_char, Toast.LENGTH_LONG).show();
					else {
						cambios=true;
						User us;
						us=new User();
						us.id=email_;
						us.nick=nick_;
						us.t=TIPO.DESEADOS;
						us.enable=true;
						if (checkExists(us, deseados)) Toast.makeText(status, R.string.error_usuario_existe, Toast.LENGTH_LONG).show();
						else {
							deseados.add(us);
							deseadosAdapter.notifyDataSetChanged();
							us=new User();
							us.id=email_;
							us.nick=nick_;
							us.t=TIPO.COMPARTIDOS;
							compartidos.add(us);
							compartidosAdapter.notifyDataSetChanged();
							nick.setText("");
							email.setText("");
							bt_update.setVisibility(View.VISIBLE);
						}
					}
				}
			}).setNegativeButton(getString(R.string.cancel),null).create();
		} 

		return dialog;
	}

	/**
	 * Linear scan by id that stops at the first match; an empty list gives false.
	 */
	private boolean checkExists(User user, ArrayList<User> users) {
		boolean found=false;
		for (User us:users) {
			if (us.id.equals(user.id)) {
				found=true;
				break;
			}
		}
		return found;
	}

	/**
	 * Binds rows to one of the two activity lists chosen by TIPO. Because it holds the same
	 * reference, notifyDataSetChanged is enough after the activity edits that list.
	 */
	private class ItemListAdapter extends BaseAdapter implements SectionIndexer {
		ArrayList<User> users;

		public ItemListAdapter(Context context, TIPO t) {
			super();
			switch (t) {
			case COMPARTIDOS:
				users=compartidos;
				break;
			case DESEADOS:
				users=deseados;
				break;
			}
		}

		public int getCount() {
			return users.size();
		}

		/**
		 * Returns the position itself, not the User; getView reads users directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The delete icon and checkbox are tagged with their User
		 * so the shared listeners ocl and ochcl can find the entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_multitrack, null);
			} else {
				view = convertView;
			}
			User us = users.get(position);
			TextView user = (TextView) view.findViewById(R.id.Tv_name);
			CheckBox enabled=(CheckBox) view.findViewById(R.id.Cb_enabled);
			ImageView delete=(ImageView) view.findViewById(R.id.Im_delete);
			delete.setTag(us);
			delete.setOnClickListener(ocl);
			user.setText(us.nick+"\n\t<" + us.id+">");
			// The listener is detached before setChecked so binding a recycled row does not fire
			// ochcl and mark the lists as changed.
			enabled.setOnCheckedChangeListener(null);
			enabled.setChecked(us.enable);
			enabled.setTag(us);
			enabled.setOnCheckedChangeListener(ochcl);
			return view;
		}

		/**
		 * The indexer defines no sections, so both mappings return 0.
		 */
		public int getPositionForSection(int section) {
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			// Returns null on versions before Honeycomb and an empty array on later ones.
			if (status.versionAndroid<Build.VERSION_CODES.HONEYCOMB) return null;
			else return new String[]{};
		}
	}

	/**
	 * Writes the new state into the tagged User and shows the update button on the first change.
	 */
	private CompoundButton.OnCheckedChangeListener ochcl=new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!cambios) bt_update.setVisibility(View.VISIBLE);
			cambios=true;
			User us=(User) buttonView.getTag();
			us.enable=isChecked;
		}
	};

	/**
	 * Remembers the tagged User and opens confirmation dialog 99.
	 */
	private View.OnClickListener ocl=new View.OnClickListener() {
		public void onClick(View v) {
			userTemp=(User) v.getTag();
			showDialog(99);
		}
	};

	/**
	 * List entry identified by id, which holds an email in the add and register forms. Equality
	 * compares ids only, and a User with a null id equals nothing, not even itself.
	 */
	public static class User {
		public long time;
		public double lon;
		public double lat;
		public double alt;
		public String id;
		public String nick;
		public TIPO t;
		public boolean enable;

		public boolean equals(Object o) {
			if (o!=null
					&& o instanceof User
					&& id!=null
					&& id.equals(((User)o).id)) return true;
			else return false;
		}
	}

	/**
	 * Indeterminate and cancelable. Canceling it cancels all server work and finishes the
	 * activity, after which handler drops any reply.
	 */
	private void launchProgressDialog() {
		progressDialog= ProgressDialog.show(this, null, getText(R.string.conectando_),true,true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectando_, Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// With unsent changes the back key opens prompt 1019 and is consumed; otherwise default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && cambios) {  		
			showDialog(1019);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Exceptions are swallowed, e.g. when progressDialog is still null because no request was
	 * launched yet.
	 */
	private void safeDismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {}
	}
}
