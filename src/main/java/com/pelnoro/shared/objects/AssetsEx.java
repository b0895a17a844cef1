package com.pelnoro.shared.objects;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AssetsEx {
	private static final String TAG = AssetsEx.class.getName();
	
	public static String getString(String path, Map<String, String> replaceArgs) {
		// Variables are replaced in the result of getString, which is null for a missing or
		// unreadable asset.
		return StringEx.replaceVariables(getString(path), replaceArgs);
	}
	
	public static String getString(String path) {
		// Stays null when the asset cannot be opened or read.
		String result = null;
		try {
			StringBuilder buf = new StringBuilder();
		    InputStream json = ContextEx.getInstance().getAssets().open(path);
		    BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
		    String str;
		    while ((str = in.readLine()) != null) {
		        // Every line, including the last, gets a trailing newline, so a file without a
		        // final newline gains one.
		        buf.append(str).append("\n");
		    }
		    in.close();
		    result = buf.toString();
		}
		catch(Exception e) {}
		
		return result;
	}
	
	public static String[] listAssets (String path) {
		try {
			return ContextEx.getInstance().getAssets().list(path);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public static InputStream getInputStream (String path) {
		try {
			return ContextEx.getInstance().getAssets().open(path);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Iterate through the assets folder an extract all custom files to the target directory.
	 * Built in asset files like (icudtl.dat, sounds, ...) are ignored
	 */
	private static boolean extract(AssetManager assetManager, String path, File destDir) {
		// Built-in entries are filtered out by name at every level. A null list (listing failed)
		// skips the directory entirely.
		List<String> paths = AssetsUtils.list(assetManager, path);

		if(!ListsEx.isEmpty(paths)) {
			FileEx.mkdirs(destDir);
			
			for(String filename : paths) {
	        	InputStream in = null;
	        	FileOutputStream out = null;
	        	try {
	        		in = assetManager.open(path + (!StringUtils.isEmpty(path) ? "/" : "") + filename);
	        	}
	        	catch(Exception e) {}
	        	
	        	// AssetManager.open fails on directories, so a failed open is taken to mean a
	        	// subfolder and the walk recurses.
	        	if(in == null) {
	        		// Not openable as a file, so treat it as a directory
	        		extract(assetManager, path + (!StringUtils.isEmpty(path) ? "/" : "") + filename, new File(destDir.getAbsolutePath() + "/" + filename));
	        	}
	        	else {
		            try {	
		            	File newFile = new File(destDir.getAbsolutePath() + "/" + filename);
		                FileEx.mkdirs(newFile.getParentFile());
		                out = new FileOutputStream(newFile);
	
		                IOUtils.copy(in, out);
		                // Flushed through FileEx before both streams are closed in finally.
		                FileEx.flush(newFile, out);
		            } 
		            catch(IOException e) {
		            	Log.e(TAG, "Failed to copy asset file: " + filename, e);
		            }
		            finally {
		            	FileEx.close(out);
		            	FileEx.close(in);
					}   
	        	}
			}
		}
		
		// Always true once reached. Per-file copy failures are only logged.
		return true;
	}
	
	/**
	 * Iterate through the assets folder an extract all relevant files to the target directory.
	 * Relevant files contain all user customized data within the assets root directory,
	 * which excludes build in folders and files like (icudtl.dat, sounds, etc ...)
	 * @param targetDir target destination directory.
	 * @return true when the files where extracted.
	 * @see AssetsUtils#isBuiltin
	 */
	public static boolean extractTo (File targetDir) {
        try {
			// Starts at the asset root. Any exception escaping the walk makes this return false.
			return extract(ContextEx.getInstance().getAssets(), "", targetDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
	}
}
