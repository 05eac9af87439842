/*
 * A singleton that feeds positions to one LocationListener, either from the system GPS provider or
 * from NMEA text arriving over a Bluetooth link. connect builds the Bluetooth service and a
 * Handler. The Handler tracks connection state, forwards connect, loss and failure events to the
 * caller's Handler, and passes each received line to trataMensaje3. Each line carries a
 * "#user*hh," prefix. RMC sentences create or update a per-user location and, when both checksums
 * pass, send a copy to the registered listener; GGA sentences only set altitude on an existing
 * entry.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.bluetooth.BluetoothService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class GpsManager {
	private LocationManager locationManager;
	private LocationListener gpsListener;
	private BluetoothService mBTService;
	private Handler mHandler;
	private String mConnectedDeviceName = "";
	public boolean externalConnected;
	public boolean requestingUpdates;
	private AppStatus status;
	/**
	 * Parses the joined RMC time and date fields. The constructor sets it to UTC, so parsed times
	 * are not shifted by the device time zone.
	 */
	private SimpleDateFormat formatoDelTexto = new SimpleDateFormat(
			"HHmmssddMMyy");
	private boolean simulating = false; // para que haga caso a la simulacion
	private String[] sampleSentences = {
			"#AAA*14,$GPGGA,200506.00,4132.1044921,N,00225.6190185,E,1,0,0.0,11,,,A*57",
			"#&4568975& &nyu+2.13Demo&9*07,$GPGGA,200525.00,4132.1254882,N,00225.7082824,E,1,0,0.0,0.0,M,0.0,M,,0*5e",
			"#&4568975& &nyu+2.13Demo&9*0f,$GPGGA,200537.00,4132.1269531,N,00225.7092285,E,1,0,0.0,0.0,M,0.0,M,,0*56",
			"#BBB*10,$GPGGA,200550.00,4132.0649414,N,00225.6667633,E,1,0,0.0,0.0,M,0.0,M,,0*52",
			"#&4568975& &nyu+2.13Demo&9*0f,$GPRMC,200610.00,A,4132.1328125,N,00225.7106323,E,,,211211,,,A*56",
			"#CCC*14,$GPGGA,200620.00,4132.1518554,N,00225.7642211,E,1,0,0.0,0.0,M,0.0,M,,0*57",
			"#&4568975& &nyu+2.13Demo&9*04,$GPRMC,210937.00,A,4132.1850585,N,00225.7460937,E,,,211211,,,A*5d",
			"#AAA*1e,$GPRMC,211048.00,A,4132.1767578,N,00225.7043762,E,,,211211,,,A*5f",
			"#BBB*1b,$GPRMC,211111.00,A,4132.0908203,N,00225.7046356,E,,,211211,,,A*59",
			"#BBB*19,$GPGGA,200632.00,4132.0664062,N,00225.6609497,E,1,0,0.0,0.0,M,0.0,M,,0*5b",
			"#BBB*10,$GPRMC,173837.00,A,4132.0566406,N,00225.6510772,E,,,221211,,,A*52",
			"#AAA*11,$GPRMC,173643.00,A,4132.1083984,N,00225.6245727,E,,,221211,,,A*50",
			"#&4568975& &nyu+2.13Demo&9*01,$GPRMC,173709.00,A,4132.1264648,N,00225.7089233,E,,,221211,,,A*58",
			"#&4568975& &nyu+2.13Demo&9*09,$GPRMC,173719.00,A,4132.1293945,N,00225.7099761,E,,,221211,,,A*50",
			"#&4568975& &nyu+2.13Demo&9*0e,$GPRMC,173752.00,A,4132.1357421,N,00225.7106018,E,,,221211,,,A*57",
			"#&4568975& &nyu+2.13Demo&9*08,$GPRMC,173800.00,A,4132.1376953,N,00225.7106628,E,,,221211,,,A*51",
			"#AAA*1f,$GPRMC,173828.00,A,4132.1176757,N,00225.6645202,E,,,221211,,,A*5e"

	};
	/**
	 * Grows with each simulated message and is taken modulo the sample count, so playback cycles
	 * through the samples.
	 */
	private int sampleIndex;
	private Handler stateListener;
	private static GpsManager instance;
	/**
	 * Holds one location per user prefix. An entry is created on that user's first RMC and reused
	 * for later RMC and GGA sentences, so altitude from a GGA travels with the next RMC fix.
	 */
	private HashMap<String,TrackLogger3.LocationMulti> currentLocationSet = new HashMap<String,TrackLogger3.LocationMulti>();
	
	public static final int MSG_EXTERNAL_CONNECTED = 33330;
	public static final int MSG_CONNECTION_LOST = 33331;
	public static final int MSG_UNABLE_CONNECT = 33332;
	
	/**
	 * Reused by the unprefixed path; trataGGA sends a copy so the listener never holds this
	 * mutable object.
	 */
	private Location currentLocation = new Location("gps");

	private GpsManager() {
		this.status = AppStatus.getInstance();
		locationManager = (LocationManager) status
				.getSystemService(Context.LOCATION_SERVICE);
		formatoDelTexto.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Created on the first call; AppStatus must already be available, since the constructor takes
	 * the LocationManager from it.
	 */
	public static GpsManager getGpsManager() {
		if (instance == null)
			instance = new GpsManager();
		return instance;
	}

	/**
	 * The Bluetooth service and its Handler are built only on the first call and reused after
	 * that, while h replaces the previous state listener on every call. The Handler is created
	 * with no Looper argument, so the first call must run on a thread that has a Looper.
	 */
	public void connect(String match, Handler h) {
		stateListener = h;
		if (mHandler == null) {
			initHandler();
			mBTService = new BluetoothService(status, mHandler, BluetoothService.BTMsgType.STRING);
		}
		mBTService.connect(match);
	}

	/**
	 * Relies on connect having run at least once, since mBTService is only created there.
	 */
	public void disconnect() {
		mBTService.stop();
	}

	/**
	 * With external set, the listener is only stored and is later fed from Bluetooth sentences, so
	 * time, dist and looper are ignored. Otherwise the listener is registered with the system GPS
	 * provider.
	 */
	public void requestLocationUpdates(boolean external, long time, float dist, LocationListener list, Looper looper) {
		if (external){
			gpsListener = list;
		}else{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					time, dist,
					list, 
					looper);
		}
		requestingUpdates = true;
	}

	/**
	 * The external listener was never registered with the system LocationManager, so only another
	 * listener is removed from it; the external listener is dropped.
	 */
	public void removeUpdates(LocationListener list) {
		if (list != gpsListener)
			locationManager.removeUpdates(list);
		gpsListener = null;
		requestingUpdates = false;
	}

	/**
	 * For external, this is true only when BluetoothService.isBTEnabled returns 0.
	 */
	public boolean isProviderEnabled(boolean external, String provider) {
		if (external)
			return BluetoothService.isBTEnabled() == 0;
		else
			return locationManager.isProviderEnabled(provider);
	}


	public String getmConnectedDeviceName() {
		return mConnectedDeviceName;
	}
	

	private void initHandler(){
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// externalConnected mirrors the latest state. Only a successful connection
				// notifies the state listener here; failures and losses are reported by their own
				// message cases below.
				case BluetoothService.MESSAGE_STATE_CHANGE: // cambio de estado de la conexion
					switch (msg.arg1) {
					case BluetoothService.STATE_NONE:
					case 9991:
						externalConnected = false;
						// Mensajes de error, socket connection failed, acceptando socket failed, desconecta
						break;
					case BluetoothService.STATE_CONNECTING:
						externalConnected = false;
						break;
					case BluetoothService.STATE_CONNECTED: // conectado
						if(stateListener != null)
							stateListener.sendEmptyMessage(MSG_EXTERNAL_CONNECTED);
						externalConnected = true;
						break;
					}
					break;
				case BluetoothService.MESSAGE_READ: // cadena recibida
					// Each string from the link is handled as one prefixed sentence.
					trataMensaje3((String) msg.obj);
					break;
				case BluetoothService.MESSAGE_DEVICE_NAME:
					// Guarda el nombre del dispositivo conectado
					mConnectedDeviceName = msg.getData().getString(
							"device_name");
					break;
				case BluetoothService.MESSAGE_UNABLE_CONNECT: // no se pudo conectar
					if(stateListener != null)
						stateListener.sendEmptyMessage(MSG_UNABLE_CONNECT);
					externalConnected = false;
					break;
				case BluetoothService.MESSAGE_CONNECTION_LOST: // conexion perdida
					if(stateListener != null)
						stateListener.sendEmptyMessage(MSG_CONNECTION_LOST);					
					externalConnected = false;
					break;					
				default:
					break;
				}
			}
		};
	}
	
	@SuppressWarnings("unused")
	private void trataMensaje(String cad,int lenlinea) {

		// Requires a registered listener and more than six characters, which is the length of the
		// "$GPGGA" tag alone.
		if (gpsListener == null || lenlinea <= 6)
			return;

		if (cad.startsWith("$GPGGA")) {
			trataGGA(cad.trim());
		} else if (cad.startsWith("$GPRMC")) {
			trataRMC(cad.trim());
		}
	}

	/**
	 * Handles an unprefixed GGA: it needs a valid checksum and 15 fields with latitude, longitude
	 * and altitude present. Altitude is field 9, and the fix is sent stamped with the current
	 * clock time, not the sentence time.
	 */
	private void trataGGA(String cad) {
		if (!checkSum(cad))
			return;

		String[] valores = cad.split(",");
		if (valores.length != 15 || valores[2].length() <=0 || valores[4].length() <=0|| valores[9].length() <=0 )
			return;

		double altitud, longitud, latitud;
		try {
			altitud = Double.parseDouble(valores[9]);
			latitud = latitud(valores[2],valores[3]);
			longitud = longitud(valores[4],valores[5]);
		} catch (Exception e1) {
			return;
		}

		currentLocation.setAltitude(altitud);
		currentLocation.setLatitude(latitud);
		currentLocation.setLongitude(longitud);
		currentLocation.setTime(System.currentTimeMillis());
		gpsListener.onLocationChanged(new Location(currentLocation));
	}

	/**
	 * Only stores speed and bearing on currentLocation and sends nothing, so these values go out
	 * with the next GGA fix. For example, a speed field of 10 becomes 5.14444.
	 */
	private void trataRMC(String cad) {
		if (!checkSum(cad))
			return;

		String[] valores = cad.split(",");
		if (valores.length < 12 || valores[7].length() <=0 || valores[8].length() <=0)
			return;

		float speed;
		float bearing;
		try {
			speed = Float.parseFloat(valores[7]) * .514444f;// speed
			bearing = Float.parseFloat(valores[8]);
		} catch (Exception e1) {
			return;
		}
		currentLocation.setSpeed(speed);
		currentLocation.setBearing(bearing);
	}
	
	private void trataMensaje3(String cad){
		String[] sentencias;
		// In simulation the received text is ignored and the next sample is used in its place.
		if (simulating)
			cad = sampleSentences[(sampleIndex++ % sampleSentences.length)];
		sentencias = cad.split(",");
		
		if(sentencias.length < 2)
			return;
		
		
		if (sentencias[0].length()<4)
			return;
		
		// The prefix "#ABC*1F" gives user "ABC", the text between '#' and the last three
		// characters, and cs 0x1F = 31 from the last two hex digits. Prefixes shorter than four
		// characters are rejected above, so these substrings stay in range.
		String user = sentencias[0].substring(1, sentencias[0].length() -3);
		
		int cs;
		try{
			cs = Integer.parseInt(sentencias[0].substring(sentencias[0].length()-2), 16);
		}catch (NumberFormatException e){
			return;
		}
		// Drops the prefix and its comma so the checksum covers only the "$..." sentence.
		// sentencias still holds the prefix at index 0, so every NMEA field sits one index higher.
		cad = cad.substring(sentencias[0].length()+1);
		
		TrackLogger3.LocationMulti loc = currentLocationSet.get(user);
		
		// A GGA never creates an entry, so its altitude is ignored until that user's first RMC.
		if (sentencias[1].startsWith("$GPGGA")) {
			if (loc != null)
				trataGGA2(sentencias,cad.trim(),loc,cs);
		}else if (sentencias[1].startsWith("$GPRMC")) {
			if(loc == null){ // lo crea
				loc = new TrackLogger3.LocationMulti(LocationManager.GPS_PROVIDER);
				loc.setUser(user);
				currentLocationSet.put(user, loc);
			}
			
			// The listener gets a copy, so later sentences cannot change a fix that was already
			// delivered.
			if(trataRMC2(sentencias,cad.trim(),loc,cs) && mHandler != null){
				TrackLogger3.LocationMulti loc2 = new TrackLogger3.LocationMulti(loc);
				loc2.setUser(user);
				if (gpsListener != null)
					gpsListener.onLocationChanged(loc2);
			}
		}
	}
	
	/**
	 * Indices are one higher than in a standard RMC because index 0 is the user prefix: 2 is time,
	 * 4 to 7 are position, 8 is speed, 9 is bearing and 10 is date. Empty speed or bearing become
	 * 0, and any parse failure leaves loc unchanged and returns false.
	 */
	private boolean trataRMC2(String[] valores,String cad,TrackLogger3.LocationMulti loc, int cs) {
//		$GPRMC,hhmmss.ss,A,llll.ll,a,yyyyy.yy,a,x.x,x.x,ddmmyy,x.x,a*hh
//		$GPRMC,201455.00,A,4131.6425781,N,00222.7091064,E,,,211211,,,A*5b
//		#CE7570B4*29 $GPRMC,211211.00,A,4131.6425781,N,00222.7091064,E,,,211211,,,A*5c
//		#BBB*1b,$GPRMC,211111.00,A,4132.0908203,N,00225.7046356,E,,,211211,,,A*59
		
		if(checkSum(cad, loc.getUser(), cs) && valores.length>=13){
				double latitud, longitud;
				float speed = 0f, bearing = 0f;
				long time;
				
				try{
					latitud = latitud(valores[4],valores[5]);
					longitud = longitud(valores[6],valores[7]);
					if(valores[8].length()>0)
						speed = Float.parseFloat(valores[8]) * .514444f;
					if(valores[9].length()>0)
						bearing = Float.parseFloat(valores[9]);
					time = getTime(valores[2],valores[10]);	
				}catch(Exception e){
					return false;
				}
				
				loc.setLatitude(latitud);
				loc.setLongitude(longitud);
				loc.setSpeed(speed);
				loc.setBearing(bearing);
				loc.setTime(time);
				return true;
		}
		return false;
	}
	
	/**
	 * Index 10 is altitude because of the prefix at index 0. loc keeps its previous altitude if a
	 * check or the parse fails.
	 */
	private void trataGGA2(String[] valores,String cad,TrackLogger3.LocationMulti loc, int cs) {
		
		//#CE7570B4*29 $GPGGA,201455.00,4131.6433105,N,00222.7094269,E,1,07,1.19,-12.6,M,51.3,M,,*71
		
		if (valores.length <16 || !checkSum(cad,loc.getUser(),cs))
			return;
		
		double altitud;
		try{
			altitud = Double.parseDouble(valores[10]);
		}catch(Exception e){
			return;
		}
		
		loc.setAltitude(altitud);
	}
	

	
	/**
	 * Splits ddmm.mmm after two degree digits: "4132.1044921" gives 41 + 32.1044921/60 ≈ 41.53507,
	 * and "S" negates the result.
	 */
	private double latitud(String g , String hemisphere){
		double res = Double.parseDouble(g.substring(0, 2));
		res += Double.parseDouble(g.substring(2,g.length()))/ 60; 
		if (hemisphere.equals("S"))
			res = -res;
		return res;
	}
	
	/**
	 * Works the same way with three degree digits: "00225.6190185" gives 2 + 25.6190185/60 ≈
	 * 2.42698, and "W" negates the result.
	 */
	private double longitud(String g , String hemisphere){
		double res = Double.parseDouble(g.substring(0, 3));
		res += Double.parseDouble(g.substring(3,g.length()))/ 60; 
		if (hemisphere.equals("W"))
			res = -res;
		return res;
	}
	
	
	
	/**
	 * XORs the characters after the first one and before "*hh", meaning indexes 1 to len-4, and
	 * compares the result with the two trailing hex digits. A line that does not end in two hex
	 * digits returns false.
	 */
	private boolean checkSum(String cad){
		//#CE7570B4*29 $GPGGA,201455.00,4131.6433105,N,00222.7094269,E,1,07,1.19,-12.6,M,51.3,M,,*71
		 // Checksum
		char c1;
		int cs = 0, i, len = cad.length();
		
		if(len <5){
			return false;
		}
		
		int hh = 0;
		try{
			hh = Integer.parseInt(cad.substring(len - 2 ,len),16);
		}catch(Exception e){
			return false;
		}
		
		
		for (i = 1; i < len - 3; i++) {
			c1 = cad.charAt(i);
			cs ^= c1;
		}
		
		if (cs==hh)
			return true;
		else
			return false;
	}

	/**
	 * First applies the same sentence check as above, then XORs the user's characters into the
	 * matching value. The prefix hex must therefore equal the sentence checksum XOR the user
	 * characters. For example, a sentence checksum of 0x41 with user "A" (0x41) requires a prefix
	 * value of 00.
	 */
	private boolean checkSum(String cad, String user, int hex){
		
		int i,len;
		 // Checksum
		len = cad.length();
		if(len <5){
			return false;
		}
		
		int hh = 0;
		try{
			hh = Integer.parseInt(cad.substring(len - 2 ,len),16);
		}catch(Exception e){
			return false;
		}
		
		int cs = 0;
		len -= 3;
		for (i = 1; i <len; i++) {
			char c1 = cad.charAt(i);
			cs ^= c1;
		}
		
		if (cs != hh)
			return false;
		
		// Checksum UserPcket
		
		len = user.length();
		for (i = 0; i < len; i++) {
			char c1 = user.charAt(i);
			cs ^= c1;
		}
		
		if (cs==hex)
			return true;
		else
			return false;
	}
	
	/**
	 * Joins the first six characters of the time field with the ddMMyy date, so "200506.00" and
	 * "211211" become "200506211211". On a ParseException the current clock time is used instead.
	 * A time field shorter than six characters throws, which trataRMC2 catches, rejecting the
	 * sentence.
	 */
	private long getTime(String hour,String day){
		long time;
		try {
			 time = formatoDelTexto.parse(hour.substring(0, 6) + day).getTime();
		} catch (ParseException e) {
			time = System.currentTimeMillis();
		}
		return time;
	}

}
