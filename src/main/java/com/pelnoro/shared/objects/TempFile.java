/*
 * File whose finalizer deletes the file through FileEx.deleteFile, so the file lasts only until
 * garbage collection finalizes this object, at no fixed time.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.net.URI;

public class TempFile extends File {

	public TempFile(String path) {
		super(path);
	}

	public TempFile(String dirPath, String fileName) {
		super(dirPath, fileName);
	}

	public TempFile(File dir, String fileName) {
		super(dir, fileName);
	}

	public TempFile(URI uri) {
		super(uri);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		FileEx.deleteFile(this);
	}

}
