package com.zenlalio.appdata.file;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

/*
* A file name filter for finding specific files:
 *  Cache file: containing only digits in name, (such as 12345634534)
 *  Dir file: file ends with ".tmp"
*/
final class TypedFileFilter implements FileFilter {

    private int type;

    TypedFileFilter(int type) {
        this.type = type;
    }

    @Override
    public final boolean accept(File file) {
        // Type 3 accepts regular files named only with digits. Type 7 accepts directories ending
        // in ".tmp". Any other type accepts nothing.
        switch (type) {
            case 3:
                return file.isFile() && TextUtils.isDigitsOnly(file.getName());
            case 7:
                return file.isDirectory() && file.getName().endsWith(".tmp");
            default:
                return false;
        }
    }
}
