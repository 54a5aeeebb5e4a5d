package com.gardafen.members.sdk.utils;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ResponseFile.Extensions;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for adding photos and files: the chooser of their source (camera, gallery, file), the
 * names and files of camera photos, and the bytes that are uploaded or sent inline.
 */
public final class ImageUploader {

    /** Receives the backend's answer to an upload: {"uuid", "description"}. */
    public interface OnPhotoUploadCompleteListener {
        void onUploadComplete(JSONObject newData);
    }

    /**
     * How the chooser shows its options: RADIO as radio buttons confirmed by a button, TEXT as
     * plain rows that run on a tap.
     */
    public enum ButtonType {
        TEXT,
        RADIO
    }

    /** An uploaded or inline photo is reduced to this width, in pixels, when it is wider. */
    static final int MAX_UPLOAD_WIDTH = 1600;
    /** The JPEG quality of an uploaded or inline photo. */
    static final int JPEG_QUALITY = 80;

    private ImageUploader() {
    }

    /** The name of a new camera photo, without extension: "IMG_" and the time, e.g. IMG_20240131_093000. */
    public static String getPhotoFileName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** A new empty JPG file in the app's pictures folder that the camera writes the photo to. */
    public static File setUpPhotoFile(MainActivity activity) throws IOException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        return File.createTempFile(getPhotoFileName(), ".jpg", dir);
    }

    /**
     * Asks the user where the photo comes from. A null runnable hides its option; the chosen
     * option's runnable runs. allowedExt ("PDF, JPG"), when not empty, is shown with the file
     * option.
     */
    public static void showAddPhotoOptions(@NonNull MainActivity activity,
                                           @Nullable Runnable camera,
                                           @Nullable Runnable gallery,
                                           @Nullable Runnable file,
                                           @Nullable String allowedExt,
                                           @NonNull ButtonType type) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (camera != null) {
            labels.add(StringUtils.localized("Take a photo"));
            actions.add(camera);
        }
        if (gallery != null) {
            labels.add(StringUtils.localized("Choose from gallery"));
            actions.add(gallery);
        }
        if (file != null) {
            String label = StringUtils.localized("Choose a file");
            if (allowedExt != null && !allowedExt.isEmpty()) {
                label += " (" + allowedExt + ")";
            }
            labels.add(label);
            actions.add(file);
        }
        if (actions.isEmpty()) {
            return;
        }

        String[] items = labels.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringUtils.localized(file != null ? "Add a file" : "Add a photo"))
                .setNegativeButton(StringUtils.localized("Cancel"), null);

        if (type == ButtonType.RADIO) {
            int[] chosen = {-1};
            builder.setSingleChoiceItems(items, -1, (dialog, which) -> chosen[0] = which)
                    .setPositiveButton(StringUtils.localized("Continue"), (dialog, which) -> {
                        if (chosen[0] >= 0) {
                            actions.get(chosen[0]).run();
                        }
                    });
        } else {
            builder.setItems(items, (dialog, which) -> actions.get(which).run());
        }
        builder.show();
    }

    /**
     * The bytes of the photo to upload or send inline. A JPG or PNG image is turned upright and
     * reduced to MAX_UPLOAD_WIDTH pixels wide, then compressed again in its format; any other file
     * (or an image that can't be decoded) is read as it is.
     */
    public static InputStream getCompressedInputStreamFromPhoto(MainActivity activity, Photo photo)
            throws IOException {
        Extensions ext = photo.getFileExtension(activity);
        boolean png = ext == Extensions.PNG;
        if (png || ext == Extensions.JPG || ext == Extensions.JPEG) {
            Bitmap bitmap;
            ExifInterface exif;
            if (photo.uri != null) {
                bitmap = Graphics.getBitmapFromUri(activity, photo.uri);
                exif = Graphics.getExifInterfaceForUri(activity, photo.uri);
            } else {
                bitmap = Graphics.getBitmapFromFilePath(activity, photo.pathTo);
                exif = Graphics.getExifInterfaceForFilePath(photo.pathTo);
            }
            if (bitmap != null) {
                Bitmap upright = Graphics.orient(bitmap, exif, MAX_UPLOAD_WIDTH);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (upright.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY, out)) {
                    return new ByteArrayInputStream(out.toByteArray());
                }
            }
        }
        return openInputStream(activity, photo);
    }

    /** The photo's file as it is: from its uri, else from its path. */
    static InputStream openInputStream(MainActivity activity, Photo photo) throws IOException {
        if (photo.uri != null) {
            InputStream in = activity.getContentResolver().openInputStream(photo.uri);
            if (in != null) {
                return in;
            }
        }
        if (photo.pathTo != null && !photo.pathTo.isEmpty()) {
            return new FileInputStream(photo.pathTo);
        }
        throw new FileNotFoundException("the photo has no uri or path");
    }
}
