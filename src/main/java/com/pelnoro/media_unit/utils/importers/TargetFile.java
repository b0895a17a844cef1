/*
 * Pairs a storage file name with the URL it is fetched from, and resolves that name inside the
 * FILES storage folder. Equality and hashing use both fields, so a set of targets merges two
 * entries only when name and url both match, with two nulls counting as equal.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ObjectEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class TargetFile {
    public String name;
    public String url;

    public TargetFile(String name, String url) {
        this.url = url;
        this.name = name;
    }

    public TargetFile(File file, String url) {
        // Only the file's last path element is kept, so its folder is dropped and getFile always
        // resolves the name in FILES.
        this(file.getName(), url);
    }

    public File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, name);
    }

    public boolean exists() {
        return getFile().exists();
    }

    @Override
    public int hashCode() {
        return ObjectEx.hashCodes(name, url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        return equals((TargetFile) o);
    }

    public boolean equals(TargetFile file) {
        return StringUtils.equals(name, file.name) && StringUtils.equals(url, file.url);
    }

}
