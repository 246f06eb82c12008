package com.lanvelor.fnsdk.core.util.common.file;

import java.io.File;

public class FNFileUtils {
    /**
     * Deletes the file if there is one; true when it is gone.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file counts as deleted; a directory that still has contents stays and gives
        // false.
        return !file.exists() || file.delete();
    }
}
