/*
 * Predicate that accepts or rejects a single file.
 */
package com.pelnoro.shared.objects;

import java.io.File;

public interface OnValidateListener {
    boolean isValid(File file);
}
