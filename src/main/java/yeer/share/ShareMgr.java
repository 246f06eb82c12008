/*
 * Turns images into files and hands them to the system share chooser, and saves images to device
 * storage. Base64 text or comma-separated base-36 pixel strings become a Bitmap, which
 * saveTempBitmap writes under the app's files directory; the resulting URI then goes to
 * showSystemShare. The shared instance ins must get init with an Activity and a FileProvider
 * authority first. showSystemShare returns false until then, and the file, asset, toast and
 * gallery helpers need the Activity stored by init.
 */
package yeer.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareMgr {
    /**
     * Set only by init; showSystemShare refuses to run while it is false.
     */
    private boolean _isinit = false;
    public Activity context;
    /**
     * FileProvider authority passed to getUriForFile on Android N and later.
     */
    public String providerName;
    public static ShareMgr ins = new ShareMgr();

    /**
     * Call before any share or save method; the Activity is kept and used to start the chooser and
     * to reach files, assets and the content resolver.
     */
    public void init(Activity context, String providerName) {
        this.context = context;
        this.providerName = providerName;
        _isinit = true;
    }

    public interface CheckPermisionCallBack {
        void callback(boolean authok);
    }


    //保存图片并分享
    public void showSystemShareImageBase64(String base64, final String title, final String body, final String messageTitle) {
        // Defaults to JPEG with no target app, so the chooser lists every matching app.
        showSystemShareImageBase64(base64, title, body, messageTitle, "jpg", null, null);
    }

    //保存图片并分享
    public void showSystemShareImageBase64(String base64, final String title, final String body, final String messageTitle, String imgtype, String packageName, String className) {
        byte[] bitmapArray;
        bitmapArray = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        // JPEG is the fallback: an empty or unrecognised imgtype such as "gif" keeps JPEG.
        Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
        if (!TextUtils.isEmpty(imgtype)) {
            if (imgtype.equals("jpg"))
                cf = Bitmap.CompressFormat.JPEG;
            else if (imgtype.equals("png"))
                cf = Bitmap.CompressFormat.PNG;
            else if (imgtype.equals("webp"))
                cf = Bitmap.CompressFormat.WEBP;
        }
        // Every call writes the same file name, so each share overwrites the previous temp image.
        Uri uri = saveTempBitmap(bmp, "share_temp_img.jpg", cf);
        if (uri == null) {
            // Shown when saving or URI creation failed; code 1000 marks that step.
            Toast.makeText(context, "分享失败 [1000]", Toast.LENGTH_LONG).show();
        } else {
            showSystemShare(uri, title, body, messageTitle, packageName, className);
        }

        // The image is already on disk, so the bitmap is released after the chooser starts.
        bmp.recycle();


    }

    //逗号分隔的36进制字符串转为像素颜色数组
    public int[] bitmapStringToColors(String colors) {
        int index = 0;
        // Each entry is one ARGB pixel: "a,10,-1" gives [10, 36, -1], and -1 is 0xFFFFFFFF, opaque
        // white. An empty entry or a value outside int range throws NumberFormatException.
        String entries[] = colors.split(",");
        int[] pixels = new int[entries.length];
        for (String s : entries) {
            pixels[index] = Integer.valueOf(s, 36);
            index++;
        }
        return pixels;
    }

    //保存图片并分享
    public void showSystemShareImageBitmap(String colors, int width, int height, String imgtype, final String title, final String body, final String messageTitle, String packageName, String className) {
        int[] pixels = bitmapStringToColors(colors);
        // Pixels are read row by row; the array needs at least width*height entries or
        // createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
        if (!TextUtils.isEmpty(imgtype)) {
            if (imgtype.equals("jpg"))
                cf = Bitmap.CompressFormat.JPEG;
            else if (imgtype.equals("png"))
                cf = Bitmap.CompressFormat.PNG;
            else if (imgtype.equals("webp"))
                cf = Bitmap.CompressFormat.WEBP;
        }
        Uri uri = saveTempBitmap(bmp, "share_temp_img.jpg", cf);
        if (uri == null) {
            Toast.makeText(context, "分享失败 [1000]", Toast.LENGTH_LONG).show();
        } else {
            showSystemShare(uri, title, body, messageTitle, packageName, className);
        }

        bmp.recycle();


    }

    /**
     * True only for a non-null, non-empty string.
     */
    public static boolean stringCheck(String in) {
        if (in == null) return false;
        if (TextUtils.isEmpty(in)) return false;
        return true;
    }

    //调用方分享
    public boolean showSystemShare(Uri u, String description, String imagecaption, String title, String packageName, String className) {
        // Nothing is sent if init was never called.
        if (_isinit == false) {
            return false;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // A URI shares an image stream; a null URI sends a text-only share.
        if (u != null) {
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_STREAM, u);
        } else {
            intent.setType("text/plain");
        }
        // Both names pick one exact activity; a package alone limits the chooser to that app; a
        // class name alone is ignored.
        if (stringCheck(packageName) && stringCheck(className)) {
            intent.setComponent(new ComponentName(packageName, className));
        } else if (stringCheck(packageName)) {
            intent.setPackage(packageName);
        }

        // The same text goes into several extras because different receivers read different keys:
        // sms_body for messaging apps, plus subject and text.
        if (TextUtils.isEmpty(description) == false) {
            intent.putExtra("sms_body", description);
            intent.putExtra("Kdescription", description);
            intent.putExtra(Intent.EXTRA_SUBJECT, description);
            intent.putExtra(Intent.EXTRA_TEXT, description);
        }
        if (TextUtils.isEmpty(imagecaption) == false) {
            intent.putExtra(Intent.EXTRA_TITLE, imagecaption);
        }
        // Default chooser title when none is given.
        String sharetitle = "分享到";
        if (TextUtils.isEmpty(title) == false) {
            sharetitle = title;
        }
        Intent chooserIntent = Intent.createChooser(intent, sharetitle);
        context.startActivity(chooserIntent);
        return true;
    }


    public Uri saveTempBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat cf) {
        try {
            // Path is <filesDir>/share_file/<filename>; the provider's path configuration must
            // cover this folder, or getUriForFile throws IllegalArgumentException.
            String filePath = context.getFilesDir().getAbsolutePath() + "/share_file/" + filename;

            File file = new File(filePath);
            if (!file.exists()) {
                // The parent folder must exist before createNewFile can succeed.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Opening the stream truncates an existing file, so old content is replaced.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                // Quality 90 applies to JPEG and WEBP; PNG is lossless and ignores it.
                bitmap.compress(cf, 90, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }

            Uri uri = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = ShareFileProvider.getUriForFile(context, providerName, file);
            }
            return uri;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    //从assets中读取图片
    public Bitmap getImageFromAssetsFile(String fileName) {
        // Stays null if the asset is missing or cannot be decoded as an image.
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    //保存图片文件到图库
    public boolean saveImageFileToGallery(File f, String imgName, String description) {
        try {
            // insertImage copies the file into the MediaStore images collection; a null result
            // means the insert failed.
            if (MediaStore.Images.Media.insertImage(context.getContentResolver(), f.getAbsolutePath(), imgName, description) == null) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // 最后通知图库更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null, null);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        return true;
    }

    //保存图片String到文件
    public File saveBitmapStringToFile(String colors, int w, int h, String dir, String name, String imgtype) {
        // Same pixel format as bitmapStringToColors; w*h must not exceed the entry count.
        int[] pixels = bitmapStringToColors(colors);
        Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return saveBitmapToFile(b, dir, name, imgtype);
    }


    //保存图片到文件
    public File saveBitmapToFile(Bitmap b, String dir, String name, String imgtype) {
        // dir is relative to the external storage root, for example "Pictures/app".
        File f = new File(Environment.getExternalStorageDirectory(), dir);

        // 先创建目录
        if (!f.exists()) {
            f.mkdirs();
        }

        // 再创建自己的文件
        f = new File(f, name);
        // Only "jpg" selects JPEG; any other value, including "png" or "webp", is written as PNG.
        Bitmap.CompressFormat cf = Bitmap.CompressFormat.PNG;
        if (imgtype.equals("jpg"))
            cf = Bitmap.CompressFormat.JPEG;
        try {
            FileOutputStream out = new FileOutputStream(f);
            b.compress(cf, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while writing gives null instead of a File.
            return null;
        }
        return f;
    }
}
