/*
 * Copies the app's assets into the file system and keeps a flag file that marks the first launch.
 * copyAssets walks an asset path recursively: a path that lists children becomes a directory and
 * is recursed into, and a path with no children is handed to copy, which streams it byte for byte.
 * The static 4096-byte buffer is created lazily on the first copy and is then reused by every
 * later call.
 */
package org.egret.launcher.king4399;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsHelper {
    private static byte[] filebuffer = null;

    public static void copy(Context context, String fromAssets, String toPath) {
        if (!TextUtils.isEmpty(fromAssets) && !TextUtils.isEmpty(toPath)) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File outFile = new File(toPath);
            // getParentFile() is null for a bare file name, so toPath needs at least one directory
            // component.
            outFile.getParentFile().mkdirs();

            try {
                inputStream = new BufferedInputStream(context.getAssets().open(fromAssets));
                outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
                Log.i("test", "copy:" + fromAssets + " to " + outFile);
                if (filebuffer == null) {
                    filebuffer = new byte[4096];
                }

                int cnt = 0;

                // Reads up to 4096 bytes at a time and writes exactly cnt of them. read returns -1
                // at end of stream, which ends the loop.
                do {
                    cnt = inputStream.read(filebuffer);
                    if (cnt == -1) {
                        break;
                    }

                    outputStream.write(filebuffer, 0, cnt);
                } while (cnt > 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The output stream is closed first; the input stream is closed even if that close
                // throws.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public static void copyAssets(Context context, String assetPath, String toPath) {
        if (!TextUtils.isEmpty(assetPath)) {
            if (!TextUtils.isEmpty(toPath)) {
                String sep = File.separator;

                try {
                    String[] files = context.getResources().getAssets().list(assetPath);
                    // A plain asset file lists no children, so it goes to copy. For a directory,
                    // each child is joined with File.separator on both sides; for example "web/js"
                    // with child "a.js" becomes "web/js/a.js".
                    if (files.length > 0) {
                        File dir = new File(toPath);
                        // If the directory neither exists nor can be created, the whole subtree is
                        // skipped without a message.
                        if (!dir.exists() && !dir.mkdirs()) {
                            return;
                        }

                        int count = files.length;

                        for (int index = 0; index < count; ++index) {
                            String f = files[index];
                            copyAssets(context, assetPath + sep +  f, toPath + sep + f);
                        }
                    } else {
                        copy(context, assetPath, toPath);
                    }

                } catch (Exception e) {
                    // Any failure while listing or recursing is only printed, so part of the tree
                    // may be left copied.
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean checkIsFirstCreate(Context context) {
        // The suffix is appended with no separator: "/data/data/pkg/files" becomes
        // "/data/data/pkg/files.createFlag".
        String flagFile = context.getFilesDir() + "" + ".createFlag";
        // Returns true on the call that finds no flag and creates one; later calls see the flag
        // and return false.
        if (hasFile(flagFile)) {
            return false;
        } else {
            createFile( flagFile);
            return true;
        }
    }

    public static boolean hasFile(String strPath) {
        File file = new File(strPath);
        return file.exists();
    }

    public static File createFile(String file) {
        File f = new File(file);

        try {
            if (!f.exists()) {
                // An existing file is left untouched. A creation error is only printed, so the
                // returned File may not exist.
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }
}
