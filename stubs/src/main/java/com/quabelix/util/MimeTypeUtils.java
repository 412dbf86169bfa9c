/* Stand-in for the framework's MimeTypeUtils, handing on to the JDK's file-name map. */
package com.quabelix.util;

import java.net.FileNameMap;
import java.net.URLConnection;

public final class MimeTypeUtils {
    private static final FileNameMap MAP = URLConnection.getFileNameMap();

    private MimeTypeUtils() {
    }

    public static String getMimeTypeByFileName(String fileName) {
        return fileName == null ? null : MAP.getContentTypeFor(fileName);
    }

    /** The extension of a content type whose subtype is also its file extension (pdf, png, html...), else null. */
    public static String getFileExtension(String contentType) {
        if (contentType == null || contentType.indexOf('/') < 0) {
            return null;
        }
        String extension = contentType.substring(contentType.indexOf('/') + 1);
        return contentType.equals(MAP.getContentTypeFor("file." + extension)) ? extension : null;
    }
}
