package com.lanvelor.fnsdk.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The APK Signing Block, which sits right before the central directory: its size (8 bytes), the
 * ID-value pairs (each an 8-byte length, a 4-byte id and the value), the size again and the magic
 * "APK Sig Block 42"; all little endian. The v2 signature is the pair 0x7109871a; the channel
 * data is the pair 0x464e4558 ("FNEX"), which the signature does not cover.
 */
public class FNApkExDatToolV2 {
    static final int V2_SIGNATURE_ID = 0x7109871a;
    static final int CHANNEL_ID = 0x464e4558;
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;

    public static boolean isV2Sign(String apkPath) {
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            // A malformed block throws and reads as not signed.
            Map<Integer, byte[]> pairs = readPairs(raf, new long[3]);
            return pairs != null && pairs.containsKey(V2_SIGNATURE_ID);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the channel data into the APK's signing block; false when it has none.
     */
    public static boolean writeApkExDatChannelV2Sign(File apk, String data) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            long[] pos = new long[3];
            Map<Integer, byte[]> pairs = readPairs(raf, pos);
            if (pairs == null) {
                return false;
            }
            // Replacing an existing pair keeps its place; a new one goes last.
            pairs.put(CHANNEL_ID, data.getBytes(StandardCharsets.UTF_8));
            writePairs(raf, pos, pairs);
            return true;
        }
    }

    /**
     * Copies src's channel pair, if it has one, into dst's signing block; false when either has no
     * signing block.
     */
    public static boolean parseSrcApk(String src, String dst) throws IOException {
        String data;
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            Map<Integer, byte[]> pairs = readPairs(raf, new long[3]);
            if (pairs == null) {
                return false;
            }
            data = pairs.containsKey(CHANNEL_ID) ? new String(pairs.get(CHANNEL_ID), StandardCharsets.UTF_8) : null;
        }
        // src has no channel pair: nothing is written, and the answer is only whether dst has a
        // block.
        if (data == null) {
            try (RandomAccessFile raf = new RandomAccessFile(dst, "r")) {
                return readPairs(raf, new long[3]) != null;
            }
        }
        return writeApkExDatChannelV2Sign(new File(dst), data);
    }

    /**
     * The channel pair's data, or null when the APK has no signing block or no such pair.
     */
    static String readChannel(String apkPath) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            Map<Integer, byte[]> pairs = readPairs(raf, new long[3]);
            byte[] data = pairs == null ? null : pairs.get(CHANNEL_ID);
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The signing block's pairs in their order, or null when there is no block. pos gets the
     * block's start, the central directory's offset and the End of Central Directory's offset.
     */
    private static LinkedHashMap<Integer, byte[]> readPairs(RandomAccessFile raf, long[] pos) throws IOException {
        long eocd = CommentHnadler.findEocd(raf);
        // Unsigned 4-byte offset at +16 of the EOCD.
        long cd = read(raf, eocd + 16, 4).getInt(0) & 0xffffffffL;
        pos[0] = cd;
        // Without a block, the block's start and the central directory coincide.
        pos[1] = cd;
        pos[2] = eocd;
        // The smallest block is 32 bytes: the size field plus the 24-byte footer.
        if (cd < 32 || cd > eocd) {
            return null;
        }
        // The footer: size again, then the two magic halves.
        ByteBuffer footer = read(raf, cd - 24, 24);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            return null;
        }
        // size counts everything after the leading size field, so the block is size + 8 bytes,
        // starting at cd - size - 8.
        long size = footer.getLong(0);
        if (size < 24 || size > cd - 8) {
            throw new IOException("bad apk signing block size " + size);
        }
        pos[0] = cd - size - 8;
        ByteBuffer block = read(raf, pos[0], (int) size + 8);
        LinkedHashMap<Integer, byte[]> pairs = new LinkedHashMap<Integer, byte[]>();
        int p = 8;
        // Pairs end where the 24-byte footer starts, at size - 16 within block.
        while (p < size - 16) {
            long len = block.getLong(p);
            // len counts the id and the value; a pair running into the footer is rejected.
            if (len < 4 || p + 8 + len > size - 16) {
                throw new IOException("bad apk signing block pair at " + p);
            }
            byte[] value = new byte[(int) len - 4];
            block.position(p + 12);
            block.get(value);
            pairs.put(block.getInt(p + 8), value);
            // E.g. len 10 at p 8: id at 16, 6 value bytes from 20, next pair at 26.
            p += 8 + (int) len;
        }
        return pairs;
    }

    /**
     * Writes a new block with the pairs in place of the old one and moves the central directory
     * behind it.
     */
    private static void writePairs(RandomAccessFile raf, long[] pos, Map<Integer, byte[]> pairs) throws IOException {
        // 24 for the trailing size and magic; each pair adds 8 for its length, 4 for its id, and
        // its value.
        long size = 24;
        for (byte[] value : pairs.values()) {
            size += 12 + value.length;
        }
        // Plus the leading size field, which size does not count.
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size);
        for (Map.Entry<Integer, byte[]> pair : pairs.entrySet()) {
            block.putLong(4 + pair.getValue().length).putInt(pair.getKey()).put(pair.getValue());
        }
        block.putLong(size).putLong(MAGIC_LO).putLong(MAGIC_HI);
        // Read before writing: a larger block overwrites the start of the old central directory.
        ByteBuffer tail = read(raf, pos[1], (int) (raf.length() - pos[1]));
        // Rewrites the EOCD's directory offset, at eocd - cd + 16 within tail, to where the
        // directory now starts.
        tail.putInt((int) (pos[2] - pos[1] + 16), (int) (pos[0] + block.capacity()));
        raf.seek(pos[0]);
        raf.write(block.array());
        raf.write(tail.array());
        // A smaller block leaves old bytes past the new end; this drops them.
        raf.setLength(raf.getFilePointer());
    }
}
