package com.lanvelor.fnsdk.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and rewrites the comment of a zip file (an APK), which ends its End of Central Directory
 * record: signature 0x06054b50, ..., central directory offset at +16, comment length at +20, then
 * the comment.
 */
public class CommentHnadler {
    static final int EOCD_SIZE = 22;

    /**
     * The End of Central Directory record's offset in the file.
     */
    static long findEocd(RandomAccessFile raf) throws IOException {
        // The EOCD is 22 bytes plus a comment of at most 0xffff, so it lies within the last 65557
        // bytes.
        int n = (int) Math.min(raf.length(), EOCD_SIZE + 0xffff);
        byte[] tail = new byte[n];
        raf.seek(raf.length() - n);
        raf.readFully(tail);
        ByteBuffer buf = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        // Scans backward, so the last record wins; the comment length must reach exactly the end
        // of file, which skips signature bytes inside a comment. E.g. a 6-byte comment in a
        // 1000-byte file: EOCD at 972, 972 + 22 + 6 = 1000.
        for (int i = n - EOCD_SIZE; i >= 0; i--) {
            if (buf.getInt(i) == 0x06054b50 && i + EOCD_SIZE + (buf.getShort(i + 20) & 0xffff) == n) {
                return raf.length() - n + i;
            }
        }
        throw new IOException("not a zip file");
    }

    public static byte[] readComment(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long eocd = findEocd(raf);
            byte[] comment = new byte[(int) (raf.length() - eocd - EOCD_SIZE)];
            raf.seek(eocd + EOCD_SIZE);
            raf.readFully(comment);
            return comment;
        }
    }

    public static void updateComment(File file, byte[] comment) throws IOException {
        // The length field has only two bytes.
        if (comment.length > 0xffff) {
            throw new IOException("zip comment too long: " + comment.length);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long eocd = findEocd(raf);
            raf.seek(eocd + 20);
            // Comment length, low byte first.
            raf.write(comment.length & 0xff);
            raf.write(comment.length >> 8);
            raf.write(comment);
            // Drops the old comment's bytes when the new one is shorter.
            raf.setLength(raf.getFilePointer());
        }
    }
}
