/*
 * Holds one zip entry's name and its contents decoded as text, as built by ZipArchive.getContent.
 */
package com.pelnoro.shared.objects;

public class ZipArchiveContentFile {
    public String name;
    public String data;

    public ZipArchiveContentFile(String name, String data) {
        this.name = name;
        this.data = data;
    }
}
