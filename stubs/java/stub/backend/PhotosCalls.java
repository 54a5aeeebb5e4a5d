/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the photo and file uploads
 * of the photo modal (FileUploadTask).
 *
 * - POST photo_uploads {"file": the bytes in base64, "filename"?, "extension"?, "description"?,
 *   "type"?, and any other values of the screen}: keeps the bytes under a new uuid in the
 *   collection "photo_uploads" as the record {"uuid", "description", "type", "filename",
 *   "extension", "file_size", "data": the bytes in base64} and answers {"uuid", "description"}.
 *   The extension is the one sent, else the filename's, else "jpg". A missing or empty
 *   file gives a 422 error answer.
 * - GET photo_uploads/<uuid>: the bytes of that upload with the content type of its extension;
 *   an unknown uuid gives a 404 error answer.
 */
package stub.backend;

import org.json.JSONObject;

import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

public final class PhotosCalls {

    /** The collection the uploads are kept in. */
    public static final String UPLOADS = "photo_uploads";

    private PhotosCalls() {
    }

    static void register() {
        BackendServer.route("photo_uploads", PhotosCalls::upload);
        BackendServer.route("photo_uploads/*", PhotosCalls::download);
    }

    /** The upload kept under the uuid, or null. */
    public static JSONObject upload(String uuid) {
        JSONObject found = null;
        for (JSONObject record : BackendStore.records(UPLOADS)) {
            if (record.optString("uuid").equals(uuid)) {
                found = record;
            }
        }
        return found;
    }

    private static BackendServer.Response upload(BackendServer.Request request) throws Exception {
        JSONObject values = request.values;
        String data = ScreenActions.text(values, "file").trim();
        byte[] bytes = Base64.getMimeDecoder().decode(data);
        if (bytes.length == 0) {
            return BackendServer.Response.error(422, "Please choose a file.");
        }
        String filename = ScreenActions.text(values, "filename").trim();
        String extension = ScreenActions.text(values, "extension").trim();
        if (extension.isEmpty() && filename.lastIndexOf('.') >= 0) {
            extension = filename.substring(filename.lastIndexOf('.') + 1);
        }
        if (extension.isEmpty()) {
            extension = "jpg";
        }
        String description = ScreenActions.text(values, "description").trim();

        JSONObject record = new JSONObject();
        record.put("uuid", UUID.randomUUID().toString());
        record.put("description", description);
        record.put("type", ScreenActions.text(values, "type"));
        record.put("filename", filename);
        record.put("extension", extension.toLowerCase(Locale.US));
        record.put("file_size", bytes.length);
        record.put("data", Base64.getEncoder().encodeToString(bytes));
        BackendStore.add(UPLOADS, record);

        JSONObject answer = new JSONObject();
        answer.put("uuid", record.getString("uuid"));
        answer.put("description", description);
        return BackendServer.Response.json(answer);
    }

    private static BackendServer.Response download(BackendServer.Request request) {
        JSONObject record = upload(request.subPath);
        if (record == null) {
            return BackendServer.Response.error(404, "There is no upload " + request.subPath + ".");
        }
        return BackendServer.Response.file(contentType(record.optString("extension")),
                Base64.getDecoder().decode(record.optString("data")));
    }

    private static String contentType(String extension) {
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }
}
