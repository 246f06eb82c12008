package yeer.utils;

import java.io.File;

/**
 * Clears the app's cache folders: the folder stays, everything in it is deleted.
 */
public class DataCleanManager {

    public static void deleteFilesByDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File item : files) {
            // Empties a subfolder first, because File.delete fails on a non-empty directory.
            if (item.isDirectory()) {
                deleteFilesByDirectory(item);
            }
            item.delete();
        }
    }
}
