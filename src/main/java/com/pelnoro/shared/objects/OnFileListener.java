/*
 * Callbacks for a new folder, a new file and a file write.
 */
package com.pelnoro.shared.objects;

import java.io.File;

public interface OnFileListener{	
	void onNewFolder(File folder);
	void onNewFile(File file);
	void onWriteFile(File file);
}
