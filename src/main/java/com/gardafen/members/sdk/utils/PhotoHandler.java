package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile.Extensions;
import com.gardafen.members.sdk.data.Photo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class to handle retrieving photos from either the camera, gallery, or file picker.
 *
 * <p>The result of each source is delivered through the activity result callback of the
 * MainActivity and passed on to {@link OnPhotoReady#photoReady(Photo)}.
 */
public class PhotoHandler {

    /**
     * Callback to notify that the user has selected a photo
     */
    public interface OnPhotoReady {
        void photoReady(Photo photo);
    }

    /**
     * Callback to notify that a problem occurred choosing a file
     */
    public interface OnError {

        /**
         * Callback for when a problem occurred choosing a file
         */
        void onError(FileChoosingError err);

        enum FileChoosingError {
            UNSUPPORTED_FILE_TYPE
        }
    }

    /**
     * Configuration for the PhotoHandler
     */
    public static class PhotoHandlerConfiguration {

        private final boolean showCameraOption;
        private final boolean showGalleryOption;
        private final boolean showFilePickerOption;
        /**
         * Empty means no restriction; the getter returns this same list, so changes by callers
         * affect this configuration.
         */
        private final ArrayList<String> allowedExtensions = new ArrayList<>();

        /**
         * Constructor for a PhotoHandler configuration object
         * @param showCameraOption              flag to show camera option in the modal
         * @param showGalleryOption             flag to show gallery option in the modal
         * @param showFilePickerOption          flag to show file picker option in the modal
         * @param acceptableFileTypes           list of acceptable file types. If null, all file types are accepted
         */
        public PhotoHandlerConfiguration(boolean showCameraOption,
                                       boolean showGalleryOption,
                                       boolean showFilePickerOption,
                                       List<String> acceptableFileTypes) {
            this.showCameraOption = showCameraOption;
            this.showGalleryOption = showGalleryOption;
            this.showFilePickerOption = showFilePickerOption;

            if (acceptableFileTypes != null) {
                this.allowedExtensions.addAll(acceptableFileTypes);
            }
        }

        public boolean isShowFilePickerOption() {
            return showFilePickerOption;
        }

        public boolean isShowGalleryOption() {
            return showGalleryOption;
        }

        public boolean isShowCameraOption() {
            return showCameraOption;
        }

        public ArrayList<String> getAllowedExtensions() {
            return allowedExtensions;
        }

        /**
         * Uppercases and joins with ", ", e.g. ["pdf", "jpg"] gives "PDF, JPG"; an empty list
         * gives "".
         */
        public String getAllowedExtensionsAsString() {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < allowedExtensions.size(); i++) {
                sb.append(allowedExtensions.get(i).toUpperCase());
                if (i != allowedExtensions.size() - 1) {
                    sb.append(", ");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Provides a PhotoHandler configuration to allow the PhotoHandler to determine how to handle
     * different file types
     */
    public interface ConfigurationProvider {
        PhotoHandlerConfiguration getConfiguration();
    }

    private MainActivity mainAct;

    private OnPhotoReady onPhotoReady;
    private OnError onPhotoError;

    private PhotoHandlerConfiguration configuration = null;

    /**
     * Only takePhotoFile assigns this; on the Q and later path it is not assigned, so that Photo
     * is built with whatever value it holds, null on a fresh handler.
     */
    private String mCurrentPhotoPath;   // temp photo path

    public PhotoHandler(@NonNull MainActivity activity, @NonNull OnPhotoReady onPhotoReady) {
        this(activity, onPhotoReady, null);
    }

    public PhotoHandler(@NonNull MainActivity activity,
                        @NonNull OnPhotoReady onPhotoReady,
                        @Nullable OnError onError) {
        mainAct = activity;
        this.onPhotoReady = onPhotoReady;
        this.onPhotoError = onError;
    }

    private static String getFileExtFromUri(final Context context, final Uri uri) {
        String displayName = getFileNameFromUri(context, uri);
        // Takes the text after the last dot, e.g. "scan.v2.pdf" gives "pdf"; with no dot
        // lastIndexOf gives -1, so the whole name is returned.
        return displayName.substring( displayName.lastIndexOf(".") + 1);
    }

    public static String getFileNameFromUri(final Context context, final Uri uri) {
        String displayName = null;

        // If the URI scheme is content, we will query the file name directly from the
        // ContentResolver's database
        boolean isContentUri = uri.getScheme().equals("content");

        if (isContentUri) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // If the URI scheme is file, or if the cursor comes back empty, we will extract
        // the file name from the URI
        if (displayName == null) {
            // Uses the last path segment, e.g. "/files/a/b.jpg" gives "b.jpg"; a path without '/'
            // is returned as is.
            String path = uri.getPath();
            int cut = path.lastIndexOf('/');

            if (cut != -1) {
                displayName = path.substring(cut + 1);
            } else {
                displayName = path;
            }
        }

        return displayName;
    }

    // Gets photo from gallery
    private void chooseFromGallery() {
        if (mainAct != null) {
            // Raised while the external picker is in front and lowered in the result callback.
            mainAct.skipAuthPrompt = true;
        }

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mainAct.startActivityForResult(pickPhotoIntent, 33331);
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            if (mainAct != null) {
                mainAct.skipAuthPrompt = false;
            }

            // Only this request code with RESULT_OK and data produces a photo; any other result is
            // ignored.
            if (33331 == requestCode &&
                    Activity.RESULT_OK == resultCode &&
                    data != null) {

                String file = Misc.getFilePathFromIntentData(mainAct, data);
                Photo photo = new Photo(file, "", null);
                photo.uri = data.getData();
                photo.uploadFilename = getFileNameFromUri(mainAct, photo.uri);
                // Gallery picks are always tagged JPG, whatever the actual image format.
                photo.fileExtension = Extensions.JPG;
                onPhotoReady.photoReady(photo);
            }
        });
    }

    // Gets photo or file from file chooser
    private void chooseFromAnywhere() {

        if (mainAct != null) {
            mainAct.skipAuthPrompt = true;
        }

        // Use the configuration to determine allowed content type
        List<String> extensions = configuration.getAllowedExtensions();

        // Add each content type one at a time and track the acceptable extensions
        // this is to use the native File Chooser UI to only enable selection of
        // the specific file types that can be uploaded for the current context
        StringBuilder contentBuilder = new StringBuilder();

        // Add all extensions
        List<Extensions> exts = new ArrayList<>();
        for (int i = 0; i < extensions.size(); i++) {
            // Lookup is lowercase; names Extensions does not know are skipped.
            Extensions extension = Extensions.findByExtension(extensions.get(i).toLowerCase());
            if (extension != null) {

                // In the Gardafen SDK, don't support choosing audio files
                if (Misc.isSdk() && Misc.isGardafen(mainAct) && extension.getContentType().contains("audio")) {
                    continue;
                }

                exts.add(extension);
                if (contentBuilder.length() > 0) {
                    contentBuilder.append("|");
                }
                contentBuilder.append(extension.getContentType());
            }
        }

        // If we couldn't resolve any of the extensions. Default to all that we support
        if (exts.isEmpty()) {

            // If Gardafen or the SDK, accept everything except audio
            // Otherwise, default to allowing everything
            if (Misc.isGardafen(mainAct) || Misc.isSdk()) {
                List<Extensions> allExts = Arrays.asList(Extensions.values());
                for (int i = 0; i < allExts.size(); i++) {
                    Extensions extension = allExts.get(i);
                    if (extension.getContentType().contains("audio")) {
                        continue;
                    }
                    exts.add(extension);
                    if (contentBuilder.length() > 0) {
                        contentBuilder.append("|");
                    }
                    contentBuilder.append(extension.getContentType());
                }
            } else {
                exts.addAll(Arrays.asList(Extensions.values()));
                // The type is a wildcard here while EXTRA_MIME_TYPES still lists every known
                // content type.
                contentBuilder.append("*/*");
            }
        }

        // Finally, convert the extensions list to an array to pass to the mime types extra
        String[] mimeTypes = new String[exts.size()];
        for (int i = 0; i < exts.size(); i++) {
            mimeTypes[i] = exts.get(i).getContentType();
        }

        // start the activity
        Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickFileIntent.setType(contentBuilder.toString());
        // EXTRA_MIME_TYPES carries the allowed types as an array, which pickers use to restrict
        // selection.
        pickFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        pickFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        mainAct.startActivityForResult(pickFileIntent, 33334);
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            if (mainAct != null) {
                mainAct.skipAuthPrompt = false;
            }

            if (33334 == requestCode &&
                    Activity.RESULT_OK == resultCode &&
                    data != null) {

                // Normalize the file path and create the Photo object from it
                String file = Misc.getFilePathFromIntentData(mainAct, data);
                Photo photo = new Photo(file, "", null);

                // Store the original photo URI and filename in case the original filepath
                // is unavailable (like Google Drive files)
                photo.uri = data.getData();
                photo.uploadFilename = getFileNameFromUri(mainAct, photo.uri);

                // Determine the Extension from the uri
                photo.fileExtension = Photo.getExtensionFromString(getFileExtFromUri(mainAct, photo.uri));

                // If the user selected a photo with an unsupported file extension
                // notify them to try again
                if (!exts.contains(photo.fileExtension)) {
                    if (onPhotoError != null) {
                        onPhotoError.onError(OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE);
                    }
                } else {
                    onPhotoReady.photoReady(photo);
                }
            }
        });
    }

    // Takes photo from camera
    private void takePhoto() {
        // Q and later insert a MediaStore entry for the camera output; earlier versions share a
        // temp file through FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takePhotoUri();
        } else {
            takePhotoFile();
        }
    }

    private void takePhotoFile() {
        File photoFile = null;
        try {
            photoFile = ImageUploader.setUpPhotoFile(mainAct);
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            // The authority must match the FileProvider declared for the app, package name plus
            // ".teladocpicturesprovider", or getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(
                    mainAct,
                    mainAct.getPackageName() + ".teladocpicturesprovider",
                    photoFile);
            takePhotoIntent(photoUri, photoFile.getName());
        } catch (Exception e) {
            Logger.TDLogE(this, "error setting temp photo file: " + e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void takePhotoUri() {
        ContentValues values = new ContentValues();
        String filename = ImageUploader.getPhotoFileName() + ".JPG";
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The entry is created pending and switched back to not pending before the camera starts,
        // so it is no longer pending when the camera app writes to it.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);

        ContentResolver resolver = mainAct.getContentResolver();
        Uri photoUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                values);
        Logger.TDLogI(this, "photoUri: " + photoUri);
        // Without a MediaStore row there is nowhere to write, so nothing is launched and no
        // callback fires.
        if (photoUri == null) {
            Logger.TDLogE(this, "photoUri null");
            return;
        }

        // The write descriptor is closed when this block exits, right after the camera is
        // launched.
        try (ParcelFileDescriptor pfd = resolver.
                openFileDescriptor(photoUri, "w", null)) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(photoUri, values, null, null);

            takePhotoIntent(photoUri, filename);
        } catch (IOException e) {
            Logger.TDLogE(this, "error opening file descriptor: " + e.getMessage());
        }
    }

    private void takePhotoIntent(@NonNull Uri photoUri, String filename) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mainAct.skipAuthPrompt = true;

        // With no camera app to handle the intent, lower the flag again and return without
        // launching or calling back.
        if (takePictureIntent.resolveActivity(mainAct.getPackageManager()) == null) {
            Logger.TDLogE(this, "takePictureIntent activity not resolved");
            mainAct.skipAuthPrompt = false;
            return;
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        mainAct.startActivityForResult(takePictureIntent, 33332);
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            // Lowered on every result, including cancel.
            mainAct.skipAuthPrompt = false;

            Logger.TDLogI(this, "takePhotoIntent, resultCode: " + resultCode);
            if (33332 == requestCode &&
                    Activity.RESULT_OK == resultCode) {
                // The camera writes to photoUri through EXTRA_OUTPUT, so the result data is not
                // needed and may be null.
                onPhotoIntentResult(photoUri, filename);
            }
        });
    }

    private void onPhotoIntentResult(@NonNull Uri photoUri, String filename) {
        Photo photo = new Photo(mCurrentPhotoPath, "", null);
        photo.uri = photoUri;
        photo.uploadFilename = filename;
        photo.fileExtension = Extensions.JPG;

        onPhotoReady.photoReady(photo);
        // Cleared after delivery so a later capture does not reuse this file path.
        mCurrentPhotoPath = null;
    }

    private static boolean fileExists(String filepath) {
        return filepath != null && new File(filepath).exists();
    }

    // Update the image preview for the specified imageView, which is used in multiple places throughout the app
    public static boolean setPreviewImage(Context c, int photoWidth, ImageView imageView, Uri photoUri, String filepath) {
        // Determine the Extension from the uri
        Extensions ext = Photo.getExtensionFromString(getFileExtFromUri(c, photoUri));

        // If the type is a PDF, set the icon to a PDF icon
        if (ext == Extensions.PDF) {
            imageView.setImageResource(R.drawable.icn_pdf);

        } else if (ext == Extensions.DOC || ext == Extensions.DOCX) {
            imageView.setImageResource(R.drawable.icn_doc);

        } else if (ext == Extensions.XLS || ext == Extensions.XLSX) {
            imageView.setImageResource(R.drawable.icn_xls);

        } else if (ext == Extensions.MP3 || ext == Extensions.MP4 || ext == Extensions.WAV ||
                   ext == Extensions.M4A || ext == Extensions.AAC) {
            imageView.setImageResource(R.drawable.ic_audio);
        } else if (ext == Extensions.JPG || ext == Extensions.JPEG || ext == Extensions.PNG || ext == Extensions.GIF) {

            // Handle image
            Bitmap bitmap = null;
            ExifInterface exif = null;

            // Q and later always read from the URI; earlier versions prefer an existing file path
            // and fall back to a stream from the URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = Graphics.getBitmapFromUri(c, photoUri);

                exif = Graphics.getExifInterfaceForUri(c, photoUri);

            } else if (fileExists(filepath)) {
                bitmap = Graphics.getBitmapFromFilePath(c, filepath);
                exif = Graphics.getExifInterfaceForFilePath(filepath);
            } else {
                try (InputStream inputStream = c.getContentResolver().openInputStream(photoUri)) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    // Only a failure opening or decoding the stream returns false here; the other
                    // branches return the result of setImageWithOrientation.
                    return false;
                }

                exif = Graphics.getExifInterfaceForUri(c, photoUri);
            }

            // Set the newly created bitmap as the image preview, with the necessary transformations
            return Graphics.setImageWithOrientation(photoWidth, bitmap, exif, imageView);

        } else {
            imageView.setImageResource(R.drawable.icn_heart);

        }

        return true;
    }

    /**
     * Presents a modal to the user to select the source of the photo
     * @param showFilePickerOption      true to show the upload from file option
     * @param disableCameraAndGallery true to disable camera & gallery
     */
    public void updateUploadOptions(boolean showFilePickerOption, boolean disableCameraAndGallery) {
        // Camera and gallery share one flag; a null type list means every type is allowed.
        PhotoHandlerConfiguration config =
                new PhotoHandlerConfiguration(!disableCameraAndGallery,
                                             !disableCameraAndGallery,
                                             showFilePickerOption,
                                             null);
        updateUploadOptions(config, ImageUploader.ButtonType.RADIO);
    }

    public void updateUploadOptions(PhotoHandlerConfiguration config, ImageUploader.ButtonType type) {
        // Stored before the options are shown because chooseFromAnywhere reads it when the user
        // picks that option.
        this.configuration = config;

        // A null runnable hides that option in the modal.
        Runnable filePickerRunnable = config.isShowFilePickerOption() ? () -> chooseFromAnywhere() : null;
        Runnable cameraRunnable = config.isShowCameraOption() ? () -> takePhoto() : null;
        Runnable galleryRunnable = config.isShowGalleryOption() ? () -> chooseFromGallery() : null;

        ImageUploader.showAddPhotoOptions(mainAct,
                                          cameraRunnable,
                                          galleryRunnable,
                                          filePickerRunnable,
                                          config.getAllowedExtensionsAsString(),
                                          type);
    }
}
