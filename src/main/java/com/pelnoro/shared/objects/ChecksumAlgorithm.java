/*
 * Lists the supported checksum algorithms, of which MD5 is the only one.
 */
package com.pelnoro.shared.objects;

public enum ChecksumAlgorithm {
	MD5
}
