/*
 * Builds a Wms object from a WMS GetCapabilities XML document, either downloaded or read from a
 * file or string. It takes the service title, a jpeg or png GetMap format, the GetMap base URL and
 * a tree of Layer objects. getWms appends the GetCapabilities query, downloads the body and passes
 * it to leeWms(String), then calls normaliza on the result. Both leeWms overloads pick the
 * encoding from the first line and hand the bytes to extraeWms, which parses with DOM and calls
 * extraeLayer for the nested Layer elements. avalLayers then lists the names of leaf layers that
 * have a format, srs and name.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms;
import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms.Layer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class WMStool {

	/**
	 * When a layer's SRS/CRS text contains this code, it is stored as the layer's srs without
	 * checking any other codes in that text.
	 */
	public static final String EPSG = "EPSG:4326"; 
	
	/**
	 * Collects names depth-first in document order starting from wms.layer, and gives an empty
	 * array when there is no root layer.
	 */
	public static String[] avalLayers(Wms wms){
		String res[] = new String[]{};
		ArrayList<String> layers = new ArrayList<String>();
		avalLayers(wms.layer, layers);
		return layers.toArray(res);
	}

	/**
	 * A layer with children contributes only through them, even if it has its own name. A leaf is
	 * added only when format, srs and name are all non-null.
	 */
	private static ArrayList<String> avalLayers(Layer layer,ArrayList<String> layers){
		if (layer == null) return layers;
		if (layer.layers != null) {
			for (Layer lay: layer.layers)
				avalLayers(lay,layers);	
		} else if (layer.format != null && layer.srs != null && layer.nombre != null) {
			layers.add(layer.nombre);
		}
		return layers;
	}
	
	/**
	 * The service-level format is copied onto the root. The root's srs and format are then pushed
	 * down, because leaf layers in a capabilities document often declare neither.
	 */
	private static void normaliza(Wms wms){
		if (wms.layer == null) return;
		if (wms.format != null) wms.layer.format = wms.format;
		if (wms.layer.layers == null) return;
		for (Layer lay : wms.layer.layers)
			extiende(lay, wms.layer.srs, wms.layer.format);
	}
	
	/**
	 * Non-null inherited values overwrite the child's own, and recursion passes on the child's
	 * resulting values. For example, a root srs of EPSG:4326 replaces a grandchild's own srs.
	 */
	private static void extiende(Layer capa, String srs, String format){
		if (srs != null) capa.srs = srs;
		if (format != null) capa.format = format;
		if (capa.layers == null) return;
		for (Layer lay : capa.layers)
			extiende(lay, capa.srs, capa.format);
	}
	
	/**
	 * Extrae un objeto Wms a partir de un capabilities 
	 * @param url Ejemplo: http://onearth.jpl.nasa.gov/wms.cgi?
	 * @return Objeto Wms
	 * @throws Exception If anything goes wrong
	 */	
	public static Wms getWms(String url) throws Exception{
		if (!url.contains("?"))
			url = url + "?";
		else if (!url.endsWith("&") && !url.endsWith("?"))
			url = url + "&";
		url += "service=WMS&request=GetCapabilities";
        // 12 seconds, used for both the connect timeout and the socket read timeout.
        int connection_Timeout = 12000;
    	final HttpParams my_httpParams = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
    	HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
    	final HttpClient client = new DefaultHttpClient(my_httpParams);
		final HttpGet request = new HttpGet(url);
		HttpResponse response;
			response = client.execute(request);
		
		HttpEntity entity = response.getEntity();
		if (entity == null) throw new Exception();
		// If parsing fails, leeWms returns null instead of throwing.
		Wms wms = leeWms(HTTPRequestHelper.inputStreamToString(entity.getContent()));
		normaliza(wms);
		return wms;
	}
	
	/**
	 * Extrae un objeto Wms a partir de un capabilities 
	 * @param file Fichero con un capabilities
	 * @return Objeto Wms, o null si falla
	 */	
	public static Wms leeWms(File file){
		Wms res = null;
		try {
			// Only the first line, normally the XML declaration, is checked; if it mentions
			// iso-8859-1 that charset is used, otherwise UTF-8. An empty file makes readLine
			// return null, and the resulting error is caught below.
			String encode = "utf-8";
			BufferedReader input = null;
		      try {
		          input = new BufferedReader(new FileReader(file));
		          if (input.readLine().toLowerCase().contains("iso-8859-1"))
		        	  encode = "iso-8859-1";
		     } finally {
		    	 if (input != null)
		    		 input.close();
			}

			// The file is opened again so the parser starts from the first byte.
			FileInputStream in = new FileInputStream(file);
			try {
				res = extraeWms(in, encode);
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			return null;
		}
		return res;
	}	

	/**
	 * Extrae un objeto Wms a partir de un capabilities en un String
	 * @param capabilities Texto de un capabilities
	 * @return Objeto Wms, o null si falla
	 */	
	public static Wms leeWms(String capabilities){
		Wms res = null;
		try {
			String encode = "utf-8";
			BufferedReader input = null;
		      try {
		          input = new BufferedReader(new StringReader(capabilities));
		          if (input.readLine().toLowerCase().contains("iso-8859-1"))
		        	  encode = "iso-8859-1";
		     } finally {
		    	 if (input != null)
		    		 input.close();
			}

			// The string is encoded in the detected charset and the parser is told that same
			// charset, so the bytes match their declared encoding.
			res = extraeWms(new ByteArrayInputStream(capabilities.getBytes(encode)), encode);
		} catch (Throwable e) {
			return null;
		}
		return res;
	}	
	
	/**
	 * Extrae un objeto Wms a partir de un capabilities 
	 * @param in InputStream del capabilities
	 * @param encode Tipo de encode del InputStream
	 * @return Objeto Wms 
	 * @throws Exception If anything goes wrong
	 */
	private static Wms extraeWms(InputStream in, String encode) throws Exception {
		Wms res = new Wms();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because getLocalName is used for name checks, and it gives
		// null for nodes built without namespace support.
		factory.setNamespaceAware(true);
		// No resolver entidades externas del documento recibido
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// el parser no admite estas opciones
		}
		InputSource inputSource = new InputSource(in);
		inputSource.setEncoding(encode);
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(inputSource);
		Element root = xml.getDocumentElement();
		if (root == null) throw new Exception();
		String s = root.getLocalName();
		// Accepts root names such as WMT_MS_Capabilities or WMS_Capabilities.
		if (!s.contains("Capabilities")) throw new Exception();
		Element service = (Element) xml.getElementsByTagName("Service").item(0);
		res.name = ((Text) ((Element)service.getElementsByTagName("Title").item(0)).getFirstChild()).getNodeValue();
		// Nodo Request
		
		Element getMap = (Element) xml.getElementsByTagName("GetMap").item(0);
		if (getMap == null) throw new Exception();
		// The first Format in document order that contains jpeg or png wins. For example,
		// image/png followed by image/jpeg selects image/png.
		NodeList nl = getMap.getElementsByTagName("Format");
		int cont = nl.getLength();
		for (int i=0;i<cont;i++){
			Element element = (Element) nl.item(i);
			String format = ((Text) element.getFirstChild()).getNodeValue();
			if (format.contains("jpeg")) {
				res.format = format;
				break;
			} else if (format.contains("png")) {
				res.format = format;
				break;
			}
		}
		if (res.format == null) throw new Exception();
		Element getElement = (Element) getMap.getElementsByTagName("Get").item(0);
		if (getElement == null)  throw new Exception();
		Element onlineResource = (Element) getElement.getElementsByTagName("OnlineResource").item(0);
		if (onlineResource == null) throw new Exception();
		// The base URL is completed as in getWms so that callers can append GetMap parameters
		// directly.
		res.url = onlineResource.getAttribute("xlink:href");
		if (!res.url.contains("?"))
			res.url = res.url + "?";
		else if (!res.url.endsWith("&") && !res.url.endsWith("?"))
			res.url = res.url + "&";
		// Capability
		nl = xml.getElementsByTagName("Capability").item(0).getChildNodes();
		cont = nl.getLength();
		for (int i=0;i<cont;i++){
			Node child = nl.item(i);
			if (child instanceof Element){
				if (child.getLocalName().equals("Layer")){
					res.layer = res.new Layer();
					extraeLayer((Element)child,res,res.layer);
					break;
				}
			}
		}

		return res;
	}
	
	/**
	 * Reads only the direct children of layerElement and recurses into nested Layer elements.
	 * Layer is an inner class of Wms, so each new one is created through wms.new Layer().
	 */
	private static void extraeLayer(Element layerElement, Wms wms, Layer layer) {
		NodeList nl = layerElement.getChildNodes();
		int cont = nl.getLength();
		for (int i=0;i<cont;i++){
			Node child = nl.item(i);
			if (child instanceof Element){
				String name = child.getLocalName();
				if (name.equals("Layer")){
					if (layer.layers == null)
						layer.layers = new ArrayList<Layer>();
					Layer lay = wms.new Layer();
					layer.layers.add(lay);
					extraeLayer((Element)child,wms, lay);
				} else if (name.equals("Name")){
					layer.nombre = ((Text) child.getFirstChild()).getNodeValue(); 
				} else if (layer.srs == null && (name.equals("SRS") || name.equals("CRS"))){
					layer.srs = ((Text) child.getFirstChild()).getNodeValue();
					if (!layer.srs.contains(EPSG)){
						// The text may be a space-separated list; the first token that
						// Wms.getParamEpsg recognizes is kept. It is also written to wms.srs, so
						// the service-level value comes from the last layer that set it.
						String [] p = layer.srs.split (" ");
						layer.srs = null;
						Object [] params = null; 
						for (int j=0;j<p.length;j++){
							params = Wms.getParamEpsg(p[j]);
							if (params != null){
								layer.srs = p[j];
								wms.srs = p[j];
								break;
							}
						}
					} else {
						layer.srs = EPSG;
						wms.srs = EPSG;
					}
				} else if (name.equals("Title")) {
					layer.titulo = ((Text) child.getFirstChild()).getNodeValue();
				}else if (name.equals("Format") && layer.format == null){
					String format = ((Text) child.getFirstChild()).getNodeValue();
					if (format.contains("jpeg")) {
						layer.format = format;
					} else if (format.contains("png")) {
						layer.format = format;
					}
				}
			}
		}
	}
}
