/*
 * Fetches a web page, injects JavaScript workarounds and a viewport sized to the target area, and
 * returns the rewritten page with its response metadata, or null when there is nothing to rewrite.
 * get makes the request, copies the usable response headers and works out the content type and
 * charset from them. getData applies the same sizing to HTML the caller already holds. The nested
 * response class stores one result as a JSON header file plus a body file at the same path with a
 * ".dat" extension, and reads such a pair back.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HtmlUtils;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.WebReasons;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class HtmlLoadInjection {
	
	private static final int CONNECT_TIMEOUT	= 10000;
	private static final int TIMEOUT			= 30 * 1000;
	
	/**
	 * True only for URLs that are neither integrations nor gadgets and whose body contains the
	 * literal "<xmp>.</xmp>". The integration and gadget checks come first, so those URLs are
	 * never refused whatever their body holds.
	 */
	private static boolean isInjectViewportDisallowedForData(String url, String data) {
		
		if (PLItemViewWeb.isIntegration(url)) {
			return false;
		}
		
		if (PLItemViewWeb.isGadget(url)) {
			return false;
		}
		
		if ((!StringUtils.isEmpty(data)) && (data.contains("<xmp>.</xmp>"))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns null when the response is missing, the status is not 200, the body is empty, the
	 * marker rule refuses the page or injection changes nothing. It also returns null on any
	 * exception, because the catch below swallows it.
	 */
	public static HtmlLoadInjectionResponse get(String url, SizeEx size) {
		try {
			HttpRequest httpRequest 	= new HttpRequest();
			httpRequest.name			= "web";
			httpRequest.url				= url;
			HttpResponse httpResponse 	= httpRequest.get();
			
			if (httpResponse != null) {
				String data 		= httpResponse.getBody();
			
				if (!StringEx.isEmpty(data) &&
					(httpResponse.statusCode == 200))
				{
					if (HtmlLoadInjection.isInjectViewportDisallowedForData(url, data)) {
						return null;
					}
					
					// The untouched body is kept so the comparison below can tell whether either
					// injection step changed the page.
					String body		= data;
					data 			= HtmlUtils.injectJsWorkarounds	(data, size);
					data 			= HtmlUtils.injectViewPort		(data, size);
					
					// An unchanged page yields no response object, so only pages that were
					// actually rewritten are returned.
					if ((StringUtils.isNotEmpty(data)) &&
						(!StringUtils.equals(data, body))) 
					{
						// These defaults stay in place when there is no "Content-Type" header to
						// parse.
						String contentType = MimeTypeConstants.HTML.value;
						String charSet = "binary";
						
						Map<String, String> headers = new HashMap<String, String>();
						
						for (String headerKey : httpResponse.headers.keySet()) {
							String headerValue = httpResponse.headers.get(headerKey);
							
							// Headers with an empty name or value are left out of the copied map.
							if ((StringUtils.isEmpty(headerKey) || 
								(StringUtils.isEmpty(headerValue)))) 
							{
								continue;
							}
							
							String value = headerValue;
							// The name is matched case-insensitively and the value is replaced
							// with "binary", or with the JS mime value for ".js" URLs. The
							// server's original encoding value is not kept.
							if ("Content-Encoding".equalsIgnoreCase(headerKey)) {
								value = "binary";
								
								// forces the js mime type for js files
								if (url.endsWith(".js")) {
									value = MimeTypeConstants.JS.value;
								}

							}
							
							headers.put(headerKey, value);
						}
	
						// This lookup is case-sensitive, unlike the Content-Encoding check, so a
						// header stored as "content-type" leaves both defaults in place. Otherwise
						// the parsed mime type and charset are passed to StringEx.trimToString
						// with the current values as the fallback argument.
						if (headers.containsKey("Content-Type")) {
							String contentTypeString = headers.get("Content-Type");
							contentType = StringEx.trimToString(HtmlUtils.getMimeType(contentTypeString), contentType);
							charSet		= StringEx.trimToString(HtmlUtils.getCharSet(contentTypeString), charSet);
						}
						
						// The body is handed back as one string, so the copied Transfer-Encoding
						// header is dropped.
						headers.remove("Transfer-Encoding");
						
						// js files are always served as text/javascript
						if (url.endsWith(".js")) {
							contentType = "text/javascript"; 
						}
						
	
						// Only a 200 status reaches this point, so the reason phrase is always the
						// one WebReasons gives for 200.
						return new HtmlLoadInjectionResponse(contentType, charSet, data, httpResponse.statusCode, WebReasons.getReasonPhrase(httpResponse.statusCode), headers);
					}
				}
			}
		} catch (Exception e) { }
		
		return null;
	}
	
	/**
	 * Returns null when size is empty or when injection leaves the data unchanged. For a 1920x1080
	 * size, the asset script receives the parameters width "1920" and height "1080". The viewport
	 * is injected first and the script after it.
	 */
	public static String getData(String url, String data, SizeEx size) {
		if (!SizeEx.isEmpty(size)) {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("width",  String.valueOf(size.w));
			parameters.put("height", String.valueOf(size.h));
			String js = AssetsEx.getString("jsinjections/windowInnerSize.js", parameters);
			
			String injected = HtmlUtils.injectJs(HtmlUtils.injectViewPort(data, size), js);
			
			// replaces the page's own refresh function with an empty one
			if (StringUtils.startsWith(url, "https://booking.example/bokning/lista.aspx")){
				injected = HtmlUtils.injectJs(injected, "function refresh() { }");
			}
			
			if ((StringUtils.isNotEmpty(injected)) &&
				(!StringUtils.equals(injected, data))) {
				return injected;
			}
			
		}
		
		return null;
	}
	
	/**
	 * Holds one rewritten response. contentEncoding carries the charset given to the constructor,
	 * not the value of the Content-Encoding header.
	 */
	public static class HtmlLoadInjectionResponse {
		
		public String body;
		public int statusCode;
		public String reasonPhrase;
		
		public Map<String, String> headers;		
		public String contentType;
		public String contentEncoding;
		
		HtmlLoadInjectionResponse(String contentType, String charSet, String body, int statusCode, String reasonPhrase, Map<String, String> headers) {
			this.body 				= body;
			this.headers			= headers;	
			this.statusCode 		= statusCode;
			this.contentType 		= contentType;
			this.reasonPhrase 		= reasonPhrase;
			this.contentEncoding 	= charSet;
		}
		
		private HtmlLoadInjectionResponse(File aHeaderFile, File aBodyFile) {
			load(aHeaderFile, aBodyFile);
		}
		
		/**
		 * load catches and prints its own exceptions, so unreadable files still produce an object,
		 * and any field not yet read stays null or 0.
		 */
		public static HtmlLoadInjectionResponse get(File aHeaderFile, File aBodyFile) {
			HtmlLoadInjectionResponse htmlResponse = null;
			
			try {
				htmlResponse = new HtmlLoadInjectionResponse(aHeaderFile, aBodyFile);
			} catch (Exception e) { }
			
			return htmlResponse;
		}
		
		public static HtmlLoadInjectionResponse get(File aFile) {
			// The body file is the header file's absolute path with its extension replaced by
			// ".dat"; for example, "/cache/page.json" pairs with "/cache/page.dat".
			return get(aFile, new File(StringEx.getAbsolutePathWithoutExtension(aFile) + ".dat"));
		}
			
		/**
		 * The header file is written before the body file, so a failure while building the JSON or
		 * writing the header file leaves the body unwritten. Errors are printed, not rethrown.
		 */
		public void save(File aHeaderFile, File aBodyFile) {
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("statusCode", 	 	statusCode);
				jObj.put("contentType",  	contentType);
				jObj.put("reasonPhrase", 	reasonPhrase);
				jObj.put("contentEncoding",	contentEncoding);
				jObj.put("headers",		 	MapEx.toJSON(headers));
				
				String jString = jObj.toString();
				if (!StringUtils.isEmpty(jString)) {
					FileEx.writeString(aHeaderFile, jString);
					FileEx.writeString(aBodyFile, body);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void save(File aFile) {
			save(	aFile, 
					new File(	StringEx.getAbsolutePathWithoutExtension(aFile) + 
								".dat"));
		}
		
		public void load(File aFile) {
			load(	aFile, 
					new File(	StringEx.getAbsolutePathWithoutExtension(aFile) + 
								".dat"));
		}
		
		/**
		 * Removes the header file and the ".dat" body file that belongs to it.
		 */
		public static void delete(File aFile) {
			FileEx.deleteFile(aFile);
			FileEx.deleteFile(new File(StringEx.getAbsolutePathWithoutExtension(aFile) + ".dat"));
		}
		
		/**
		 * Reads the same keys that save writes; the fields are assigned in order, so a failure
		 * part way through leaves the later fields unchanged.
		 */
		public void load(File aHeaderFile, File aBodyFile) {
			try {
				JSONObjectEx jObj 	= new JSONObjectEx(aHeaderFile);
				
				headers 			= jObj.getStringMap	("headers");
				statusCode 			= jObj.getInt		("statusCode");
				contentType 		= jObj.getString	("contentType");
				reasonPhrase 		= jObj.getString	("reasonPhrase");
				contentEncoding 	= jObj.getString 	("contentEncoding");
				
				body 				= FileEx.readString	(aBodyFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
