/* Stand-in for the framework's FileUploadManager: stores uploads under UPLOAD_DIR, one folder per perspective. */
package com.quabelix.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUploadManager {
    public static final String UPLOAD_DIR = "UPLOAD_DIR";

    private FileUploadManager() {
    }

    public static void storeFile(String perspectiveId, String fileName, InputStream stream) throws IOException {
        String folder = System.getProperty(UPLOAD_DIR, new File(System.getProperty("java.io.tmpdir"), "formcenter-uploads").getPath());
        File target = new File(new File(folder, perspectiveId), fileName);
        Files.createDirectories(target.getParentFile().toPath());
        Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
