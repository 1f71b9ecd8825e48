package com.lanrenix.util.FileUtils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * File and Uri helpers used beside {@link MimeTypes}.
 */
public final class FileUtils {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileUtils() {
    }

    /**
     * Returns the extension of the file name with its leading dot, e.g. ".pdf" for "notes.pdf",
     * or "" when the name has none. Only the part after the last path separator is examined.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot > slash) {
            return fileName.substring(dot);
        }
        return "";
    }

    /**
     * Returns a File for the path of the Uri. For content Uris this is not a readable file, but
     * its name is the Uri's last path segment.
     */
    public static File getFile(Uri uri) {
        String path = uri.getPath();
        return new File(path != null ? path : "");
    }

    /**
     * Builds an intent that lets the user pick any openable file.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Formats a byte count for display, e.g. 512 gives "512 B" and 1536 gives "1.5 KB". Each unit
     * step is 1024 times the previous one.
     */
    public static String getFormattedByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + BYTE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, BYTE_UNITS[unit]);
    }
}
