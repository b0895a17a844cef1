/*
 * HashSet of folder listeners that is itself one, forwarding each new folder to every member
 * through a copy of the set.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class OnFolderListeners extends HashSet<OnFolderListener> implements OnFolderListener{
	@Override
	public void onNewFolder(File folder) {
		for(OnFolderListener listener : new ArrayList<OnFolderListener>(this)){
			listener.onNewFolder(folder);
		}
	}

}
