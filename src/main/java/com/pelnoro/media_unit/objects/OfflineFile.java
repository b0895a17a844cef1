/*
 * Plain holder pairing a local target file with its download URL and source.
 */
package com.pelnoro.media_unit.objects;

import java.io.File;

public class OfflineFile {

    public File target;
    public String url;
    public String source;

}
