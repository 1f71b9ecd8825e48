package com.lanrenix.util.FileUtils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves MIME types from the platform map first, then from types registered with put().
 */
public class MimeTypes {
    private Map<String, String> mMimeTypes;

    public MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
    }

    /**
     * Add a custom MIME type to the end of the list. These do not override any existing types.
     */
    public void put(String mimeType, String extension) {
        // Lookups use the extension exactly as FileUtils.getExtension returns it, lowercased, so
        // register it in that form.
        String ext = extension.toLowerCase();
        mMimeTypes.put(ext, mimeType);
    }

    /**
     * Attempt to determine MIME type from file name. If the MIME type cannot be determined,
     * falls back on the default "* / *".
     */
    public String getMimeType(String fileName) {
        String extension = FileUtils.getExtension(fileName);
        String mimeType;

        //try by extension
        if (extension.length() > 0) {
            // The platform map gets the extension without its first character.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
            if (mimeType != null) {
                return mimeType;
            }
        }

        //try to find mimeType from the list
        extension = extension.toLowerCase();
        mimeType = mMimeTypes.get(extension);
        if (mimeType == null) {
            // Fallback when neither source knows the extension.
            mimeType = "*/*"; //unknown mime type
        }

        return mimeType;
    }

    /**
     * Attempt to determine MIME type from file Uri. If the MIME type cannot be determined,
     * falls back on the default "* / *".
     */

    public String getMimeType(Uri uri) {
        String fileName = FileUtils.getFile(uri).getName();
        return getMimeType(fileName);
    }
}
