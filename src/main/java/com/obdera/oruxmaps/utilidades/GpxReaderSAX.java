/*
 * Parses GPX files with a SAX parser in two forms: one that collects each waypoint as a Geocache,
 * and one that builds a whole Track with segments, points and waypoints. Each public method builds
 * an anonymous handler. The handler's boolean flags record which element is open, and a shared
 * StringBuilder collects that element's text across `characters` calls. `endElement` then copies
 * the text into the current object. The current objects sit in static fields, so both methods are
 * synchronized on the class and clear those fields when parsing ends. Any exception during parsing
 * logs the file name and yields null instead of a partial result.
 */
package com.obdera.oruxmaps.utilidades;

import android.util.Log;

import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxReaderSAX {

	/** Namespace of the waypoint extensions. */
	public static final String NS_EXT = "http://www.oruxmaps.com/oruxmapsextensions/1/0";

	
	/**
	 * Current segment, point, waypoint, geocache and extension being filled. They are written in
	 * `startElement` and completed in `endElement`, and they are shared by every call, which the
	 * class-level synchronization keeps one reader at a time.
	 */
	private static Track.TrackSeg curTramo;
	private static PuntoTrack mp;
	private static PuntoInteresMapa pim;
	private static Geocache geo;
	private static WaypointExtension wptExt;
	
	/**
	 * Returns one Geocache per `wpt` element, in document order, or null if the file cannot be
	 * opened or parsed.
	 */
	public synchronized static ArrayList<Geocache> doReadGeos(String filenameOriginal, boolean reduce) {
		ArrayList<Geocache> r = new ArrayList<Geocache>(); 
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat sdfZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// sdfZ reads a trailing literal Z as UTC. sdLocal has no zone pattern, so it uses the
		// device's default zone.
		sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


		InputStream in=null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Without namespace awareness, `localName` could be empty and the NS_EXT check on `uri`
		// would never match.
		spf.setNamespaceAware(true); // localName and uri are read below
		try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Each flag is set on its element's start and cleared on its end. `sb` is replaced
				// at the start of every collected element, so it only ever holds the innermost
				// open text element.
				xr.setContentHandler(new DefaultHandler() {
					private StringBuilder sb;

					boolean inwpt = false;
					boolean inname = false;
					boolean indesc = false;
					boolean inele = false;
					boolean inurl=false;
					boolean inurlname=false;
					boolean inlink=false;
					boolean intext=false;
					boolean incache=false;
					boolean intime = false;
					boolean inextensions=false;
                    	
					
					@Override
					public void startDocument() throws SAXException {
						super.startDocument();
					}
					
					@Override
					public void startElement(String uri, String localName,
							String name, Attributes atts) throws SAXException {
						if (localName.compareTo("wpt") == 0) {
							inwpt = true;
							String lat = atts.getValue("lat");
							String lon = atts.getValue("lon");
							// Longitude is passed before latitude. A missing or non-numeric
							// `lat`/`lon` throws, which aborts the whole read and returns null.
							geo = new Geocache(null, 0,0,Double.parseDouble(lon),Double.parseDouble(lat),
									0,null,2,null,null,null,null,null,null,null);
						} else if (localName.compareTo("name") == 0) {
							inname = true;
						    sb = new StringBuilder();
						} else if (localName.compareTo("desc") == 0) {
							indesc = true;
						    sb = new StringBuilder();
						} else if (localName.compareTo("ele") == 0) {
							inele = true;
						    sb = new StringBuilder();
						} else if (localName.compareTo("time") == 0) {
							intime = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("url") == 0) {
							inurl = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("urlname") == 0) {
							inurlname = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("link") == 0) {
							inlink = true;
							if (inwpt)
								geo.linkGeocache=atts.getValue("href");
							sb = new StringBuilder();
						} else if (localName.compareTo("text") == 0) {
							intext = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("cache") == 0) {
							incache = true;
							sb = new StringBuilder();												
						} else if (localName.compareTo("ext") == 0) {
                            // Only `ext` elements in the OruxMaps namespace inside a waypoint
                            // become extensions; others with the same local name are ignored.
                            if(inwpt && uri.equals(NS_EXT)){
                                inextensions=true;
								String tipo = atts.getValue("type");
								try {
									// A missing `subtype` makes `parseInt(null)` throw, and an
									// unknown `type` makes `valueOf` throw; both fall back to a
									// plain TEXTO extension with subtype 0.
									int subtipo = Integer.parseInt(atts.getValue("subtype"));
									wptExt = new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
								} catch (Exception ex) {
									wptExt = new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);
								}
								sb = new StringBuilder();
							}
						} 
					}
					
					@Override
					public void endElement(String uri, String localName,
							String name) throws SAXException {
						if (localName.compareTo("wpt") == 0) {
							inwpt = false;
							// The waypoint is added only when its end tag arrives, after all child
							// elements have filled it.
							r.add(geo);
						} else if (localName.compareTo("time") == 0) {
							intime = false;
							// A time that cannot be parsed is skipped, leaving `geo.time`
							// unchanged.
							try {
								if (inwpt)
									geo.time=leeDateTime(sb.toString());
								} catch (Exception ex) {
							}
						} else if (localName.compareTo("ele") == 0) {
							inele = false;
							if (inwpt)
								geo.alt = (float)Double.parseDouble(sb.toString());
						} else if (localName.compareTo("name") == 0) {
							inname = false;
							// A name inside `cache` moves the waypoint's earlier name into
							// `idGeocache` before it is replaced. For example,
							// `<wpt><name>GC1</name>…<cache><name>Old mill</name></cache></wpt>`
							// ends with idGeocache "GC1" and nombre "Old mill".
							if (incache)
								geo.idGeocache=geo.nombre;								
							if (inwpt)
								geo.nombre = sb.toString();
						} else if (localName.compareTo("desc") == 0) {
							indesc = false;
							if (inwpt)
								geo.descripcion = sb.toString();
						} else if (localName.compareTo("url") == 0) {
							inurl = false;
							if (inwpt)
								geo.linkGeocache=sb.toString();
						} else if (localName.compareTo("urlname") == 0) {
							inurlname = false;
							if (inwpt)
								geo.linkNombreGeocache=sb.toString();
						} else if (localName.compareTo("link") == 0) {
							inlink = false;
						} else if (localName.compareTo("text") == 0) {
							intext = false;
							// Only the `text` child of a `link` becomes the link title.
							if (inwpt && inlink) {
								geo.linkNombreGeocache=sb.toString();
							}
						} else if (localName.compareTo("cache") == 0) {
							incache = false;
						} else if (localName.compareTo("ext") == 0) {
							if (inwpt && uri.equals(NS_EXT)) {
								inextensions=false;
								// `wptExt` is null when the opening tag was not accepted, so
								// nothing is added then.
								if (wptExt != null) {
									wptExt.setData(sb.toString());
									geo.extensiones.add(wptExt);
									wptExt = null;									
								} 
							}
						} 
					}
					
					private Date leeDateTime(String fuente) throws Exception{
                        // Trailing Z selects the UTC parser. A bare 19-character
                        // "yyyy-MM-ddTHH:mm:ss" uses local time, and anything else must carry a
                        // numeric offset such as +0100. For example, "…T12:30:45.250Z" loses
                        // ".250" and is read as 12:30:45 UTC.
                        fuente = fuente.replaceFirst("\\.\\d+", ""); // fractional seconds are dropped
                        if(fuente.endsWith("Z"))
                            return sdfZ.parse(fuente);
                        else if (fuente.length()==19){
                            // sin zona horaria: se supone hora local
                            return sdLocal.parse(fuente);
                        } else {
                            return sdf.parse(fuente);
                        }
					}

					@Override
					public void characters(char[] ch, int start, int length)
							throws SAXException {
						// SAX may deliver one element's text in several chunks, so text is
						// appended, never assigned. The first matching flag in this chain decides
						// whether the chunk is kept.
						String text = new String(ch, start, length);
						if (inname) {
							if (inwpt) {
								sb.append(text);
							}
						} else if (indesc) {
							if (inwpt) {
								sb.append(text);
							}
						} else if (inele) {
							if (inwpt) {
								sb.append(text);
							} 
						} else if (intime) {
							if (inwpt) {
								sb.append(text);
							} 
						} else if (inextensions) {
							if (wptExt!=null) {
								sb.append(text);
							} 
						} else if (inurl) {
							if (inwpt) {
								sb.append(text);
							} 
						} else if (inurlname) {
							if (inwpt) {
								sb.append(text);
							} 
						} else if (intext) {
							if (inwpt && inlink) {
								sb.append(text);
							} 
						} 						
					}
				});
				InputSource inputSource = new InputSource();
                // The parser reads the bytes, so the file's declared encoding applies.
                in = new BufferedInputStream(new FileInputStream(filenameOriginal));
                inputSource.setByteStream(in);
                xr.parse(inputSource);
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error leyendo ruta:" + filenameOriginal);
			if (e.getMessage() != null) {
				Log.e("oruxmaps-->", e.getMessage());
			}
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

		// Drops the static references so the parsed objects are not kept alive between calls.
		curTramo = null;
		mp = null;
		pim=null;
		geo=null;

		return r;
	}
	
	/**
	 * Reads a GPX file by path or, when `filename` is null, from `is`. Returns a Track with one
	 * segment per route, track or non-empty track segment and all waypoints, or null on any error.
	 * With `reduce`, the result of KmlReaderDOM.reduce is returned instead.
	 */
	public synchronized static Track doRead(String filename, InputStream is, boolean reduce) {
		Track r = new Track();
		// Starting with no name lets the fallback after parsing detect that the metadata gave
		// none.
		r.nombre=null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat sdfZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Maps a GPX track `type` string to the Track's numeric type; strings not in the map
        // become 0.
        HashMap<String,Integer> tiposTrack = Track.tiposTrack();
		
		InputStream in=null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // localName and uri are read below
		try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(new DefaultHandler() {
					private StringBuilder sb;

					boolean inmetadata = false;
					boolean inwpt = false;
					boolean intrk = false;
					boolean inname = false;
					boolean indesc = false;
					boolean inrtept = false;
					boolean intrkpt = false;
					boolean inele = false;
					boolean intype = false;
					boolean intime = false;
					boolean inextensions=false;
					boolean inauthor=false;
					boolean incmt=false;
					
					@Override
					public void startDocument() throws SAXException {
						super.startDocument();
					}
					
					@Override
					public void startElement(String uri, String localName,
							String name, Attributes atts) throws SAXException {
						if (localName.compareTo("rtept") == 0) {
							inrtept = true;
							String lat = atts.getValue("lat");
							String lon = atts.getValue("lon");
							// Route points and track points are both stored as PuntoTrack, with
							// longitude first.
							mp = new PuntoTrack(Double.parseDouble(lon),Double.parseDouble(lat),0,0);
						} else if (localName.compareTo("wpt") == 0) {
							inwpt = true;
							String lat = atts.getValue("lat");
							String lon = atts.getValue("lon");
							// The waypoint is tied to the track being built and starts with type
							// 1.
							pim=new PuntoInteresMapa(r, 0,0,Double.parseDouble(lon),Double.parseDouble(lat),0,null,1,null,null);
						} else if (localName.compareTo("trkpt") == 0) {
							intrkpt = true;
							String lat = atts.getValue("lat");
							String lon = atts.getValue("lon");
							mp = new PuntoTrack(Double.parseDouble(lon), Double.parseDouble(lat),0,0);
						} else if (localName.compareTo("rte") == 0) {
							// Every `rte` and every `trk` opens a new segment. Points that appear
							// before any of `rte`, `trk` or `trkseg` have no segment, and adding
							// them throws.
							curTramo = r.anyadeSegmento();
						} else if (localName.compareTo("trk") == 0) {
							intrk = true;
							curTramo = r.anyadeSegmento();
						} else if (localName.compareTo("trkseg") == 0) {
							// Reuses the still-empty segment opened by `trk`. For example,
							// `<trk><trkseg>…</trkseg><trkseg>…</trkseg></trk>` yields two
							// segments, not three, because the first `trkseg` sees the `trk`
							// segment empty and the second sees it filled.
							if (curTramo == null || curTramo.trackPoints.size() > 0) {
								curTramo = r.anyadeSegmento();
							}
						} else if (localName.compareTo("metadata") == 0) {
							inmetadata = true;
						} else if (localName.compareTo("name") == 0) {
							inname = true;
						    sb = new StringBuilder();
						} else if (localName.compareTo("desc") == 0) {
							indesc = true;
						    sb = new StringBuilder();						    
						} else if (localName.compareTo("bounds") == 0){
							// se ignora
						} else if (localName.compareTo("ele") == 0) {
							inele = true;
						    sb = new StringBuilder();
						} else if (localName.compareTo("time") == 0) {
							intime = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("type") == 0) {
							intype = true;
							sb = new StringBuilder();
						} else if (localName.compareTo("ext") == 0) {
							// The opening tag of an extension is only accepted inside a waypoint
							// and in the OruxMaps namespace; otherwise `wptExt` stays as it was.
							if (inwpt && uri.equals(NS_EXT)) {
								inextensions=true;
								sb = new StringBuilder();	
								String tipo = atts.getValue("type");
								try {
									int subtipo = Integer.parseInt(atts.getValue("subtype"));
									wptExt = new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
								} catch (Exception ex) {
									wptExt = new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);
								}					
							} 
						} else if (localName.compareTo("author") == 0) {
							inauthor=true;
						} else if (localName.compareTo("cmt") == 0) {
							// A waypoint comment is kept as a TEXTO extension, not as a separate
							// field.
							if (inwpt){
								incmt=true;
								sb = new StringBuilder();
								wptExt = new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);
							}
						}
						
					}
					
					@Override
					public void endElement(String uri, String localName,
							String name) throws SAXException {
						if (localName.compareTo("wpt") == 0) {
							inwpt = false;
							r.wayPoints.add(pim);
						} else if (localName.compareTo("rtept") == 0) {
							inrtept = false;
							// Points are appended only at their end tag, after `ele` and `time`
							// have filled them.
							curTramo.trackPoints.add(mp);
						} else if (localName.compareTo("trkpt") == 0) {
							intrkpt = false;
							curTramo.trackPoints.add(mp);
						} else if (localName.compareTo("time") == 0) {
							intime = false;
							try {
								String text = sb.toString();
								// Point time wins over waypoint time, which wins over metadata
								// time. Point times are stored as epoch milliseconds, and
								// unparseable times are silently skipped.
								if (inrtept || intrkpt) {
									mp.time = leeDateTime(text).getTime();
								} else if (inwpt) {
									pim.time = leeDateTime(text);
								} else if (inmetadata) {
									r.fechaInicio = leeDateTime(text);
								}
							} catch (Exception ex) {
							}
						} else if (localName.compareTo("rte") == 0) {
							
						} else if (localName.compareTo("trkseg") == 0) {
							
						} else if (localName.compareTo("ele") == 0) {
							inele = false;
							// Waypoint elevation keeps its fraction as float. Point elevation is
							// truncated to int, so 123.9 becomes 123.
							double alt = Double.parseDouble(sb.toString());
							if (inwpt) {
								pim.alt = (float)alt;
							} else {
								mp.alt=(int)alt;
							}
						} else if (localName.compareTo("metadata") == 0) {
							inmetadata = false;
						} else if (localName.compareTo("name") == 0) {
							inname = false;
							if (inwpt) {
								pim.nombre = sb.toString();
							} else if (inmetadata && !inauthor) {
								r.nombre=sb.toString();
							}
						} else if (localName.compareTo("desc") == 0) {
							indesc = false;
							if (inwpt) {
								// Repeated `desc` elements on one waypoint are joined with a
								// newline.
								if (pim.descripcion==null)
									pim.descripcion = sb.toString();
								else
									pim.descripcion += "\n"+sb.toString();
							} else if (inmetadata) {
								r.descripcion=sb.toString();
							} 
						} else if (localName.compareTo("cmt") == 0) {
							incmt=false;
							// Stores the comment text and clears `wptExt` so a later element
							// cannot add it twice.
							if (wptExt!=null) {
								wptExt.setData(sb.toString());
								pim.extensiones.add(wptExt);
								wptExt=null;
							}
						} else if (localName.compareTo("trk") == 0) {
							intrk=false;
						} else if (localName.compareTo("type") == 0) {
							intype=false;
							if (inwpt) {
								PuntoInteresMapa.TiposWpts.TipoWpt wp = null;
								// Unknown waypoint type names fall back to type 1.
								wp = PuntoInteresMapa.tiposWpts.getTipoWpt(sb.toString());
								if (wp==null) {
									pim.tipo=1;
								} else {
									pim.tipo=wp.id;
								}
							} else if (intrk) {
								// The waypoint check comes first, so a `type` inside a waypoint
								// never changes the track type.
								Integer tipoTrack = tiposTrack.get(sb.toString());
								if (tipoTrack == null) {
									r.tipo=0;
								} else {
									r.tipo=tipoTrack.intValue();
								}
								
							}
						} else if (localName.compareTo("ext") == 0) {
							if (inwpt && uri.equals(NS_EXT)) {
								inextensions=false;
								if (wptExt != null) {
									wptExt.setData(sb.toString());
									pim.extensiones.add(wptExt);
									wptExt = null;									
								} 
							}
						} else if (localName.compareTo("author") == 0) {
							inauthor = false;
						} 
					}
					
					private Date leeDateTime(String fuente) throws Exception{
                        // Same rules as the geocache reader: the first ".digits" run is removed, Z
                        // means UTC, 19 characters means local time, and anything else needs a
                        // numeric offset.
                        fuente = fuente.replaceFirst("\\.\\d+", ""); // fractional seconds are dropped
                        if(fuente.endsWith("Z"))
                            return sdfZ.parse(fuente);
                        else if (fuente.length()==19){
                            // sin zona horaria: se supone hora local
                            return sdLocal.parse(fuente);
                        } else {
                            return sdf.parse(fuente);
                        }
					}

					
					@Override
					public void characters(char[] ch, int start, int length)
							throws SAXException {
						// Elevation and type text are collected in any context. Names and
						// descriptions are only kept inside a waypoint or the metadata block.
						String text = new String(ch, start, length);
						if (inname) {
							if (inwpt || inmetadata) {
								sb.append(text);
							}
						} else if (indesc) {
							if (inwpt || inmetadata) {
								sb.append(text);
							} 
						} else if (inele) {
							sb.append(text);
						} else if (intime) {
							if (inwpt || inrtept || intrkpt || inmetadata) {
								sb.append(text);
							} 
						} else if (inextensions) {
							if (wptExt!=null) {
								sb.append(text);
							} 
						} else if (intype) {
							sb.append(text);
						} else if (incmt) {
							if (inwpt) {
								sb.append(text);
							}
						}
					}
				});
				InputSource inputSource = new InputSource();
				// A given path takes precedence over `is`. When the path is null, the caller's
				// stream is wrapped and is also closed by the `finally` block.
				if (filename != null) {
					in = new BufferedInputStream(new FileInputStream(filename));
				} else {
					in = new BufferedInputStream(is);
				}
				inputSource.setByteStream(in);
				xr.parse(inputSource);
				
				
		} catch (Exception e) {
			// A null return means nothing from this file is usable; the partly built Track is
			// dropped.
			Log.e("oruxmaps-->", "error leyendo ruta:" + filename);
			if (e.getMessage() != null) {
				Log.e("oruxmaps-->", e.getMessage());
			}
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

		// Releases the shared working objects so the next call starts clean.
		curTramo = null;
		mp = null;
		pim = null;
		
		// ponemos nombre al track
		if (r.nombre == null || r.nombre.length() == 0) {
			// With no metadata name, a stream gets a timestamped name. A file uses its name with
			// ".gpx"/".GPX" removed, so "tracks/ruta.GPX" becomes "ruta".
			if (filename == null){
				r.nombre = "Track_OruxMaps_" + System.currentTimeMillis();
			} else {
				File f = new File(filename);
				r.nombre = f.getName().replace(".gpx","").replace(".GPX","");
			}
		}
		// A positive time on the first point replaces any start date taken from the metadata.
		PuntoTrack pt=r.primerPunto();
		if (pt!=null && pt.time > 0)
			r.fechaInicio=new Date(pt.time);
			
		// The parsed Track is handed to KmlReaderDOM.reduce and that result is returned.
		if (reduce)
			return KmlReaderDOM.reduce(r);
			
		
		return r;
	}

}
