package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps of picked photos: decoding them from a uri or a file path (reduced so that no side is
 * much larger than MAX_DECODE_SIZE), reading their EXIF data and showing them upright.
 */
public final class Graphics {

    /** A decoded bitmap is sampled down by powers of two until no side exceeds twice this. */
    static final int MAX_DECODE_SIZE = 2048;

    private Graphics() {
    }

    /** The bitmap of the image at the uri, or null when it can't be read or decoded. */
    @Nullable
    public static Bitmap getBitmapFromUri(Context c, Uri uri) {
        if (c == null || uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Logger.TDLogE(Graphics.class, "error reading bitmap from uri: " + e.getMessage());
            return null;
        }
    }

    /** The bitmap of the image file, or null when it can't be decoded. */
    @Nullable
    public static Bitmap getBitmapFromFilePath(Context c, String filepath) {
        if (filepath == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(filepath, options);
    }

    /** The EXIF data of the image at the uri, or null when it has none that can be read. */
    @Nullable
    public static ExifInterface getExifInterfaceForUri(Context c, Uri uri) {
        if (c == null || uri == null) {
            return null;
        }
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            return in == null ? null : new ExifInterface(in);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Logger.TDLogE(Graphics.class, "error reading exif from uri: " + e.getMessage());
            return null;
        }
    }

    /** The EXIF data of the image file, or null when it has none that can be read. */
    @Nullable
    public static ExifInterface getExifInterfaceForFilePath(String filepath) {
        if (filepath == null) {
            return null;
        }
        try {
            return new ExifInterface(filepath);
        } catch (IOException e) {
            Logger.TDLogE(Graphics.class, "error reading exif from file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Shows the bitmap in the image view turned upright as its EXIF orientation says, and reduced
     * to photoWidth pixels wide when it is wider (0 keeps its size). False when there is no bitmap.
     */
    public static boolean setImageWithOrientation(int photoWidth, Bitmap bitmap, ExifInterface exif,
                                                  ImageView imageView) {
        if (bitmap == null || imageView == null) {
            return false;
        }
        imageView.setImageBitmap(orient(bitmap, exif, photoWidth));
        return true;
    }

    /**
     * The bitmap turned (and mirrored) upright as the EXIF orientation says, then reduced to
     * maxWidth pixels wide when it is wider (0 keeps its size). The bitmap itself when nothing
     * changes.
     */
    static Bitmap orient(Bitmap bitmap, @Nullable ExifInterface exif, int maxWidth) {
        Matrix matrix = new Matrix();
        int degrees = exif != null ? exif.getRotationDegrees() : 0;
        if (exif != null && exif.isFlipped()) {
            matrix.postScale(-1f, 1f);
        }
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        int turnedWidth = degrees == 90 || degrees == 270 ? bitmap.getHeight() : bitmap.getWidth();
        if (maxWidth > 0 && turnedWidth > maxWidth) {
            float scale = maxWidth / (float) turnedWidth;
            matrix.postScale(scale, scale);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (width / sample > MAX_DECODE_SIZE * 2 || height / sample > MAX_DECODE_SIZE * 2) {
            sample *= 2;
        }
        return sample;
    }
}
