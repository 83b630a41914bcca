package jp.co.dradania.exilimconnectnext.util;

import java.io.File;

/**
 * File name helpers. An extension is the part of the last path component after its last dot,
 * without the dot ("MOV", "JPG", "mp4"); a name with no dot (such as a folder's), a leading dot
 * only or a trailing dot has the empty one.
 */
public class FileUtil {

    public static String pathExtension(File file) {
        return (file != null) ? pathExtension(file.getName()) : null;
    }

    /**
     * Returns "" when the name has no extension, null for null.
     */
    public static String pathExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * The file's name without its extension, e.g. "CIMG0001" for .../CIMG0001.JPG; null for null.
     */
    public static String stringByDeletingPathExtension(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        String extension = pathExtension(name);
        return !extension.isEmpty() ? name.substring(0, name.length() - extension.length() - 1) : name;
    }
}
