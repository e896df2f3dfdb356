/*
 * Recursively removes a directory tree depth first, so each directory is emptied before it is
 * deleted itself.
 */
package com.syvifen.builder.bootstrap;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    public static void delete(File directory) {
        // Paths that do not exist and plain files are ignored, so passing a file deletes nothing.
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                delete(file);
            } else {
                if (file.exists() && !file.delete()) {
                    log.warn("Unable to delete file: " + file);
                }
            }
        }
        // The result is not checked; the directory remains if anything inside it could not be
        // removed.
        directory.delete();
    }
}
