/*
 * Lists asset entries under a path and drops built-in ones, judged by case-insensitive substring
 * matches on the entry name.
 */
package com.pelnoro.shared.objects;

import android.content.res.AssetManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AssetsUtils {
	public static List<String> list(AssetManager assetManager, String path) {
    	try	{
    		List<String> paths = ListsEx.of(assetManager.list(path));
    		
    		// Keeps only entries for which isBuiltin is false, so a name like "my_images" is also
    		// dropped because it contains "images".
    		return ListsEx.filter(paths, p -> {
    			return AssetsUtils.isCustom(p);
  		    });
    	}
    	catch(Exception e)	{
    	}
    	
    	// Null means that listing the path or filtering it threw.
    	return null;
	}
	
	public static boolean isCustom(String p) {
		return !isBuiltin(p);
	}
	
	public static boolean isBuiltin(String p) {
		if(StringUtils.containsIgnoreCase(p, "locale")) return true;
		if(StringUtils.containsIgnoreCase(p, "snapshot")) return true;
		if(StringUtils.containsIgnoreCase(p, "icudtl.dat")) return true;
		if(StringUtils.containsIgnoreCase(p, "resources")) return true;
		if(StringUtils.containsIgnoreCase(p, "webkit")) return true;
		if(StringUtils.containsIgnoreCase(p, "sounds")) return true;
		if(StringUtils.containsIgnoreCase(p, "images")) return true;
		return false;
	}
}
