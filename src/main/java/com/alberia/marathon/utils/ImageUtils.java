package com.alberia.marathon.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：压缩、保存待上传的图片、Uri 转路径
 */
public class ImageUtils {

    /**
     * Uploads (run photos, comments, feedback) are compressed to at most this size.
     */
    private static final int UPLOAD_MAX_KB = 100;
    /**
     * The WeChat share image keeps more detail; the SDK takes images far larger than this.
     */
    private static final int SHARE_MAX_KB = 512;

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new bitmap decoded from a JPEG of the image of at most 100 KB (quality lowered in steps
     * of 10, down to 10). Null for null.
     */
    public static Bitmap compressImage(Bitmap image) {
        return compress(image, UPLOAD_MAX_KB);
    }

    /**
     * As compressImage, at most 512 KB, for the image shared to WeChat. The result is a new
     * bitmap, so the caller may recycle it without touching the original.
     */
    public static Bitmap compressShareImage(Bitmap image) {
        return compress(image, SHARE_MAX_KB);
    }

    private static Bitmap compress(Bitmap image, int maxKb) {
        if (image == null) {
            return null;
        }
        byte[] jpeg = toJpeg(image, maxKb);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static byte[] toJpeg(Bitmap image, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            out.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * Writes the bitmap as a JPEG into the app's cache folder (external when mounted) under a new
     * name, for upload. Null when the bitmap is null or the file cannot be written.
     */
    public static File saveBitmapFile(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        File dir = hasSdcard() && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The file path of a file:// uri, or of a content:// uri of the media store (its DATA
     * column). Null when there is none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
