package com.lanvelor.fnsdk.core;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An APK's channel data: in a v2-signed APK an ID-value pair of its signing block
 * (FNApkExDatToolV2), otherwise the end of its zip comment, as the UTF-8 data, its length (2
 * bytes, little endian) and the magic "FNEX".
 */
public class FNApkExDatTool {
    static final byte[] MAGIC = "FNEX".getBytes(StandardCharsets.US_ASCII);

    public static class FNApkExDat {
        public String data;

        public boolean hasExtData() {
            return data != null && data.length() > 0;
        }
    }

    /**
     * Never throws: a file that can't be read has no data.
     */
    public static FNApkExDat getApkExDat(String apkPath) {
        FNApkExDat dat = new FNApkExDat();
        try {
            // The signing block's pair wins; the zip comment is read only when there is no such
            // pair.
            dat.data = FNApkExDatToolV2.readChannel(apkPath);
            if (dat.data == null) {
                dat.data = decode(CommentHnadler.readComment(new File(apkPath)));
            }
        } catch (IOException e) {
            LogUtil.e("read apk ex data failed: " + apkPath + " " + e);
        }
        return dat;
    }

    /**
     * Writes the data as the APK's zip comment.
     */
    public static boolean writeFNApkExDat(File apk, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // data, 2-byte length, magic; e.g. "ab" gives 8 bytes. updateComment rejects data over
        // 65529 bytes, so the short never wraps.
        ByteBuffer comment = ByteBuffer.allocate(bytes.length + 2 + MAGIC.length).order(ByteOrder.LITTLE_ENDIAN);
        comment.put(bytes).putShort((short) bytes.length).put(MAGIC);
        CommentHnadler.updateComment(apk, comment.array());
        return true;
    }

    private static String decode(byte[] comment) {
        // end is where the length field starts; e.g. an 8-byte comment gives 2.
        int end = comment.length - MAGIC.length - 2;
        if (end < 0 || !Arrays.equals(Arrays.copyOfRange(comment, end + 2, comment.length), MAGIC)) {
            return null;
        }
        int len = ByteBuffer.wrap(comment).order(ByteOrder.LITTLE_ENDIAN).getShort(end) & 0xffff;
        // Takes the len bytes right before the length field; bytes before them in the comment are
        // ignored.
        return len > end ? null : new String(comment, end - len, len, StandardCharsets.UTF_8);
    }
}
