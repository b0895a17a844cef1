/*
 * Callback for a newly created folder.
 */
package com.pelnoro.shared.objects;

import java.io.File;

public interface OnFolderListener{	
	void onNewFolder(File filepath);
}
