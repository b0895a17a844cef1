/*
 * HashSet of file listeners that is itself one, forwarding each folder, new-file and write event
 * to every member.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class OnFileListeners extends HashSet<OnFileListener> implements OnFileListener{

	@Override
	public void onNewFolder(File folder) {
		// Iterating a copy lets listeners add or remove themselves during the call without a
		// ConcurrentModificationException.
		for(OnFileListener listener : new ArrayList<OnFileListener>(this)){
			listener.onNewFolder(folder);
		}
	}

	@Override
	public void onNewFile(File file) {
		for(OnFileListener listener : new ArrayList<OnFileListener>(this)){
			listener.onNewFile(file);
		}
	}

	@Override
	public void onWriteFile(File file) {
		for(OnFileListener listener : new ArrayList<OnFileListener>(this)){
			listener.onWriteFile(file);
		}
	}

}
