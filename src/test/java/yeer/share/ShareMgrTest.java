/*
 * Tests ShareMgr against a bare Robolectric activity. Shares are checked through the chooser
 * intent the activity records, and pixel-string saves through the bytes written and decoded back.
 * The gallery save is checked through the content resolver's recorded inserts. Each test calls
 * init with the provider authority before sharing, since a share before init returns false. The
 * nested FileSourceDecoder shadow is also used by the start runner.
 */
package yeer.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareMgrTest {
    /**
     * Authority given to init; shared image URIs are expected to be content URIs under it.
     */
    private static final String AUTHORITY = "org.egret.launcher.king4399.share.fileprovider";
    private Activity activity;
    private ShareMgr mgr;

    @Before
    public void setUp() {
        // get() without setup creates the activity without running its lifecycle; it serves as a
        // Context and records started intents.
        activity = Robolectric.buildActivity(Activity.class).get();
        mgr = new ShareMgr();
    }

    /**
     * Removes the next started intent, asserts it is a chooser wrapping ACTION_SEND, and returns
     * the wrapped intent; it fails if nothing was started.
     */
    private Intent sent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * Every image share is expected to go through one fixed file under files/share_file, so each
     * share overwrites the previous one.
     */
    private void assertSharedImage(Intent send) {
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + AUTHORITY + "/share_file/share_temp_img.jpg", uri.toString());
        assertTrue(new File(activity.getFilesDir(), "share_file/share_temp_img.jpg").length() > 0);
    }

    @Test
    public void sharesBase64ImagePixelStringAndText() throws Exception {
        assertFalse("before init", mgr.showSystemShare(null, "text", null, null, null, null));
        mgr.init(activity, AUTHORITY);

        // A real 2x2 PNG, encoded as base64, exercises the base64 path with decodable bytes.
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        mgr.showSystemShareImageBase64(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "body", "caption", "title",
                "png", "com.example.app", "com.example.app.ShareActivity");
        Intent send = sent();
        assertSharedImage(send);
        assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
        // When a class name is given, the send intent is expected to target that component
        // explicitly.
        assertEquals("com.example.app.ShareActivity", send.getComponent().getClassName());

        // Two comma-separated pixel values for a 2 by 1 image. Only a package is given, so the
        // intent is expected to be limited to that package instead of a component.
        mgr.showSystemShareImageBitmap("zik0zj,zik0zj", 2, 1, "jpg", null, null, null, "com.example.app", null);
        send = sent();
        assertSharedImage(send);
        assertEquals("com.example.app", send.getPackage());

        // With text only, the share returns true and sends text/plain.
        assertTrue(mgr.showSystemShare(null, "hello", null, null, null, null));
        send = sent();
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savesPixelStringAsPngOrJpg() throws Exception {
        mgr.init(activity, AUTHORITY);
        // base 36 of 0xFFFF0000 (opaque red) and 0xFF0000FF (opaque blue) as signed ints
        String red = Integer.toString(0xFFFF0000, 36), blue = Integer.toString(0xFF0000FF, 36);
        // The directory is taken relative to the external storage root, as the next assertion
        // shows.
        File f = mgr.saveBitmapStringToFile(red + "," + blue, 2, 1, "king/shots", "a.png", "png");
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "king/shots/a.png"), f);
        byte[] data = Files.readAllBytes(f.toPath());
        // The first four bytes must be the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(data, 4));
        Bitmap back = BitmapFactory.decodeByteArray(data, 0, data.length);
        // PNG is lossless, so both colours come back exact and in left-to-right order.
        assertEquals(0xFFFF0000, back.getPixel(0, 0));
        assertEquals(0xFF0000FF, back.getPixel(1, 0));

        // JPEG is lossy, so only the first byte (0xFF, the start of the JPEG marker) is checked.
        File jpg = mgr.saveBitmapStringToFile(red + "," + blue, 2, 1, "king", "b.jpg", "jpg");
        assertEquals((byte) 0xFF, Files.readAllBytes(jpg.toPath())[0]);
    }

    /** Robolectric's image decoders open no file source on SDK 35, which the gallery insert uses. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileSourceDecoder extends ShadowImageDecoder {
        /**
         * Replaces the descriptor-based native decoder creation by reading the descriptor as a
         * stream from its current position. The length argument is not used, and the stream is
         * read through a 4096-byte buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = FileSourceDecoder.class)
    public void savedImageEntersGallery() {
        mgr.init(activity, AUTHORITY);
        File f = mgr.saveBitmapStringToFile("zik0zj,zik0zj", 2, 1, "king", "a.png", "png");
        // Expected to return true and to insert into the media store.
        assertTrue(mgr.saveImageFileToGallery(f, "a", "shot"));
        // The first recorded insert must target the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }
}
