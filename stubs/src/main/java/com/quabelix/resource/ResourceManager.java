/* Stand-in for the framework's ResourceManager: the files of the folder that RESOURCES_DIR names, keyed by file name. */
package com.quabelix.resource;

import com.quabelix.util.MimeTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.joda.time.LocalDateTime;

public final class ResourceManager {
    public static final String RESOURCES_DIR = "RESOURCES_DIR";

    private ResourceManager() {
    }

    /** null when the folder holds no such file. */
    public static IResourceId getResourceId(String key) {
        final File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        return new IResourceId() {
            public String getUniqueKey() {
                return file.getName();
            }

            public String getResourceName() {
                return file.getName();
            }

            public String getResourceType() {
                return MimeTypeUtils.getMimeTypeByFileName(file.getName());
            }

            public LocalDateTime getResourceLifeTime() {
                return null;
            }

            public boolean allowAccess() {
                return !file.isHidden();
            }
        };
    }

    public static InputStream getResourceStream(String key) {
        try {
            return new FileInputStream(file(key));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File file(String key) {
        String folder = System.getProperty(RESOURCES_DIR, new File(System.getProperty("java.io.tmpdir"), "formcenter-resources").getPath());
        return new File(folder, new File(key).getName());
    }
}
