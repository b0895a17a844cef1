/*
 * Describes one media entry read from JSON and resolves it to a download URL and a named
 * TargetFile. getUrl takes endpoint in preference to url; a relative path is prefixed with a file
 * server's host and given credential query parameters when file-server use is on. The file-server
 * fields are not set by the constructor and must be assigned before getUrl needs them. Each
 * getTarget overload builds its parameter map and ends in the Map version.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Media {
	private static final String	TAG = "Media";
	private String	url;
	public String	name;
	public String	endpoint;
	public Map<String, String>	options;
	public String	backgroundColor;
	public boolean useFileServer;
	public FileServers fileServers;
	public long	servers;
	public Map<FileServer.FileServerParamConstants, String> fileserverParameters;
	
	/**
	 * The getters run in order and any exception is swallowed, so a failure at "name" leaves
	 * endpoint, options and backgroundColor null.
	 */
	public Media(JSONObjectEx jObj) {
		try {
			url				= jObj.getString("url");
			name			= jObj.getString("name");
			endpoint	  	= jObj.getString("endpoint");
			options 		= jObj.getStringMap("options");
			backgroundColor	= jObj.getString("backgroundColor");
		} catch (Exception e) {}
	}
	
	/**
	 * The given parameters map is changed in place: the credential values are put into it before
	 * the URL is built.
	 */
	public String getUrl(Map<String, String> parameters) {
		String uri = !StringUtils.isEmpty(this.endpoint) ? this.endpoint : this.url;
		
		// Only a path without "://" that HttpUtils does not treat as a URL goes to a file server,
		// and only when useFileServer is set. fileServers must be non-null then, or the call
		// throws.
		if ((!StringUtils.contains(uri, "://")) && 
			(useFileServer && !HttpUtils.isUrl(uri))) 
		{
	    	FileServer fileServer = fileServers.getAny(servers);
	        if (fileServer == null) {
	        	PLLog.w("Could not find fileserver for file " + name);
	        	return null;
	        }
	        
	        // Each role present in fileserverParameters maps to the query key the server expects.
	        // That key gets the device ID, the client hash or the local storage prefix.
	        if (fileserverParameters != null) {
	        	if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.MAC)) {
	        		String key = fileserverParameters.get(FileServer.FileServerParamConstants.MAC);
	        		parameters.put(key, PLCredentials.getPelnoRoID());
	        	}
	        	if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.HASH)) {
	        		String key = fileserverParameters.get(FileServer.FileServerParamConstants.HASH);
	        		parameters.put(key, PLCredentials.getClientHash());
	        	}
				if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX)) {
					String key = fileserverParameters.get(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX);
					parameters.put(key, PLSyncJob.getLocalStoragePrefix());
				}
	        }
	        
	        // The path is appended directly to the host string, so it must begin with whatever
	        // separator the host string lacks.
	        uri = fileServer.getFullHostname() + uri;
		}
		
		return URI.createURL(uri, parameters);
	}
	
	public TargetFile getTarget(String nameSuffix) {
		Map<String, String> map = new HashMap<String, String>();
		return getTarget(nameSuffix, map);
	}
	
	public TargetFile getTarget() {
		return getTarget(null, new HashMap<String, String>());
	}
	
	/**
	 * The format travels as the "PelnoRoFormat" parameter.
	 */
	public TargetFile getTarget(String nameSuffix, String format) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("PelnoRoFormat", format);
		return getTarget(nameSuffix, map);
	}
	
	public TargetFile getTarget(String nameSuffix, Map<String, String> parameters) {
		// The entry's options and the caller's parameters are merged into one map, and getUrl then
		// adds the credential values to it.
		String url = getUrl(MapEx.merged(options, parameters));
		// A null suffix becomes empty, so the name stays the entry's own name.
		String name = this.name + StringUtils.trimToEmpty(nameSuffix);
		return new TargetFile(name, url);
	}
	
}
