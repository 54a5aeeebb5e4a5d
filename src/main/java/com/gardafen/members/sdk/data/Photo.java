package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.gardafen.members.sdk.api.ResponseFile;

import java.io.File;
import java.util.Locale;

/**
 * A picked photo or file: where it is (a file path and/or a content uri), the name it is uploaded
 * under, its title and type chosen by the member, its server id once uploaded and, for forms that
 * send it inline, its base64 text.
 */
public class Photo {

    public Uri uri;
    public String uuid;
    public String title;
    public String type;
    public String pathTo;
    public String uploadFilename;
    public ResponseFile.Extensions fileExtension;
    public String base64;
    public int base64hashCode;

    public Photo(String path, String title, String uuid) {
        this.pathTo = path;
        this.title = title;
        this.uuid = uuid;
    }

    /**
     * The extension set when the photo was picked, else the one of the uri's mime type, else the one
     * of the upload name or path; JPG when none is known.
     */
    public ResponseFile.Extensions getFileExtension(Context context) {
        if (fileExtension != null) {
            return fileExtension;
        }
        ResponseFile.Extensions found = null;
        if (uri != null && context != null) {
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null) {
                found = getExtensionFromString(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
            }
        }
        if (found == null) {
            found = getExtensionFromString(extensionOf(uploadFilename));
        }
        if (found == null) {
            found = getExtensionFromString(extensionOf(pathTo));
        }
        if (found == null && uri != null) {
            found = getExtensionFromString(extensionOf(uri.getLastPathSegment()));
        }
        return found != null ? found : ResponseFile.Extensions.JPG;
    }

    /**
     * The file name (upload name, else the path's or uri's last part) without its extension; null
     * when there is no name.
     */
    public String getFileNameWithoutExtension() {
        String name = uploadFilename;
        if (isEmpty(name) && !isEmpty(pathTo)) {
            name = new File(pathTo).getName();
        }
        if (isEmpty(name) && uri != null) {
            name = uri.getLastPathSegment();
        }
        if (isEmpty(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension named by the text ("pdf", ".PDF"...), or null when it is not one the app knows.
     */
    public static ResponseFile.Extensions getExtensionFromString(String extension) {
        if (extension == null) {
            return null;
        }
        String ext = extension.trim().toLowerCase(Locale.US);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if (ext.isEmpty()) {
            return null;
        }
        return ResponseFile.Extensions.findByExtension(ext);
    }

    private static String extensionOf(String name) {
        if (isEmpty(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
