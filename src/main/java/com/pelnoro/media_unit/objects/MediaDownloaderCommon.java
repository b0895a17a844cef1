/*
 * Collects download targets for a response's additional, library and asset file lists into one
 * set, building each with getTarget. A link that already contains "://" is used as it is. A
 * relative link is joined to a chosen file server's host, with credential parameters added.
 * Entries that yield no target are skipped.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.URI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MediaDownloaderCommon extends MediaDownloader {

	public MediaDownloaderCommon(PLResponse data) {
		super(data);
	}
	
	protected static Set<TargetFile>	getAllTargets(PLResponse data) {
		Set<TargetFile> targetFiles = new HashSet<TargetFile>();
		
		// A null response or an empty list skips that list. All three lists feed the same set, so
		// the result is their union.
		if ((data != null) && (!CollectionsEx.isEmpty(data.additionalFiles))) {
			for (PLAdditionalFile additionalFile : data.additionalFiles) {
				TargetFile targetFile = getTarget(additionalFile);
				
				if (targetFile != null) {
					targetFiles.add(targetFile);
				}
			}
		}
		
		if ((data != null) && (!CollectionsEx.isEmpty(data.libraryFiles))) {
			for (PLAdditionalFile libraryFile : data.libraryFiles) {
				TargetFile targetFile = getTarget(libraryFile);
				
				if (targetFile != null) {
					targetFiles.add(targetFile);
				}
			}
		}
		
		if ((data != null) && (!CollectionsEx.isEmpty(data.assetFiles))) {
			for (PLAdditionalFile assetFile : data.assetFiles) {
				TargetFile targetFile = getTarget(assetFile);
				
				if (targetFile != null) {
					targetFiles.add(targetFile);
				}
			}
		}
		
		return targetFiles;
	}
	
	/**
	 * Returns null when the link is relative and either file-server use is off or there is no
	 * server list, and also when no server is found for servers.
	 */
	protected static TargetFile getTarget(PLAdditionalFile addtionalFile) {
		TargetFile targetFile = null;
		
		if (StringUtils.contains(addtionalFile.link, "://")) 
		{
			targetFile = new TargetFile(addtionalFile.name, addtionalFile.link);
		} else if (addtionalFile.useFileServer && (addtionalFile.fileServers != null)) {
			FileServer fileServer = addtionalFile.fileServers.getAny(addtionalFile.servers);
			if (fileServer == null) {
				PLLog.w("Could not find fileserver for additional file " + addtionalFile.name);
				return null;
			}
			
			// The map starts empty here, so only the credential parameters reach the URL;
			// Media.getUrl, by contrast, also merges the entry's options.
			Map<String, String> parameters = new HashMap<String, String>();
			
			if (addtionalFile.fileserverParameters != null) {
				if (addtionalFile.fileserverParameters.containsKey(FileServer.FileServerParamConstants.MAC)) {
	        		String key = addtionalFile.fileserverParameters.get(FileServer.FileServerParamConstants.MAC);
	        		parameters.put(key, PLCredentials.getPelnoRoID());
	        	}
	        	if (addtionalFile.fileserverParameters.containsKey(FileServer.FileServerParamConstants.HASH)) {
	        		String key = addtionalFile.fileserverParameters.get(FileServer.FileServerParamConstants.HASH);
	        		parameters.put(key, PLCredentials.getClientHash());
	        	}
				if (addtionalFile.fileserverParameters.containsKey(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX)) {
					String key = addtionalFile.fileserverParameters.get(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX);
					parameters.put(key, PLSyncJob.getLocalStoragePrefix());
				}
			}

			// The link is appended directly to the host string before the query parameters are
			// added.
			String url = URI.createURL(fileServer.getFullHostname() + addtionalFile.link, parameters);
			targetFile = new TargetFile(addtionalFile.name, url);
		}
		
		return targetFile;
	}
	
	
}
