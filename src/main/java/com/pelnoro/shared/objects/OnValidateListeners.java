/*
 * Joins validators with AND: a file passes only if every member accepts it, and an empty set
 * accepts any file.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.util.HashSet;

public class OnValidateListeners extends HashSet<OnValidateListener>
  implements OnValidateListener {
  @Override
  public boolean isValid(File file) {
    if (!ListsEx.isEmpty(this)) {
      for (OnValidateListener listener : this) {
        // Stops at the first validator that rejects; HashSet order decides which ones run.
        if (listener.isValid(file)) continue;

        return false;
      }
    }

    return true;
  }
}
