/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the pharmacy search
 * (PharmacySearchV2ViewController), worked from the data file pharmacy/pharmacies.json.
 *
 * - POST erx/pharmacy/search {"PharmacySearch": {"Address|ZipCode"? , "Address": "City,ST"?,
 *   "Address|Latitude"?, "Address|Longitude"?, "SearchRadius": miles (default 5), "Results": most
 *   (default 100)}, ...}: the centre of the search is the point sent, else the place of the zip
 *   code sent, else the place of the city and state in "Address". The answer is {"Pharmacies":
 *   [...]}: the pharmacies of the data file within the radius of the centre, nearest first, each
 *   with its "Distance" in miles. A zip code that is not 5 digits, or that the data file does not
 *   know, gives a 422 error answer; a city the data file does not know, or nothing within the
 *   radius, gives an empty list. A search with no zip code, city or point gives a 422 error.
 *
 * pharmacies.json: {"places": [{"zip", "city", "state", "lat", "lng"}], "pharmacies": [ the result
 * objects as the SDK reads them: "pharmacy_id", "StoreName", "Address|AddressLine1", ...,
 * "Address|Latitude", "Address|Longitude", "PrimaryPhone" ]}.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PharmacyCalls {

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private PharmacyCalls() {
    }

    static void register() {
        BackendServer.route("erx/pharmacy/search", PharmacyCalls::search);
    }

    private static BackendServer.Response search(BackendServer.Request request) throws Exception {
        JSONObject search = request.values.getJSONObject("PharmacySearch");
        JSONObject data = (JSONObject) BackendData.read("pharmacy/pharmacies.json");
        double radius = number(search, "SearchRadius", 5);
        int results = (int) number(search, "Results", 100);

        double[] centre;
        String zip = ScreenActions.text(search, "Address|ZipCode").trim();
        String latitude = ScreenActions.text(search, "Address|Latitude").trim();
        String longitude = ScreenActions.text(search, "Address|Longitude").trim();
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            centre = new double[] {Double.parseDouble(latitude), Double.parseDouble(longitude)};
        } else if (search.has("Address|ZipCode")) {
            if (!zip.matches("\\d{5}")) {
                return BackendServer.Response.error(422, "Please enter a valid 5-digit zip code.");
            }
            JSONObject place = findPlace(data, p -> zip.equals(p.optString("zip")));
            if (place == null) {
                return BackendServer.Response.error(422, "We could not find the zip code " + zip + ".");
            }
            centre = pointOf(place);
        } else {
            String[] address = ScreenActions.text(search, "Address").split(",", -1);
            String city = address[0].trim();
            String state = address.length > 1 ? address[1].trim() : "";
            if (city.isEmpty()) {
                return BackendServer.Response.error(422, "Please enter a zip code or a city.");
            }
            JSONObject place = findPlace(data, p -> city.equalsIgnoreCase(p.optString("city"))
                    && (state.isEmpty() || "null".equals(state) || state.equalsIgnoreCase(p.optString("state"))));
            centre = place != null ? pointOf(place) : null;
        }

        List<JSONObject> found = new ArrayList<>();
        if (centre != null) {
            JSONArray pharmacies = data.getJSONArray("pharmacies");
            for (int i = 0; i < pharmacies.length(); i++) {
                JSONObject pharmacy = new JSONObject(pharmacies.getJSONObject(i).toString());
                double miles = distance(centre[0], centre[1],
                        pharmacy.getDouble("Address|Latitude"), pharmacy.getDouble("Address|Longitude"));
                if (miles <= radius) {
                    pharmacy.put("Distance", Math.round(miles * 10) / 10.0);
                    found.add(pharmacy);
                }
            }
        }
        found.sort(Comparator.comparingDouble(p -> p.optDouble("Distance")));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < found.size() && i < results; i++) {
            answer.put(found.get(i));
        }
        JSONObject body = new JSONObject();
        body.put("Pharmacies", answer);
        return BackendServer.Response.json(body);
    }

    private interface PlaceTest {
        boolean matches(JSONObject place);
    }

    private static JSONObject findPlace(JSONObject data, PlaceTest test) throws IOException {
        JSONArray places = data.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null && test.matches(place)) {
                return place;
            }
        }
        return null;
    }

    private static double[] pointOf(JSONObject place) {
        return new double[] {place.optDouble("lat"), place.optDouble("lng")};
    }

    /** A number sent as a number or a text ("10", "10 Miles"); the fallback when there is none. */
    private static double number(JSONObject values, String key, double fallback) {
        String text = ScreenActions.text(values, key).toLowerCase(Locale.US).replace("miles", "").trim();
        try {
            return text.isEmpty() ? fallback : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The great-circle distance in miles. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
