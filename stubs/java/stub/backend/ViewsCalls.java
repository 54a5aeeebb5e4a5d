/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the calls of the image,
 * rating and other view fields.
 *
 * - GET api/v2/images/<name>: the bytes of the PNG file images/<name> of the data folder
 *   (stubs/data/backend/images/), e.g. /api/v2/images/pdf_icon.png; a name with no file gives a
 *   404 error answer.
 * - jobs/views_images: the ViewsImages screen (see actions/70-views.json, whose entry gives the
 *   menu button), with "{{server_url}}" in its texts replaced by this server's base URL, so that
 *   its image fields can name full URLs on this machine.
 * - POST submit_rating {"answer": rating, "consult_id": id}: keeps the rating in the "ratings"
 *   collection and answers {"rating_number": n, "consult_id": id, "answer": rating}.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

final class ViewsCalls {

    private static final String IMAGES = "/backend/images/";

    /** The collection the ratings are kept in. */
    static final String RATINGS = "ratings";

    private ViewsCalls() {
    }

    static void register() {
        BackendServer.route("api/v2/images/*", ViewsCalls::image);
        BackendServer.route("submit_rating", ViewsCalls::submitRating);
        BackendServer.route("jobs/views_images", ViewsCalls::imagesScreen);
    }

    private static BackendServer.Response imagesScreen(BackendServer.Request request) throws Exception {
        JSONObject screen = ScreenActions.findScreen("ViewsImages");
        if (screen == null) {
            return BackendServer.Response.error(500, "The backend has no screen ViewsImages.");
        }
        JSONObject known = new JSONObject();
        known.put("server_url", BackendServer.start());
        JSONObject answer = new JSONObject();
        answer.put("screens", new JSONArray().put(ScreenActions.fill(screen, known)));
        return BackendServer.Response.json(answer);
    }

    private static BackendServer.Response image(BackendServer.Request request) throws IOException {
        String name = request.subPath;
        try (InputStream in = ViewsCalls.class.getResourceAsStream(IMAGES + name)) {
            if (in == null) {
                return BackendServer.Response.error(404, "There is no image " + name + ".");
            }
            return BackendServer.Response.file("image/png", in.readAllBytes());
        }
    }

    private static BackendServer.Response submitRating(BackendServer.Request request) throws Exception {
        JSONObject record = new JSONObject();
        record.put("consult_id", ScreenActions.text(request.values, "consult_id").trim());
        record.put("answer", request.values.get("answer"));
        int number = BackendStore.add(RATINGS, record);
        JSONObject answerJson = new JSONObject(record.toString());
        answerJson.put("rating_number", number);
        return BackendServer.Response.json(answerJson);
    }
}
