package com.pelnoro.shared.objects;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AtomicFileEx {
	/**
	 * Move file wrapper with ATOMIC_MOVE. Not all filesystems support atomic move, 
	 * if not we revert to REPLACE_EXISTING.
	 * 
	 * @param source source file.
	 * @param target destination file.
	 * @return true when success.
	 */
	public static boolean moveFile(File source, File target) {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
			// Listeners are notified only after a successful move.
			FileEx.OnFileListeners.onWriteFile(target);
			return true;
		}
		catch(AtomicMoveNotSupportedException e) {
			try {
				// The fallback still replaces the target but without the atomic guarantee. Other
				// IO failures return false without retrying.
				Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				FileEx.OnFileListeners.onWriteFile(target);
				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
